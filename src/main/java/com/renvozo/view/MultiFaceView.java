/*
 * Turns touches into changes of the inherited baseMatrix and reports touch state to an
 * OnTouchBitmapListener. onTouchEvent hands each accepted event to the base class, then runs its
 * own switch, then feeds the GestureDetector. One finger pans once it leaves a 30 px slop around
 * the down point. Two fingers scale by the change in TouchGeometry.spacing around focusPoint, pan
 * with the midpoint and, if isSupportRotary is set, rotate; lifting a finger after a pan or pinch
 * calls fitToView. A double tap zooms at the tap when the image sits at its fit position and the
 * tap lands on it, and otherwise fits the view. needCallbackOnTouchUp lets onTouchChanged(false)
 * fire once, after which it stays silent until a long press re-arms it with onTouchChanged(true).
 */
package com.renvozo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renvozo.util.TouchGeometry;

import logging.Logger2;

public class MultiFaceView extends MultiFaceBaseView {
    /**
     * Public switches: a false canTouch makes onTouchEvent refuse all events, and a false
     * drawEnabled skips drawing.
     */
    public boolean canTouch = true;
    public boolean drawEnabled = true;
    private OnTouchBitmapListener listener;
    /**
     * Where the gesture's first finger went down; the pan slop is measured from here rather than
     * from the last position.
     */
    private float downX = 0;
    private float downY = 0;
    private boolean mIsFirstEnter;

    private ActionListener scaleCallback;

    // 双击时是否放大
    private boolean doubleTapZoomEnabled = true;

    // 下一次触摸变化是否仍需回调onTouchChanged(false)
    private boolean needCallbackOnTouchUp = true;

    public MultiFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // double tapped flag
    private boolean doubleTapped = false;

    /**
     * This is a field initializer, so it runs after the base constructor and getContext() is
     * already set.
     */
    GestureDetector gestureDetector = new GestureDetector(super.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            doubleTapped = true;

            // Maps the bitmap bounds through baseMatrix to get the image's on-screen rectangle for
            // the hit test.
            RectF rectF = new RectF(0, 0, getBitmapWidth(), getBitmapHeight());
            baseMatrix.mapRect(rectF);
            Logger2.debug("rectF", e.getY() - rectF.top + "");

            // 只有在匹配的scale 且 touchup 在图片矩阵内，才进行协助扩投
            boolean involks = isAtFitPosition() && e.getX() > rectF.left && e.getX() < rectF.right && e.getY() > rectF.top && e.getY() < rectF.bottom;

            // At the fit position, a tap on the image zooms at that point when zooming is enabled
            // and otherwise changes nothing. A tap off the image, or any double tap while the
            // image is zoomed or moved, returns it to the fit.
            if (involks) {
                if (doubleTapZoomEnabled) {
                    zoomAt(e);
                }
            } else {
                fitToView(false, true, 0, false);
            }

            invalidate();
            return super.onDoubleTap(e);

        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false does not end the event stream, because onTouchEvent returns true
            // itself.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        // 仅在未发生双击时回调onTouchChanged(true)
        @Override
        public void onLongPress(MotionEvent e) {
            // The detector passes the down event to onLongPress, so the first branch only resets
            // the flag; a long press that follows a double tap sends no onTouchChanged(true).
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
                doubleTapped = false;
            } else {
                if (!doubleTapped) {
                    if (listener != null) {
                        listener.onTouchChanged(true);
                        // Re-arms the single onTouchChanged(false) that follows.
                        needCallbackOnTouchUp = true;
                    }
                }
                doubleTapped = false;
            }
        }

    });

    public void setDoubleTapZoomEnabled(boolean enabled) {
        this.doubleTapZoomEnabled = enabled;
    }

    public void setIsCanTouch(boolean b) {
        this.canTouch = b;
    }

    public interface OnTouchBitmapListener {
        void onTouchChanged(boolean isTouched);
    }

    public void setOnTouchBitmapInterface(OnTouchBitmapListener listener) {
        this.listener = listener;
    }

    public void setOpenDrawMethod(boolean drawEnabled) {
        this.drawEnabled = drawEnabled;
    }

    public void setmIsFirstEnter(boolean mIsFirstEnter) {
        this.mIsFirstEnter = mIsFirstEnter;
    }

    public void setScaleCallback(ActionListener scaleCallback) {
        this.scaleCallback = scaleCallback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawEnabled) {
            return;
        }

        // While mIsFirstEnter is set, drawAnimationEnd(canvas, true) replaces the base drawing
        // entirely.
        if (mIsFirstEnter) {
            drawAnimationEnd(canvas,true);
        } else {
            super.onDraw(canvas);
        }
    }

    // state：0-无操作，1-单指移动，2-双指缩放
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false refuses the gesture, so its later events do not reach this method.
        if (!canTouch) {
            return false;
        }
        if (isLocked) {
            return false;
        }

        super.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // translateX and translateY hold the last pointer position, while downX and downY
                // keep the gesture's start point for the slop test.
                state = 0;
                translateX = event.getX();
                translateY = event.getY();
                downX = event.getX();
                downY = event.getY();

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                state = 2;
                // Baselines for the pinch: later moves divide the new spacing by defaultScale and
                // measure rotation against rotationAngle.
                defaultScale = TouchGeometry.spacing(event);
                rotationAngle = TouchGeometry.rotationDegrees(event);
                TouchGeometry.midPoint(focusPoint, event);

                if (needCallbackOnTouchUp) {
                    if (listener != null) {
                        listener.onTouchChanged(false);
                        needCallbackOnTouchUp = false;
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Any pan or pinch is snapped back through fitToView when the gesture ends.
                if (state == 2 || state == 1) {
                    fitToView(false, false, 0f, true);
                }
                // A pan (state 1) already had its chance to send onTouchChanged(false) when it
                // began, so it is skipped here.
                if (listener != null && (state != 1)) {
                    if (needCallbackOnTouchUp) {
                        listener.onTouchChanged(false);
                        needCallbackOnTouchUp = false;
                    }
                }
                state = 0;
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (state == 2 || state == 1) {
                    fitToView(false, false, 0f, true);
                }
                // -1 marks that there is no anchor, so the first move of the remaining finger only
                // records its position instead of panning from a stale point.
                translateX = -1f;
                translateY = -1f;
                state = 0;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if (state == 2) {
                    float rotation = TouchGeometry.rotationDegrees(event) - rotationAngle;
                    float newDist = TouchGeometry.spacing(event);
                    // Scale factor relative to the previous move, because defaultScale is updated
                    // below. Example: spacing 200 followed by 220 gives 1.1.
                    float xSpace = newDist / defaultScale;

                    PointF point = new PointF();
                    TouchGeometry.midPoint(point, event);

                    float[] values = new float[9];
                    baseMatrix.getValues(values);
                    // Once the scale has shrunk to half the fit scale, further pinching in only
                    // pans. Example: fit scale 2.0 and current scale 1.0 give 0.5, so an xSpace of
                    // 0.9 is ignored while 1.2 still applies.
                    if (values[Matrix.MSCALE_X] / getFitScale() <= 0.5 && xSpace < 1) {
                        baseMatrix.postTranslate(point.x - focusPoint.x, point.y - focusPoint.y);
                    } else {
                        baseMatrix.postTranslate(point.x - focusPoint.x, point.y - focusPoint.y);
                        baseMatrix.postScale(xSpace, xSpace, focusPoint.x, focusPoint.y);
                        if (scaleCallback != null) {
                            scaleCallback.onActionTriggered();
                        }
                    }
                    defaultScale = newDist;

                    focusPoint.set(point);
                    // The rotation is the angle change since ACTION_POINTER_DOWN, applied about
                    // the new midpoint.
                    if (isSupportRotary) {
                        baseMatrix.postRotate(rotation, point.x, point.y);
                    }

                    invalidate();
                } else if (translateX != -1f && translateY != -1f) {
                    //处理滑动误差，减少静电时的绘制次数
                    if (Math.abs(downX - event.getX()) > 30 || Math.abs(downY - event.getY()) > 30) {
                        state = 1;

                        if (listener != null) {
                            if (needCallbackOnTouchUp) {
                                listener.onTouchChanged(false);
                                needCallbackOnTouchUp = false;
                            }
                        }
                        baseMatrix.postTranslate(event.getX() - translateX, event.getY() - translateY);

                        invalidate();

                        focusPoint.set(event.getX(), event.getY());
                    }
                    translateX = event.getX();
                    translateY = event.getY();
                } else {
                    translateX = event.getX();
                    translateY = event.getY();
                }

                break;
        }

        // The detector runs after the switch, so a double tap's fitToView or zoomAt acts on the
        // matrix as this event has already left it.
        gestureDetector.onTouchEvent(event);

        return true;
    }

    public boolean isAtFitPosition() {
        float[] values = new float[9];
        baseMatrix.getValues(values);

        // The fit position is a scale within 0.01% of the fit scale, with x and y translation
        // each within 0.0001 of the anchor. For example, fit scale 1.5 and scale 1.50012 give a
        // percent of 0.00008, which counts.
        double offset = 0.0001;
        double percent = values[Matrix.MSCALE_X] / getFitScale() - 1;
        if (percent >= -offset && percent <= offset && Math.abs(values[Matrix.MTRANS_X] - getAnchorX()) <= offset && Math.abs(values[Matrix.MTRANS_Y] - getAnchorY()) <= offset) {
            return true;
        }

        return false;
    }

    public void setBitmap(Bitmap b, boolean needLimitBitmap, boolean needFitToView) {
        // The result of limitBitmapSize replaces b before the base class receives it.
        if (needLimitBitmap) {
            b = limitBitmapSize(b);
        }
        setBitmapAndInvalidate(b, needFitToView);
    }

    @Override
    public void onScaleUpdated(float matrixScale) { }
}
