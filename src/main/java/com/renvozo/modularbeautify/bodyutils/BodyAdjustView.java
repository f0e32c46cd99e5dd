/*
 * Shows an image under a pinch-zoom and optional rotation transform held in the inherited
 * baseMatrix, with FaceLayerManager overlays drawn on top. Each touch event goes first to the base
 * view, then to the overlay manager, then through this view's own pinch state machine, and last to
 * a GestureDetector that handles double tap and long press. When a pinch ends, fitToView is
 * called. A double tap also calls it, unless the view is already at its fitted scale and anchor
 * and the tap lands on the image. OnTouchBitmapListener is told of touches: true on a long press,
 * false on release.
 */
package com.renvozo.modularbeautify.bodyutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.face2.FaceLayerManager;
import com.renvozo.util.TouchGeometry;
import com.renvozo.view.MultiFaceBaseView;

import logging.Logger2;

public class BodyAdjustView extends MultiFaceBaseView {

    private FaceLayerManager touchHelper = new FaceLayerManager();
    public boolean canTouch = true;
    /**
     * When set, the next onDraw uses drawAnimationEnd in place of the normal draw and then clears
     * the flag, so it affects one frame only.
     */
    private boolean firstEnter;
    private boolean doubleClickEnabled;
    /**
     * Set by a double tap so that a long press in the same gesture does not report a touch. The
     * next onLongPress clears it.
     */
    private boolean suppressLongPress;

    public void setmIsFirstEnter(boolean firstEnter) {
        this.firstEnter = firstEnter;
    }

    public BodyAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when the matrix scale equals getFitScale and its translation equals the anchor, each
     * within 0.0001. Example: MSCALE_X 2.0 with a fit scale of 2.0 gives 2.0 / 2.0 - 1 = 0, so
     * only the translation check remains.
     */
    public boolean isInitialState() {
        float[] matrixValues = new float[9];
        baseMatrix.getValues(matrixValues);
        double currentScale = matrixValues[Matrix.MSCALE_X] / getFitScale() - 1;
        if (currentScale >= -0.0001 && currentScale <= 0.0001) {
            if (Math.abs(matrixValues[Matrix.MTRANS_X] - getAnchorX()) <= 0.0001 && Math.abs(matrixValues[Matrix.MTRANS_Y] - getAnchorY()) <= 0.0001) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (firstEnter) {
            drawAnimationEnd(canvas, true);
            firstEnter = false;
        } else {
            super.onDraw(canvas);
        }
        touchHelper.drawAll(canvas);

        // With the glass view on, the content, the overlays and the handle are drawn a second time
        // into the canvas returned by beginGlassClip. A null result skips that pass.
        if (supportGlass) {
            canvas = beginGlassClip(canvas);
            if (canvas == null) {
                return;
            }
            super.onDraw(canvas);
            touchHelper.drawAll(canvas);
            drawHandle(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size fields are written before super runs, so any base handling of the size change
        // already sees the new values.
        needsLayout = false;
        containerWidth = w;
        containerHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private float lastTouchX = 0;
    private float lastTouchY = 0;

    public void setIsCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    private OnTouchBitmapListener touchBitmapListener;

    public void setOnTouchBitmapInterface(OnTouchBitmapListener onTouchBitmapInterface) {
        this.touchBitmapListener = onTouchBitmapInterface;
    }

    public interface OnTouchBitmapListener {
        void onBitmapTouch(boolean isTouch);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning false while disabled or locked leaves the event unconsumed, so the base view,
        // the overlays and the detector never see it.
        if (!canTouch) {
            return false;
        }
        if (isLocked) {
            return false;
        }
        // The base view and the overlay manager get each event before the pinch logic below
        // changes baseMatrix.
        super.onTouchEvent(event);
        touchHelper.onTouchEvent(event);
        // state: 0 idle, 1 drag, 2 pinch zoom
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A single finger only records its start point. MOVE acts in state 2 alone.
                state = 1;
                translateX = event.getX();
                translateY = event.getY();
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // When a pinch ends with the last finger lifting or a cancel, the matrix goes
                // through fitToView before the state returns to idle.
                if (state == 2) {
                    fitToView(false, false, 0, true);
                }
                state = 0;
                invalidate();
                if (touchBitmapListener != null) {
                    touchBitmapListener.onBitmapTouch(false);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                state = 2;
                // The finger spacing, angle and midpoint at the second touch are the baselines
                // that the first MOVE is compared against.
                defaultScale = TouchGeometry.spacing(event);
                rotationAngle = TouchGeometry.rotationDegrees(event);
                TouchGeometry.midPoint(focusPoint, event);
                break;
            // Lifting any finger during a pinch ends it, even if two or more fingers stay down.
            case MotionEvent.ACTION_POINTER_UP:
                if (state == 2) {
                    fitToView(false, false, 0, true);
                }
                state = 0;
                invalidate();
                if (touchBitmapListener != null) {
                    touchBitmapListener.onBitmapTouch(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == 2) {
                    final float deltaDegrees = TouchGeometry.rotationDegrees(event) - rotationAngle;
                    final float scaleCurrent = TouchGeometry.spacing(event);
                    // The scale is relative to the previous MOVE, because defaultScale is reset to
                    // the current spacing below. For example, spacing going from 200 to 220 gives
                    // 1.1, and a further 220 gives 1.0.
                    final float scale = scaleCurrent / defaultScale;
                    final PointF curMidPoint = new PointF();
                    TouchGeometry.midPoint(curMidPoint, event);
                    float[] currentMatrixValues = new float[9];
                    baseMatrix.getValues(currentMatrixValues);
                    // Shrinking stops once the scale is at or below half the fit scale. At 0.4 of
                    // fit, a factor of 0.9 only pans, while 1.05 both pans and zooms.
                    if (currentMatrixValues[Matrix.MSCALE_X] / getFitScale() > 0.5 || scale >= 1) {
                        baseMatrix.postTranslate(curMidPoint.x - focusPoint.x, curMidPoint.y - focusPoint.y);
                        baseMatrix.postScale(scale, scale, focusPoint.x, focusPoint.y);
                    } else {
                        baseMatrix.postTranslate(curMidPoint.x - focusPoint.x, curMidPoint.y - focusPoint.y);
                    }
                    defaultScale = scaleCurrent;
                    focusPoint.set(curMidPoint);
                    if (isSupportRotary) {
                        baseMatrix.postRotate(deltaDegrees, curMidPoint.x, curMidPoint.y);
                    }
                    invalidate();
                }
                break;
        }
        // The detector sees every event that gets this far, and the view claims the event whatever
        // the detector returns.
        while (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return true;
    }

    @Override
    public void onScaleUpdated(float scale) {

    }

    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (doubleClickEnabled) {
                suppressLongPress = true;
                // The bitmap bounds, mapped through baseMatrix, give the image's on-screen
                // rectangle for the hit test.
                RectF rect = new RectF(0, 0, getBitmapWidth(), getBitmapHeight());
                baseMatrix.mapRect(rect);
                Logger2.log("rectF", "" + (e.getY() - rect.top));
                // fitToView runs unless the view is already in its initial state and the tap lies
                // strictly inside the image. So in the initial state, a tap outside the image
                // still refits.
                if (!isInitialState() || !(e.getX() > rect.left) || !(e.getX() < rect.right)
                        || !(e.getY() > rect.top) || !(e.getY() < rect.bottom)) {
                    fitToView(false, true, 0, false);
                }
                invalidate();
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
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
        public void onLongPress(MotionEvent e) {
            // GestureDetector passes the gesture's down event here, so the ACTION_DOWN branch is
            // the usual path. Both branches clear suppressLongPress, so one double tap suppresses
            // at most one long press.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (touchBitmapListener != null && !suppressLongPress) {
                        touchBitmapListener.onBitmapTouch(true);
                    }
                    suppressLongPress = false;
                    break;
                default:
                    suppressLongPress = false;
                    break;
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });

    /**
     * Double taps do nothing until enabled here, because the flag starts false.
     */
    public void setDoubleClick(boolean doubleClickEnabled) {
        this.doubleClickEnabled = doubleClickEnabled;
    }

}
