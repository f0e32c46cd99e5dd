/*
 * Turns touches on a MagnifierView into brush and pinch-zoom actions while showing a popup loupe
 * that enlarges the image region under the finger. On a single-finger press it records the point,
 * fits the loupe size to the image border and moves the view's cursor. After a 250 ms delay it
 * shows the popup in a top corner away from the finger; moves update the cursor and sampled
 * square, and release draws the pen at the last point. A second finger hides the loupe and feeds
 * zoom and pan to the view until a finger lifts, when the view's scale is settled. The inner
 * preview view reads the shared touchRect, border rect, matrix and bitmap to paint the loupe, and
 * writes offsetX/offsetY back for the marker.
 */
package com.renvozo.meitupic.modularbeautify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.renvozo.community.album.widget.SecurePopupWindow;

import screen.ScreenConfig;
import logging.Logger2;
import ui.BitmapUtils;

public class MagnifierListener implements View.OnTouchListener {
    /**
     * Static, so all instances share and resize one loupe radius; it starts at one sixth of
     * ScreenConfig.screenWidth as read when the class is initialised, e.g. 180 px on a 1080 px
     * wide screen, and both the popup and touchRect are squares of twice this value.
     */
    private static int magnifierRadius = ScreenConfig.screenWidth / 6;
    /**
     * Fixed 44 dp used as the popup's y position whenever it is shown or moved.
     */
    private static final int popupOffsetY = (int) (ScreenConfig.density * 44);
    private MagnifierView magnifierView;
    private MagnifierCallback callback;
    private Point popupPosition;
    private PopupWindow popupWindow;
    private Paint ringPaint;
    private Paint fillPaint;

    /**
     * DRAW is entered on the first finger down, PINCHZOOM on a second finger more than 10 px away,
     * and UNDEFINED after release, cancel or a too-close second finger.
     */
    private Mode mode = Mode.UNDEFINED;

    private float touchX, touchY;
    private Paint bgPaint;

    private enum Mode {
        UNDEFINED, DRAW, PINCHZOOM
    }

    /**
     * Image bounds in the touched view's coordinates; the preview clamps the sampled square inside
     * it and updateRadius fits the loupe size to it.
     */
    private RectF mBorderRect = new RectF();
    /**
     * Its inverse maps the on-screen sample square into bitmap pixels; the preview dereferences it
     * without a null check, so setMatrix must be called before the preview first draws.
     */
    private Matrix matrix;
    private Matrix inverseMatrix;
    private Bitmap bitmap;
    private MagnifierPreview magnifierContent;
    private Context context;
    /**
     * touchRect is the square of side twice the radius centred on the finger in view coordinates,
     * moved on each touch and clamped by the preview; mappedRect is that square after the inverse
     * matrix.
     */
    private RectF mappedRect, touchRect;
    private Rect srcRect;
    private RectF destRect;
    /**
     * Finger spacing at the previous pinch step; each move divides the new spacing by it to get an
     * incremental scale.
     */
    private float lastDistance = 1.0f;
    private PointF midPointCurrent = new PointF();
    private PointF midPointPrev = new PointF();

    /**
     * Set to 2 by a second finger down; any lift or cancel that sees 2 commits the pinch by
     * updating and refitting the view's scale, then clears it.
     */
    protected int touchState = 0;

    private int viewOffX, viewOffY;
    /**
     * True once a down or move landed where magnifierView.isOutside returns false; only then does
     * a release in DRAW mode draw the pen.
     */
    private boolean moved;
    private Paint borderPaint;


    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBorderRect(RectF rectF) {
        mBorderRect.set(rectF);
        Logger2.debug("test", " mBorderRect.width() = " + mBorderRect.width() + " mBorderRect.height()" + mBorderRect.height());
    }

    public void setCallback(MagnifierCallback callback) {
        this.callback = callback;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        // Repaints the loupe so it samples through the new matrix.
        magnifierContent.postInvalidate();
    }

    public MagnifierListener(Context context, MagnifierView magnifierView) {
        this.magnifierView = magnifierView;
        this.context = context;
        this.popupPosition = new Point(0, 0);
        this.magnifierContent = new MagnifierPreview(this.context);
        this.popupWindow = new SecurePopupWindow(magnifierContent, magnifierRadius << 1, magnifierRadius << 1);
        this.popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
        this.touchRect = new RectF(0, 0, magnifierRadius << 1, magnifierRadius << 1);
    }


    /**
     * Fed every event first in onTouch; only its long press is used, forwarded to the callback
     * when one is set.
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (callback != null) {
                callback.onLongPress();
            }
        }
    });

    /**
     * Uses pointers 0 and 1 only; callers reach it after pinchDistance has exceeded 10, which
     * requires at least two pointers.
     */
    private void computeMidPoint(PointF result, MotionEvent me) {
        float x = me.getX(0) + me.getX(1);
        float y = me.getY(0) + me.getY(1);
        result.set(x / 2, y / 2);
    }

    /**
     * Fits the shared loupe radius to the image border, and on either update branch builds a new
     * popup and resizes touchRect to the new diameter.
     */
    private void updateRadius() {
        // Because && binds tighter than ||, the radius shrinks to half the border's shorter side
        // when either side is under the loupe diameter, or when the radius is already below the
        // default and half the shorter side is at most that default; otherwise a shrunken radius
        // goes back to the default. With default 180, a 300x800 border gives 150, a later 320x800
        // border gives 160 through the second clause, and a 1000x1000 border restores 180.
        boolean canUpdateRadius = mBorderRect.height() < magnifierRadius * 2 || mBorderRect.width() < magnifierRadius * 2 ||
                magnifierRadius < ScreenConfig.screenWidth / 6 &&
                        Math.min(mBorderRect.height(), mBorderRect.width()) / 2 <= ScreenConfig.screenWidth / 6;

        if (canUpdateRadius) {
            // The cast applies to the minimum before the integer halving, so a 301 px side gives
            // 150.
            magnifierRadius = (int) Math.min(mBorderRect.height(), mBorderRect.width()) / 2;

            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
                // The old window is dismissed before a new one is built at the new diameter, so it
                // is not left on screen.
                popupWindow = new SecurePopupWindow(magnifierContent, magnifierRadius << 1, magnifierRadius << 1);

            } else {
                popupWindow = new SecurePopupWindow(magnifierContent, magnifierRadius << 1, magnifierRadius << 1);
            }
            popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
            if (touchRect != null) {
                touchRect.set(0, 0, magnifierRadius << 1, magnifierRadius << 1);
            } else {
                touchRect = new RectF(0, 0, magnifierRadius << 1, magnifierRadius << 1);
            }
        } else if (magnifierRadius < ScreenConfig.screenWidth / 6) {

            magnifierRadius = ScreenConfig.screenWidth / 6;

            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
                popupWindow = new SecurePopupWindow(magnifierContent, magnifierRadius << 1, magnifierRadius << 1);

            } else {
                popupWindow = new SecurePopupWindow(magnifierContent, magnifierRadius << 1, magnifierRadius << 1);
            }
            popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
            if (touchRect != null) {
                touchRect.set(0, 0, magnifierRadius << 1, magnifierRadius << 1);
            } else {
                touchRect = new RectF(0, 0, magnifierRadius << 1, magnifierRadius << 1);
            }
        }
    }

    /**
     * Returns 0 with fewer than two pointers, which the 10 px thresholds in onTouch treat as no
     * pinch.
     */
    private float pinchDistance(MotionEvent me) {
        if (me.getPointerCount() >= 2) {
            float distanceX = me.getX(0) - me.getX(1);
            float distanceY = me.getY(0) - me.getY(1);
            return (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
        }

        return 0f;
    }

    private boolean canShow = true;

    /**
     * Also passed to magnifierView; showRunnable checks it when the delay ends, so clearing it
     * before then stops the popup from appearing.
     */
    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
        magnifierView.setCanShow(canShow);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Screen position of the touched view, read on every event, so the popup x lands in screen
        // coordinates.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        viewOffX = location[0];
        viewOffY = location[1];
        Logger2.debug("test", "mViewOffX = " + viewOffX + "mViewOffY = " + viewOffY);
        int state = event.getAction() & MotionEvent.ACTION_MASK;
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // move the popup window to the other top corner when the touch is under it
        if (x < magnifierRadius * 2 && y < magnifierRadius * 2) {
            // Touches outside both top corners keep the previous position, which starts at (0,0);
            // only the x is used when placing the popup.
            popupPosition.set(v.getWidth() - magnifierRadius * 2 + viewOffX, viewOffY);
        } else if (x > v.getWidth() - magnifierRadius * 2 && y < magnifierRadius * 2) {
            popupPosition.set(viewOffX, viewOffY);
        }

        switch (state) {
            case MotionEvent.ACTION_DOWN: {
                touchX = x;
                touchY = y;
                updateRadius();
                touchRect.offsetTo(x - magnifierRadius, y - magnifierRadius);
                mode = Mode.DRAW;
                magnifierView.setTouching(true);
                magnifierView.setCursorPosition(x, y);
                // Removing any pending show before reposting keeps one 250 ms timer per press;
                // release, cancel and a second finger remove it too, so short taps and pinches
                // never show the loupe.
                v.removeCallbacks(showRunnable);
                v.postDelayed(showRunnable, 250);
                magnifierContent.invalidate();
                if (!magnifierView.isOutside(touchX, touchY)) {
                    moved = true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mode == Mode.PINCHZOOM) {
                    float newDist = pinchDistance(event);
                    if (newDist > 10f) {
                        magnifierView.setHidden(true);
                        float scale = newDist / lastDistance;
                        computeMidPoint(midPointCurrent, event);

                        // Zoom is centred halfway between the previous and current midpoints and
                        // the pan is the midpoint shift; both are taken before midPointPrev is
                        // overwritten below. For example, spacing growing from 100 to 120 px gives
                        // scale 1.2 about that centre.
                        float xc = (midPointPrev.x + midPointCurrent.x) / 2;
                        float yc = (midPointPrev.y + midPointCurrent.y) / 2;

                        magnifierView.setOffset(xc, yc);

                        float movedX = midPointCurrent.x - midPointPrev.x;
                        float movedY = midPointCurrent.y - midPointPrev.y;


                        computeMidPoint(midPointPrev, event);


                        magnifierView.zoomAt(xc, yc, scale, scale);
                        magnifierView.panBy(movedX, movedY);
                        // Storing the new spacing makes each step's scale relative to the last
                        // step, not to the pinch start.
                        lastDistance = newDist;
                        midPointPrev.set(midPointCurrent);
                    }
                } else if (mode == Mode.DRAW) {
                    touchX = x;
                    touchY = y;
                    if (!magnifierView.isOutside(touchX, touchY)) {
                        moved = true;
                    }
                    magnifierView.setTouching(true);
                    magnifierView.setCursorPosition(x, y);
                    touchRect.offsetTo(x - magnifierRadius, y - magnifierRadius);
                    // Cleared so the preview only keeps clamp offsets it recomputes for the new
                    // touchRect position.
                    offsetX = 0;
                    offsetY = 0;
                }
                // Runs for every move in any mode; -1 keeps the popup's current width and height,
                // and PopupWindow ignores the call while the popup is not showing.
                popupWindow.update(popupPosition.x, popupOffsetY, -1, -1);
                magnifierContent.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (touchState == 2) {
                    magnifierView.updateScale();
                    magnifierView.fitToView(false, false, 0, true);
                }
                touchState = 0;
                magnifierView.invalidate();
                v.removeCallbacks(showRunnable);
                // Requiring DRAW means a gesture that became a pinch, or had a too-close second
                // finger, ends without drawing; moved skips the pen when no touch point was
                // inside.
                if (mode == Mode.DRAW) {
                    if (moved) {
                        magnifierView.drawPenAt(x, y);
                        magnifierView.notifyZoomEyes(x, y);
                    }
                }

                magnifierView.setTouching(false);
                popupWindow.dismiss();
                magnifierView.setHidden(false);
                mode = Mode.UNDEFINED;
                offsetX = 0;
                offsetY = 0;
                moved = false;
                if (callback != null) {
                    callback.onTouchEnd();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                touchState = 2;
                v.removeCallbacks(showRunnable);
                popupWindow.dismiss();
                magnifierView.setTouching(false);
                // A second finger within 10 px of the first is not a pinch; mode becomes
                // UNDEFINED, so later moves only reposition the popup and release draws nothing.
                lastDistance = pinchDistance(event);
                if (lastDistance > 10f) {
                    computeMidPoint(midPointPrev, event);
                    magnifierView.setFocusPoint(midPointPrev);
                    mode = Mode.PINCHZOOM;
                } else {
                    mode = Mode.UNDEFINED;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Mode stays PINCHZOOM here, so moves by the remaining finger are ignored because
                // pinchDistance then returns 0.
                if (touchState == 2) {
                    magnifierView.updateScale();
                    magnifierView.fitToView(false, false, 0, true);
                }
                touchState = 0;
                magnifierView.invalidate();
                v.removeCallbacks(showRunnable);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (touchState == 2) {
                    magnifierView.updateScale();
                    magnifierView.fitToView(false, false, 0, true);
                }
                touchState = 0;
                magnifierView.invalidate();
                v.removeCallbacks(showRunnable);
                magnifierView.setTouching(false);
                popupWindow.dismiss();
                magnifierView.setHidden(false);
                mode = Mode.UNDEFINED;
                offsetX = 0;
                offsetY = 0;
                moved = false;
                if (callback != null) {
                    callback.onTouchEnd();
                }
                break;
            }
            default:
                break;
        }

        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }


    /**
     * Runs 250 ms after a press unless removed; it dismisses a showing popup before showing it
     * again, and shows nothing when the hosting activity is finishing or destroyed or the context
     * is null.
     */
    private Runnable showRunnable = new Runnable() {
        public void run() {
            if (!canShow) {
                return;
            }
            if (popupWindow != null && magnifierView != null) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                } else if (context == null) {
                    return;
                }
                popupWindow.showAtLocation(magnifierView, Gravity.TOP | Gravity.LEFT, popupPosition.x, popupOffsetY);
            }
        }
    };

    /**
     * Clamp shifts from the last preview draw; the preview subtracts them from its centre so the
     * pen marker stays over the finger when the sample square is pushed back inside the border.
     */
    float offsetX, offsetY;


    /**
     * Popup content: samples the bitmap under touchRect through the inverse of matrix, scales it
     * into a rounded square of side twice the radius, then overlays a pen marker.
     */
    class MagnifierPreview extends View {


        /**
         * Taken from magnifierView once, on the first draw; the ring and fill colours are chosen
         * from it once too, so later mode changes do not recolour the loupe.
         */
        private int drawMode = -1;
        private Paint bitmapPaint;

        public MagnifierPreview(Context context) {
            super(context);
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setColor(0xff008000);
            bitmapPaint.setStyle(Paint.Style.FILL);
            // SRC_IN keeps bitmap pixels only where the canvas already has coverage, so drawing
            // after the rounded background confines the image to its rounded corners.
            bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(getResources().getColor(R.color.beauty_velnedor_bg));

            float mRoundSize = context.getResources().getDimension(R.dimen.beauty_pop_view_round_coners);
            roundSize = mRoundSize;
        }

        private float roundSize;

        @Override
        protected void onDraw(Canvas canvas) {


            if (drawMode == -1) {
                drawMode = magnifierView.getMode();
            }

            if (inverseMatrix == null) {
                inverseMatrix = new Matrix();
            }

            matrix.invert(inverseMatrix);
            if (mappedRect == null) {
                mappedRect = new RectF();
            }
            if (srcRect == null) {
                srcRect = new Rect();
            }

            // keep the sampled area inside the image bounds
            if (touchRect.top < mBorderRect.top) {
                // With radius 180, a touch at y = 50 and the border top at 0, touchRect.top is
                // -130, so offsetY becomes 130 and the square moves to 0..360; the marker centre
                // below is then 180 - 130 = 50, the finger's row.
                offsetY = mBorderRect.top - touchRect.top;
                touchRect.offset(0, offsetY);
            }

            if (touchRect.bottom > mBorderRect.bottom) {
                offsetY = mBorderRect.bottom - touchRect.bottom;
                touchRect.offset(0, offsetY);
            }

            if (touchRect.left < mBorderRect.left) {
                offsetX = mBorderRect.left - touchRect.left;
                touchRect.offset(offsetX, 0);
            }

            if (touchRect.right > mBorderRect.right) {
                offsetX = mBorderRect.right - touchRect.right;
                touchRect.offset(offsetX, 0);
            }

            // Maps the clamped square into bitmap pixels; srcRect then truncates it to whole
            // pixels for drawBitmap.
            inverseMatrix.mapRect(mappedRect, touchRect);

            if (destRect == null) {
                destRect = new RectF(0, 0, magnifierRadius << 1, magnifierRadius << 1);
            } else {
                destRect.set(0, 0, magnifierRadius << 1, magnifierRadius << 1);
            }


            if (borderPaint == null) {
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setColor(0xffffffff);
                borderPaint.setAntiAlias(true);
                borderPaint.setStrokeWidth(2 * ScreenConfig.density);
            }

            // Order matters: the background gives SRC_IN its coverage, then the bitmap, then the
            // white outline on top.
            canvas.drawRoundRect(destRect, roundSize, roundSize, bgPaint);

            srcRect.set((int) mappedRect.left, (int) mappedRect.top, (int) mappedRect.right, (int) mappedRect.bottom);
            if (BitmapUtils.isAvailable(bitmap)) {
                canvas.drawBitmap(bitmap, srcRect, destRect, bitmapPaint);
            }

            canvas.drawRoundRect(destRect, roundSize, roundSize, borderPaint);


            if (ringPaint == null) {
                ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                ringPaint.setStyle(Paint.Style.STROKE);
                if (drawMode == 1) {
                    ringPaint.setColor(0xff00a2ff);
                } else if (drawMode == 2) {
                    ringPaint.setColor(0xffa9a9a9);
                }
                ringPaint.setAntiAlias(true);
                ringPaint.setStrokeWidth(ScreenConfig.density * 2);
            }

            if (fillPaint == null) {
                fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Paint.Style.FILL);
                if (drawMode == 1) {
                    fillPaint.setColor(0x4cffffff);
                } else if (drawMode == 2) {
                    fillPaint.setColor(0x4c080808);
                }
                fillPaint.setAntiAlias(true);
            }

            // getWidth() / 2 is integer division, done before the float subtraction.
            float centerX = getWidth() / 2 - offsetX;
            float centerY = getHeight() / 2 - offsetY;

            // Mode 1 scales penSize by density and halves it for a radius; mode 2 uses penSize
            // directly as the radius and adds a cross two thirds of it long. Other modes draw no
            // marker.
            if (drawMode == 1) {
                canvas.drawCircle(centerX, centerY, magnifierView.penSize * ScreenConfig.density / 2, fillPaint);
                canvas.drawCircle(centerX, centerY, magnifierView.penSize * ScreenConfig.density / 2, ringPaint);
            } else if (drawMode == 2) {
                canvas.drawCircle(centerX, centerY, magnifierView.penSize, fillPaint);
                canvas.drawCircle(centerX, centerY, magnifierView.penSize, ringPaint);
                canvas.drawLine(centerX - magnifierView.penSize / 3, centerY, centerX + magnifierView.penSize / 3, centerY, ringPaint);
                canvas.drawLine(centerX, centerY - magnifierView.penSize / 3, centerX, centerY + magnifierView.penSize / 3, ringPaint);
            }
        }

    }

    /**
     * onTouchEnd fires after each release or cancel of the gesture, and onLongPress comes from the
     * gesture detector.
     */
    public interface MagnifierCallback {
        void onTouchEnd();

        void onLongPress();
    }
}
