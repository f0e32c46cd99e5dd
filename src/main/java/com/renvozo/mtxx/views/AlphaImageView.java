/*
 * Zoomable image view that draws an optional background bitmap and a foreground bitmap with
 * adjustable alpha, both through the base matrix. Two-finger moves pan, scale and optionally
 * rotate that matrix, and ending a pinch refits it. A gesture detector fed from onTouchEvent
 * reports long presses to a listener and may refit on double tap. While an animation runs, each
 * frame builds a matrix from the start matrix and the elapsed time, redrawing until the duration
 * passes.
 */
package com.renvozo.mtxx.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.bitmap.BitmapUtil;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.TouchGeometry;
import com.renvozo.view.MultiFaceBaseView;
import ui.BitmapUtils;

public class AlphaImageView extends MultiFaceBaseView {

    /**
     * Told true when a long press begins and false when that touch ends.
     */
    public static interface TouchBitmapListener {
        public void onBitmapTouch(boolean touch);
    }

    private TouchBitmapListener touchListener;
    private Bitmap foregroundBitmap = null;
    private Bitmap groundBitmap = null;
    /**
     * Paint alpha from 0 to 255, applied only to the foreground bitmap.
     */
    private int bitmapAlpha = 255;

    Paint bitmapPaint = new Paint();
    Paint groundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * When true, the foreground is skipped while the background is still drawn.
     */
    private boolean shouldHide = false;
    /**
     * Set by a long press so the ending up or cancel event reports the release once.
     */
    private boolean mLongPressed;

    public AlphaImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        groundPaint.setFilterBitmap(true);
    }

    /**
     * True when the scale matches the fit scale within 1e-4 relative, e.g. 2.0 / 2.0 - 1 = 0.
     * Translate X and Y must each be within 1e-4 of the anchor.
     */
    public boolean isInitialPosition() {

        float[] values = new float[9];
        baseMatrix.getValues(values);
        // A fit scale of zero gives an infinite or NaN ratio, which fails both bounds and reads as
        // not initial.
        double scaleDeviation = values[Matrix.MSCALE_X] / getFitScale() - 1;
        return scaleDeviation >= -0.0001 && scaleDeviation <= 0.0001
                && Math.abs(values[Matrix.MTRANS_X] - getAnchorX()) <= 0.0001
                && Math.abs(values[Matrix.MTRANS_Y] - getAnchorY()) <= 0.0001;
    }

    @Override
    public void onScaleUpdated(float curScale) {
    }

    /**
     * The bitmap is always stored for drawing, but is only passed to the base implementation when
     * fitToScreen is true; otherwise the current matrix stays as it is.
     */
    @Override
    public void setBitmapAndInvalidate(final Bitmap bm, boolean fitToScreen) {
        this.foregroundBitmap = bm;
        if (fitToScreen) {
            super.setBitmapAndInvalidate(bm, true);
        }
        invalidate();
    }

    public void setGroundBitmap(Bitmap groundBitmap) {
        this.groundBitmap = groundBitmap;
        invalidate();
    }

    /**
     * Takes a fraction: 0.5 gives (int) 127.5 = 127, and 1 gives 255; values outside 0 to 1 are
     * not clamped here.
     */
    public void setBitmapAlpha(float mAlpha) {
        bitmapAlpha = (int) (255 * mAlpha);
        invalidate();
    }

    /**
     * Copies the given matrix values into the base matrix without invalidating, so a redraw must
     * be requested separately.
     */
    @Override
    public void setBitmapMatrix(Matrix matrix) {
        baseMatrix.reset();
        baseMatrix.set(matrix);
    }

    public Matrix getMatrixScreen() {
        return baseMatrix;
    }

    public void setOnTouchBitmapInterface(TouchBitmapListener listener) {
        touchListener = listener;
    }

    public void setShouldHide(boolean shouldHide) {
        this.shouldHide = shouldHide;
    }

    public Matrix tempMatrix2 = new Matrix();

    @Override
    public void drawFrame(Canvas canvas, boolean bAll) {
        if (isAnimating) {
            tempMatrix2.set(animStartMatrix);
            long cur = System.currentTimeMillis() - animStartTime;
            // Past the duration, resetState ends the animation and this frame draws with the base
            // matrix without requesting another draw.
            if (cur > animationTime) {
                resetState();
                if (bAll) {
                    if (BitmapUtil.isValid(groundBitmap)) {
                        canvas.drawBitmap(groundBitmap, baseMatrix, groundPaint);
                    }
                    if (!shouldHide && BitmapUtils.isAvailable(foregroundBitmap)) {
                        bitmapPaint.setAlpha(bitmapAlpha);
                        canvas.drawBitmap(foregroundBitmap, baseMatrix, bitmapPaint);
                    }
                }
            } else {
                if (scaleSpeed != 1) {
                    // Scale grows linearly with elapsed milliseconds: scaleSpeed 0.001 at 200 ms
                    // gives 1 + 0.2 = 1.2 around the center.
                    float dynamicScale = 1 + scaleSpeed * cur;
                    tempMatrix2.postScale(dynamicScale, dynamicScale, center.x, center.y);
                }

                float translateX = motionSpeedX * cur;
                float translateY = motionSpeedY * cur;
                tempMatrix2.postTranslate(translateX, translateY);

                if (rotateSpeed != 0) {
                    // The pivot is the center moved by the same translation, so rotation turns
                    // about where the center now is.
                    tempMatrix2.postRotate(rotateSpeed * cur, center.x + translateX, center.y + translateY);
                }
                if (bAll) {
                    if (BitmapUtil.isValid(groundBitmap)) {
                        canvas.drawBitmap(groundBitmap, tempMatrix2, groundPaint);
                    }
                    if (!this.shouldHide && BitmapUtils.isAvailable(foregroundBitmap)) {
                        bitmapPaint.setAlpha(bitmapAlpha);
                        canvas.drawBitmap(foregroundBitmap, tempMatrix2, bitmapPaint);
                    }
                }
                invalidate();
            }

        } else {
            if (bAll) {
                if (BitmapUtil.isValid(groundBitmap)) {
                    canvas.drawBitmap(groundBitmap, baseMatrix, groundPaint);
                }
                if (!shouldHide && BitmapUtils.isAvailable(foregroundBitmap)) {
                    bitmapPaint.setAlpha(bitmapAlpha);
                    canvas.drawBitmap(foregroundBitmap, baseMatrix, bitmapPaint);
                }
                float[] values = new float[9];
                baseMatrix.getValues(values);
            }
        }
        PugLog.recordLevel1("bitmapWidth", getBitmapWidth() + "," + getBitmapHeight());
    }


    @Override
    protected void onDraw(Canvas canvas) {
        drawFrame(canvas, true);
        updateScale();
    }

    /**
     * Fed from onTouchEvent; only long press and double tap act, and all other callbacks report
     * the event unhandled.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mLongPressed = true;
                if (touchListener != null) {
                    touchListener.onBitmapTouch(true);
                }
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // Maps the bitmap bounds through the base matrix to get its on-screen rectangle.
            if (BitmapUtils.isAvailable(foregroundBitmap)) {
                RectF rectF = new RectF(0, 0, foregroundBitmap.getWidth(), foregroundBitmap.getHeight());
                baseMatrix.mapRect(rectF);

                PugLog.recordLevel1("rectF", "" + (e.getY() - rectF.top));

                // Refits when the image is moved or zoomed away from its initial position, or when
                // the tap falls outside it; a tap on the image at the initial position only
                // redraws.
                if (!isInitialPosition() ||
                        !(e.getX() > rectF.left && e.getX() < rectF.right &&
                                e.getY() > rectF.top && e.getY() < rectF.bottom)) {
                    fitToView(false, true, 0, false);
                }
                invalidate();
            }

            return super.onDoubleTap(e);
        }
    });

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // state: 0 = none, 1 = drag, 2 = zoom
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handler runs first; its result is ignored and this view always consumes the
        // event.
        super.onTouchEvent(event);
        int act = event.getAction();
        switch (act & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {//single touch down
                state = 1;
                translateX = event.getX();
                translateY = event.getY();
            }
            break;
            case MotionEvent.ACTION_MOVE:
                // Only pinch mode changes the matrix; spacing and midpoint are compared with the
                // previous move and then replaced, so each move applies just its own change.
                if (state == 2) {
                    float rotationAngle2 = TouchGeometry.rotationDegrees(event) - rotationAngle;
                    float newDefaultScale = TouchGeometry.spacing(event);
                    // Spacing of 300 px after 200 px gives a zoom of 1.5, applied around the
                    // previous midpoint after the pan.
                    float zoom = newDefaultScale / defaultScale;
                    PointF newFocus = new PointF();
                    TouchGeometry.midPoint(newFocus, event);

                    float[] values = new float[9];
                    baseMatrix.getValues(values);
                    // At half the fit scale or less, shrinking stops but panning continues: scale
                    // 0.4 with fit 1.0 and zoom 0.9 only translates.
                    if (values[Matrix.MSCALE_X] / getFitScale() <= 0.5 && zoom < 1) {
                        baseMatrix.postTranslate(newFocus.x - focusPoint.x, newFocus.y - focusPoint.y);
                    } else {
                        baseMatrix.postTranslate(newFocus.x - focusPoint.x, newFocus.y - focusPoint.y);
                        baseMatrix.postScale(zoom, zoom, focusPoint.x, focusPoint.y);
                    }

                    defaultScale = newDefaultScale;
                    focusPoint.set(newFocus);
                    // Rotation is applied only when the base enables it, pivoting on the new
                    // midpoint.
                    if (isSupportRotary) {
                        baseMatrix.postRotate(rotationAngle2, newFocus.x, newFocus.y);
                    }
                    invalidate();
                }
                // Moves still reach the detector so it can drop a pending long press once the
                // finger travels.
                gestureDetector.onTouchEvent(event);
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Ending a pinch, including lifting just one of several fingers, refits the image;
                // otherwise a long-press release is reported once and the flag is cleared.
                if (state == 2) {
                    fitToView(false, false, 0, true);
                } else {
                    if (mLongPressed && touchListener != null) {
                        touchListener.onBitmapTouch(false);
                        mLongPressed = false;
                    }
                }
                state = 0;
                invalidate();
            }
            break;
            // A second finger enters pinch mode and records spacing, angle and midpoint as the
            // baseline for the next move.
            case MotionEvent.ACTION_POINTER_DOWN: {
                state = 2;
                defaultScale = TouchGeometry.spacing(event);
                rotationAngle = TouchGeometry.rotationDegrees(event);
                TouchGeometry.midPoint(focusPoint, event);
                gestureDetector.onTouchEvent(event);
                return true;
            }
        }
        // Down, up and cancel events reach the detector after the state changes above.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private enum Mode {
        UNDEFINED,
        DRAW,
        PINCHZOOM
    }

}
