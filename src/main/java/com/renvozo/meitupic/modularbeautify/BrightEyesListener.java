/*
 * Turns touches on a BrightEyesView into brush strokes and pinch gestures, and shows a magnifier
 * popup near the top of the view while one finger draws. onTouch keeps the gesture state between
 * events: the mode, the latest finger position, the pinch distance and midpoints, and a flag that
 * decides whether the stroke is ended on lift. For a single finger it calls the view's
 * startStroke, drawStrokeTo and endStroke. A delayed showPopupTask opens the popup, and the inner
 * MagnifierView crops the view's bitmaps around the finger through the inverse of the matrix given
 * to setMatrix. setMatrix and setBorderRect must be called before the magnifier draws, since
 * onDraw uses both.
 */
package com.renvozo.meitupic.modularbeautify;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class BrightEyesListener implements View.OnTouchListener {

    /**
     * Checked each time showPopupTask runs; setCanShow changes it and passes the same value to the
     * view.
     */
    private boolean canShow = true;

    /**
     * DRAW from ACTION_DOWN until a second finger lands; PINCHZOOM only when that second finger is
     * more than 10 px from the first; back to UNDEFINED on ACTION_UP.
     */
    private Mode mode = Mode.UNDEFINED;
    float lastTouchX;
    float lastTouchY;
    /**
     * Despite the name, holds the latest drawing position: it is rewritten on every DRAW move.
     */
    private float downX;

    private float downY;
    /**
     * On-screen origin of the touched view, refreshed on every event and used to place the popup.
     */
    private int screenX;

    private int screenY;
    /**
     * Half the side of the square magnifier, shared by all instances because it is static; for
     * example a 1080 px wide screen gives 180, so a 360 x 360 popup.
     */
    private static int borderHalfSize = ScreenConfig.screenWidth / 6;
    /**
     * Fixed y of the popup, 45 dp in pixels; at density 3 that is 135.
     */
    private static final int popupOffsetY = (int) (45 * ScreenConfig.density);

    /**
     * Limits where the magnifier may look, in view coordinates; it stays empty until
     * setBorderRect, and an empty rect makes updateBorderSize set borderHalfSize to 0.
     */
    private RectF borderRect = new RectF();
    /**
     * Square of side 2 * borderHalfSize around the finger, in view coordinates; onDraw pushes it
     * back inside borderRect.
     */
    private RectF magnifierRect;
    /**
     * Maps bitmap coordinates to view coordinates; onDraw inverts it to find the bitmap area under
     * the magnifier.
     */
    private Matrix matrix;
    private BrightEyesView view;
    private PopupWindow popupWindow;
    private Context context;
    private MagnifierView magnifierView;
    /**
     * Becomes true once view.isOutside returns false for any point of the current stroke; only
     * then does ACTION_UP call endStroke, and it is cleared after each lift.
     */
    private boolean outsideBounds;
    /**
     * Only x is used when showing the popup; y always comes from popupOffsetY.
     */
    private Point popupPosition;
    private Paint innerStrokePaint;
    private Paint outerStrokePaint;
    private Paint fillPaint;
    /**
     * Finger distance at the previous pinch step and the divisor of the scale factor; PINCHZOOM
     * starts only when it is above 10.
     */
    private float pinchDistance = 1;
    private PointF currentMidPoint = new PointF();
    private PointF lastMidPoint = new PointF();
    /**
     * 2 while a second finger has been down; the next ACTION_UP, ACTION_CANCEL or
     * ACTION_POINTER_UP refits the view once and resets it to 0.
     */
    protected int touchState = 0;


    private enum Mode {
        UNDEFINED, DRAW, PINCHZOOM
    }

    private TouchCallback callback;

    /**
     * Gets every event before onTouch handles it, so a long press is reported to the callback in
     * any mode.
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (callback != null)
                callback.onLongPress4();
        }
    });

    /**
     * Builds the magnifier and its popup at the starting size; magnifierRect stays at the origin
     * until the first ACTION_DOWN moves it.
     */
    public BrightEyesListener(Context context, BrightEyesView bev) {
        view = bev;
        this.context = context;
        popupPosition = new Point(0, 0);
        magnifierView = new MagnifierView(this.context);
        popupWindow = new SecurePopupWindow(magnifierView, borderHalfSize * 2, borderHalfSize * 2);
        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
        magnifierRect = new RectF(0, 0, 2 * borderHalfSize, 2 * borderHalfSize);
    }

    /**
     * Averages pointers 0 and 1, so it needs two pointers; for (100,200) and (300,400) it gives
     * (200,300).
     */
    private void setMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Runs at each ACTION_DOWN and resizes the magnifier to fit borderRect. For example, with a
     * 1080 px screen (half size 180) and a 300 x 500 borderRect, 300 < 360 so the half size
     * becomes 150. A later 1000 x 1000 rect takes the second branch and goes back to the 180 cap.
     * The popup is dismissed and rebuilt because its size is set when it is created.
     */
    private void updateBorderSize() {
        if (borderRect.height() < 2 * borderHalfSize || borderRect.width() < 2 * borderHalfSize) {
            borderHalfSize = (int) Math.min(borderRect.height(), borderRect.width()) / 2;
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
                popupWindow = new SecurePopupWindow(magnifierView, borderHalfSize << 1, borderHalfSize << 1);
            } else {
                popupWindow = new SecurePopupWindow(magnifierView, borderHalfSize << 1, borderHalfSize << 1);
            }
            popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
            if (magnifierRect != null) {
                magnifierRect.set(0, 0, 2 * borderHalfSize, 2 * borderHalfSize);
            } else {
                magnifierRect = new RectF(0, 0, 2 * borderHalfSize, 2 * borderHalfSize);
            }
        } else if (borderHalfSize < ScreenConfig.screenWidth / 6) {
            if (Math.min(borderRect.height(), borderRect.width()) / 2 <= ScreenConfig.screenWidth / 6) {
                borderHalfSize = (int) Math.min(borderRect.height(), borderRect.width()) / 2;
            } else {
                borderHalfSize = ScreenConfig.screenWidth / 6;
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
                popupWindow = new SecurePopupWindow(magnifierView, borderHalfSize << 1, borderHalfSize << 1);
            } else {
                popupWindow = new SecurePopupWindow(magnifierView, borderHalfSize << 1, borderHalfSize << 1);
            }
            popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
            if (magnifierRect != null) {
                magnifierRect.set(0, 0, 2 * borderHalfSize, 2 * borderHalfSize);
            } else {
                magnifierRect = new RectF(0, 0, 2 * borderHalfSize, 2 * borderHalfSize);
            }
        }
    }

    /**
     * Straight-line distance between pointers 0 and 1, or 0 with fewer than two; (0,0) and (30,40)
     * give 50.
     */
    private float getPinchDistance(MotionEvent event) {
        float distance = 0;
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            distance = (float) Math.sqrt(x * x + y * y);
        }
        return distance;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int location[] = new int[2];
        v.getLocationOnScreen(location);
        screenX = location[0];
        screenY = location[1];
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int x = (int) event.getX();
        int y = (int) event.getY();
        // When the finger enters the top-left square the size of the popup, the popup moves to the
        // right edge, and the reverse near the top-right. Otherwise it stays where it was. For
        // example, with a 1080 px view, half size 180 and the finger at (100,100), x becomes 720 +
        // screenX.
        if (x < 2 * borderHalfSize && y < 2 * borderHalfSize) {
            popupPosition.set(v.getWidth() - 2 * borderHalfSize + screenX, screenY);
        } else if (x > v.getWidth() - 2 * borderHalfSize && y < 2 * borderHalfSize) {
            popupPosition.set(screenX, screenY);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Gives the magnifier its own software buffer, which the SRC_IN paint in onDraw
                // composites against.
                magnifierView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                lastTouchX = x;
                lastTouchY = y;
                downX = lastTouchX;
                downY = lastTouchY;
                // Must come before the offset below, so the rect has the current size when it is
                // centred on the finger.
                updateBorderSize();
                magnifierRect.offsetTo(x - borderHalfSize, y - borderHalfSize);
                mode = Mode.DRAW;
                view.setShowTouchPoint(true);
                view.setTouchEnabled(true);
                view.startStroke(downX, downY);//当前层开始画笔
                if (!view.isOutside(downX, downY)) {
                    outsideBounds = true;
                }
                // Drops a task still pending from an earlier touch before scheduling a new one.
                v.removeCallbacks(showPopupTask);
                // The magnifier appears only after a 200 ms hold. ACTION_POINTER_DOWN, ACTION_UP,
                // ACTION_CANCEL and ACTION_POINTER_UP cancel it, so a quick tap or an early second
                // finger never shows it.
                v.postDelayed(showPopupTask, 200);
                magnifierView.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move scales by new/old finger distance around the middle of the old and new
                // midpoints, then pans by how far the midpoint moved. For example, a distance
                // going from 100 to 120 gives 1.2, and a midpoint going from (200,300) to
                // (210,300) gives focus (205,300) and dx 10.
                if (mode == Mode.PINCHZOOM) { //缩放更改成移动
                    float newDistance = getPinchDistance(event);
                    // Moves with the fingers 10 px or closer are ignored, which also keeps the
                    // stored divisor above 10.
                    if (newDistance > 10f) {
                        view.setOperateLocked(true);
                        float scaleDiff = newDistance / pinchDistance;
                        setMidPoint(currentMidPoint, event);
                        float focusX = (lastMidPoint.x + currentMidPoint.x) / 2;
                        float focusY = (lastMidPoint.y + currentMidPoint.y) / 2;
                        view.setPivot(focusX, focusY);
                        float dx = currentMidPoint.x - lastMidPoint.x;
                        float dy = currentMidPoint.y - lastMidPoint.y;
                        setMidPoint(lastMidPoint, event);
                        view.scaleAt(focusX, focusY, scaleDiff, scaleDiff);
                        view.translate(dx, dy);
                        // Saved so the next move scales only by its own change, not by the total
                        // since the pinch began.
                        pinchDistance = newDistance;
                        lastMidPoint.set(currentMidPoint);
                    }
                } else if (mode == Mode.DRAW) {
                    downX = x;
                    downY = y;
                    if (!view.isOutside(downX, downY)) {
                        outsideBounds = true;
                    }
                    view.setShowTouchPoint(true);
                    view.drawStrokeTo(downX, downY);//手势移动时画笔
                    magnifierRect.offsetTo(x - borderHalfSize, y - borderHalfSize);
                }
                // Width and height of -1 keep the popup size; this only moves the popup.
                popupWindow.update(popupPosition.x, popupOffsetY, -1, -1);
                magnifierView.invalidate();
                break;
            // A second finger hides the magnifier and stops drawing; pinch mode starts only when
            // the fingers are more than 10 px apart, and otherwise moves do nothing.
            case MotionEvent.ACTION_POINTER_DOWN:
                touchState = 2;
                v.removeCallbacks(showPopupTask);
                popupWindow.dismiss();
                view.setShowTouchPoint(false);
                if (mode == Mode.DRAW) {
                    view.getDoubleDownPoint();
                    view.setTouchEnabled(false);
                }
                pinchDistance = getPinchDistance(event);
                if (pinchDistance > 10f) {
                    setMidPoint(lastMidPoint, event);
                    view.setFocusPoint(lastMidPoint);
                    mode = Mode.PINCHZOOM;
                } else {
                    mode = Mode.UNDEFINED;
                }
                break;
            // After a pinch the view is rescaled and refitted before the stroke, flags and mode
            // are reset and the callback is told that the touch ended.
            case MotionEvent.ACTION_UP:
                if (touchState == 2) {
                    view.updateScale();
                    view.fitToView(false, false, 0, true);
                }
                touchState = 0;
                view.invalidate();
                v.removeCallbacks(showPopupTask);
                if (mode == Mode.DRAW) {
                    if (outsideBounds) {//抬起时画笔
                        view.endStroke(x, y);//当前层结束此笔画
                        view.setTouchEnabled(false);
                    }
                }
                outsideBounds = false;
                view.setShowTouchPoint(false);
                popupWindow.dismiss();
                view.setOperateLocked(false);
                mode = Mode.UNDEFINED;
                if (callback != null)
                    callback.onTouchEnd();
                break;
            // Hides the popup and refits after a pinch, but does not end the stroke or reset the
            // mode.
            case MotionEvent.ACTION_CANCEL:
                v.removeCallbacks(showPopupTask);
                popupWindow.dismiss();
                if (touchState == 2) {
                    view.updateScale();
                    view.fitToView(false, false, 0, true);
                }
                touchState = 0;
                view.invalidate();
                if (callback != null)
                    callback.onTouchEnd();
                break;
            // Refits as soon as one finger of a pinch lifts. The mode is kept, so in PINCHZOOM the
            // remaining finger gives distance 0 and its moves do nothing.
            case MotionEvent.ACTION_POINTER_UP:
                if (touchState == 2) {
                    view.updateScale();
                    view.fitToView(false, false, 0, true);
                }
                touchState = 0;
                view.invalidate();
                v.removeCallbacks(showPopupTask);
                Logger2.log("beauty", "mBorderRect.height() = " + borderRect.height() + "~~mBorderRect.width() = " + borderRect.width());
                break;
        }
        return true;
    }

    /**
     * Content of the popup: a scaled crop of the bitmaps under magnifierRect with a circle showing
     * the pen size.
     */
    class MagnifierView extends View {

        /**
         * SRC_IN keeps the source bitmap only where the rounded white background was drawn, so the
         * crop has rounded corners; the result bitmap is then drawn over it normally.
         */
        private Paint srcInPaint, overlayPaint;  //绘制笔迹的，overlay mResultBitmap 图层
        private Paint backgroundPaint;
        private float cornerRadius;//圆角半径

        public MagnifierView(Context context) {
            super(context);
            srcInPaint = new Paint();
            srcInPaint.setAntiAlias(true);
            srcInPaint.setFilterBitmap(true);
            srcInPaint.setColor(0xFF008000);
            srcInPaint.setStyle(Paint.Style.FILL);
            srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

            // These paints belong to the outer class and are created only when still null.
            if (innerStrokePaint == null) {
                innerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                innerStrokePaint.setStyle(Paint.Style.STROKE);
                innerStrokePaint.setColor(Color.WHITE);
                innerStrokePaint.setAntiAlias(true);
                innerStrokePaint.setStrokeWidth(2);
            }

            if (outerStrokePaint == null) {
                outerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                outerStrokePaint.setStyle(Paint.Style.STROKE);
                outerStrokePaint.setColor(Color.WHITE);
                outerStrokePaint.setAntiAlias(true);
                outerStrokePaint.setStrokeWidth(2 * ScreenConfig.density);
            }

            if (fillPaint == null) {
                fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(0x7fffffff);
                fillPaint.setAntiAlias(true);
            }

            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(Color.WHITE);
            cornerRadius = context.getResources().getDimension(R.dimen.beauty_pop_view_round_coners);//弹框圆角半径
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float[] downPoint = {downX, downY};
            Matrix inverseMatrix = new Matrix();
            matrix.invert(inverseMatrix);
            inverseMatrix.mapPoints(downPoint);
            RectF sourceRect = new RectF();
            float dx = 0;// 边界相对于长按的中点的偏移量
            float dy = 0;
            if (magnifierRect.top < borderRect.top) {
                dy = borderRect.top - magnifierRect.top;
                magnifierRect.offset(0, dy);
            }
            if (magnifierRect.bottom > borderRect.bottom) {
                dy = borderRect.bottom - magnifierRect.bottom;
                magnifierRect.offset(0, dy);
            }
            if (magnifierRect.left < borderRect.left) {
                dx = borderRect.left - magnifierRect.left;
                magnifierRect.offset(dx, 0);
            }
            if (magnifierRect.right > borderRect.right) {
                dx = borderRect.right - magnifierRect.right;
                magnifierRect.offset(dx, 0);
            }
            // The bitmap rect is cut to whole pixels when it is turned into the Rect below.
            inverseMatrix.mapRect(sourceRect, magnifierRect);
            RectF destinationRect = new RectF(0, 0, borderHalfSize * 2, 2 * borderHalfSize);
            canvas.drawRoundRect(destinationRect, cornerRadius, cornerRadius, backgroundPaint);
            canvas.drawBitmap(view.sourceBitmap, new Rect((int) sourceRect.left, (int) sourceRect.top, (int) sourceRect.right,
                    (int) sourceRect.bottom), destinationRect, srcInPaint);
            canvas.drawBitmap(view.resultBitmap, new Rect((int) sourceRect.left, (int) sourceRect.top, (int) sourceRect.right,
                    (int) sourceRect.bottom), destinationRect, overlayPaint);
            canvas.drawRoundRect(destinationRect, cornerRadius, cornerRadius, outerStrokePaint);

            float cx = (getWidth() / 2) - dx;
            float cy = (getHeight() / 2) - dy;
            // The radius is penSize / 2 in popup pixels and is not scaled by the matrix.
            canvas.drawCircle(cx, cy, view.penSize / 2, fillPaint);
            canvas.drawCircle(cx, cy, view.penSize / 2, innerStrokePaint);
        }

    }

    /**
     * Copies the values, so later changes to the caller's rect have no effect; null is ignored.
     * Clamping uses the new rect at the next draw, sizing at the next ACTION_DOWN.
     */
    public void setBorderRect(RectF borderRect) {
        if (borderRect != null) {
            this.borderRect.set(borderRect);
        }
    }

    public interface TouchCallback {
        void onTouchEnd();

        void onLongPress4();
    }

    public void setCallback(TouchCallback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing when showing is turned off or the Activity is finishing or destroyed; otherwise
     * it moves a popup that is already showing, or shows it from the top-left of the view's
     * window.
     */
    Runnable showPopupTask = new Runnable() {
        @Override
        public void run() {
            if (!canShow) {
                return;
            }
            if (popupWindow != null && view != null) {
                if (context == null) {
                    return;
                } else {
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                    }
                }
                if (popupWindow.isShowing()) {
                    popupWindow.update(view, popupPosition.x, popupOffsetY, -1, -1);
                } else {
                    popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, popupPosition.x, popupOffsetY);
                }
            }
        }
    };

    /**
     * Keeps a reference, not a copy, so later changes to this matrix appear in the magnifier.
     */
    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * Only controls whether the popup is shown later; a popup already on screen stays until the
     * next dismiss.
     */
    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
        view.setCanShow(canShow);
    }

}
