/*
 * Shows the picture through MultiFaceBaseView's matrix, draws every added makeup layer on top, and
 * can repeat the picture, layers and handle in a magnifier. Touches go first to the base view,
 * then to each layer, then to a small state machine (0 idle, 1 one finger, 2 pinch) that pans,
 * zooms and optionally rotates baseMatrix, and finally to a GestureDetector. The detector handles
 * double-tap reset and long press. Lifting a finger after a pinch snaps the picture back with
 * fitToView.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renvozo.util.TouchGeometry;
import com.renvozo.view.MultiFaceBaseView;

import logging.Logger2;

/**
 * multiFace：多个人脸
 * baseView：基础容器view
 */
public class MultiFaceView extends MultiFaceBaseView {
    //属性
    public boolean canTouch = true;//能否进行点位手势
    //按下时的坐标
    private float downX = 0.0f;
    private float downY = 0.0f;
    private OnTouchBitmapListener touchBitmapListener;

    //涂层管理对象
    private LayerManager layers = new LayerManager();

    private boolean doubleClickEnabled;
    /**
     * Set by a double tap so the long press that follows does not report a touch on the bitmap.
     */
    private boolean doubleTapActive;
    /**
     * When set, the next draw goes through drawAnimationEnd instead of the plain draw; it is
     * cleared after that one frame.
     */
    private boolean isFirstEnter;

    public MultiFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Field initializers run after the super constructor, so getContext is already available here.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Only acts when double click is enabled. It resets the view if the picture is zoomed
            // or moved, or if the tap falls outside the picture's mapped bounds; a tap inside an
            // unmoved picture only redraws.
            if (doubleClickEnabled) {
                doubleTapActive = true;
                RectF bitmapRect = new RectF(0.0f, 0.0f, getBitmapWidth(), getBitmapHeight());
                baseMatrix.mapRect(bitmapRect);
                Logger2.debug("rectF", "" + (e.getY() - bitmapRect.top));
                //不在原始位置或点击在图片外时复原
                if (!isAtOrigin() || !(e.getX() > bitmapRect.left) || !(e.getX() < bitmapRect.right)
                        || !(e.getY() > bitmapRect.top) || !(e.getY() < bitmapRect.bottom)) {
                    fitToView(false, true, 0.0f, false);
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
            // A long press is reported only for a down event not preceded by a double tap; the
            // flag is cleared either way.
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
                doubleTapActive = false;
                return;
            }
            if (touchBitmapListener != null && !doubleTapActive) {
                touchBitmapListener.onTouchBitmap(true);
            }
            doubleTapActive = false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });

    @Override
    public void onScaleUpdated(float scale) {

    }

    public void setDoubleClick(boolean enabled) {
        doubleClickEnabled = enabled;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The first frame after setmIsFirstEnter(true) uses the entry-animation end drawing; later
        // frames draw the picture normally, and the layers always go on top.
        if (isFirstEnter) {
            drawAnimationEnd(canvas, true);
            isFirstEnter = false;
        } else {
            super.onDraw(canvas);
        }
        layers.drawAll(canvas);
        if (supportGlass) {
            Canvas clipCanvas = beginGlassClip(canvas);
            // Without a magnifier canvas nothing more is drawn this frame.
            if (clipCanvas == null) {
                return;
            }
            super.onDraw(clipCanvas);//单独画背景
            layers.drawAll(clipCanvas);
            drawHandle(clipCanvas);

            clipCanvas.restore();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or locked view returns false, so neither the layers nor the gesture detector
        // see the event.
        if (!canTouch) {//验证能否点击
            return false;
        } else if (isLocked) {
            return false;
        }
        super.onTouchEvent(event);
        layers.onTouchEvent(event);

        final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                // Seeds the base view's drag origin for single-finger panning.
                state = 1;//单指拖动
                translateX = event.getX();
                translateY = event.getY();

                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // Any finger lifting, including one of two, ends a pinch and snaps the picture
                // back; later moves do nothing here while the state is 0.
                if (state == 2) {
                    //复原
                    fitToView(false, false, 0, true);
                }
                state = 0;
                invalidate();
                if (touchBitmapListener != null) {
                    touchBitmapListener.onTouchBitmap(false);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (state == 2) {//双指缩放
                    float newRot = TouchGeometry.rotationDegrees(event);//双指旋转角度
                    // Rotation is applied incrementally: a previous angle of 30 and a new one of
                    // 45 rotate by 15 degrees.
                    float rot = newRot - rotationAngle;
                    rotationAngle = newRot;

                    float newDist = TouchGeometry.spacing(event);//双指之间的距离
                    // defaultScale holds the previous finger spacing, so 200 px growing to 220 px
                    // gives a step scale of 1.1.
                    float scale = newDist / defaultScale;
                    PointF midPoint = new PointF();
                    TouchGeometry.midPoint(midPoint, event);
                    float[] matrixValues = new float[9];
                    baseMatrix.getValues(matrixValues);
                    //缩小到0.5及以下时不再缩小
                    boolean isMinScale = matrixValues[Matrix.MSCALE_X] / getFitScale() <= 0.5;
                    if (!(isMinScale && scale < 1)) {
                        //乘以矩阵(先平移，后缩放)
                        baseMatrix.postTranslate(midPoint.x - focusPoint.x, midPoint.y - focusPoint.y);
                        baseMatrix.postScale(scale, scale, focusPoint.x, focusPoint.y);
                    } else {
                        //仅移动
                        baseMatrix.postTranslate(midPoint.x - focusPoint.x, midPoint.y - focusPoint.y);
                    }
                    // Storing the current spacing and midpoint makes each move event apply only
                    // its own change.
                    defaultScale = newDist;
                    focusPoint.set(midPoint.x, midPoint.y);//当前得中点坐标
                    // Rotation happens only when the base view supports it.
                    if (isSupportRotary) {
                        baseMatrix.postRotate(rot, midPoint.x, midPoint.y);//当前得中点坐标
                    }
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Records the starting spacing, angle and midpoint that the first pinch move
                // compares against.
                state = 2;//双指缩放
                defaultScale = TouchGeometry.spacing(event);
                rotationAngle = TouchGeometry.rotationDegrees(event);
                TouchGeometry.midPoint(focusPoint, event);
                break;

            default:
                break;
        }

        // The detector is fed after the view's own handling; returning true keeps the rest of the
        // gesture coming to this view.
        gestureDetector.onTouchEvent(event);
        return true;
    }


    public interface OnTouchBitmapListener {
        void onTouchBitmap(boolean isDown);
    }

    public void setOnTouchBitmapInterface(OnTouchBitmapListener lis) {
        touchBitmapListener = lis;
    }

    public void setmIsFirstEnter(boolean mIsFirstEnter) {
        this.isFirstEnter = mIsFirstEnter;
    }

    public void setIsCanTouch(boolean can) {
        canTouch = can;
    }


    /**
     * Tests whether the picture sits at its fitted pose: the scale ratio to the fit scale is
     * within 0.0001 of 1, and the translation is within 0.0001 of the anchor. For example, a scale
     * of 1.00005 times fit still counts as the origin.
     */
    public boolean isAtOrigin() {
        float[] mValues = new float[9];
        baseMatrix.getValues(mValues);
        double d = mValues[Matrix.MSCALE_X] / getFitScale() - 1.0f;
        boolean isDouble001 = d >= -0.0001 && d <= 0.0001;

        float dx = mValues[Matrix.MTRANS_X];
        float dy = mValues[Matrix.MTRANS_Y];

        return isDouble001 && Math.abs(dx - getAnchorX()) <= 0.0001 && Math.abs(dy - getAnchorY()) <= 0.0001;
    }

    /**
     * 添加图层
     *
     * @param tag   图层标识
     * @param layer 图层对象
     */
    public void addLayer(String tag, MakeupLayer layer) {
        // Null layers and empty tags are ignored, so the layer manager never receives them from
        // here.
        if (layer != null && !TextUtils.isEmpty(tag)) {
            layers.addLayer(tag, layer);
        }
    }
}
