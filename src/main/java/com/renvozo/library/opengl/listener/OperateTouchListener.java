/*
 * Reuses the base pan and zoom but adds an operate mode for drawing on the image, reporting each
 * step through OperateCallback with a Transform of raw, normalized and image-relative coordinates.
 * A first finger enters LOCK, and moves in its first 150 ms are dropped; after that the gesture
 * becomes OPERATE. A second finger landing within those 150 ms starts QUICK_ZOOM instead. On
 * release the callback gets onOperateRelease and, for an operate gesture, onOperateEnd, while
 * other gestures snap back into bounds.
 */
package com.renvozo.library.opengl.listener;

import android.view.MotionEvent;

import com.renvozo.library.opengl.MTGLSurfaceView;

import app.geometry.Transform;

public class OperateTouchListener extends MTGLBaseListener {

    public interface OperateCallback {

        void onOperateDown(Transform data);

        void onOperateUpdate(Transform data);

        void onOperateRelease();

        void onOperateBegin(Transform data);

        void onOperateDrag(Transform data);

        void onOperateEnd();

        void onOperateOutside(Transform data);

        void onQuickZoomStart();

        void onScaleChanged(float scale);
    }

    /**
     * onScaleChanged fires only when the scale is at least this value.
     */
    private float scaleThreshold = 1.0f;

    /**
     * 手势开始标记（down 事件时重置）
     */
    private boolean gestureStarted = false;

    /**
     * 拖动开始标记
     */
    private boolean dragStarted = false;

    /**
     * 上次分发时的手指坐标
     */
    private float lastX2;
    private float lastY2;

    private OperateCallback operateCallback = null;

    private boolean isInsideImage(MotionEvent event) {
        float normX = toNormalizedX(event.getX());
        float normY = toNormalizedY(event.getY());

        // An inclusive test against translation ± scale × inverse ratio on each axis.
        return !(normX > getCurrentScale() * getInverseRatioX() + getCurrentTransX()) &&
                !(normX < -getCurrentScale() * getInverseRatioX() + getCurrentTransX()) &&
                !(normY > getCurrentScale() * getInverseRatioY() + getCurrentTransY()) &&
                !(normY < -getCurrentScale() * getInverseRatioY() + getCurrentTransY());
    }

    private void dispatchOperate(MotionEvent event) {
        if (operateCallback == null) {
            return;
        }
        Transform data = new Transform(event.getX(), event.getY(),
                toNormalizedX(event.getX()),
                toNormalizedY(event.getY()),
                toImageX(event.getX()),
                toImageY(event.getY()));
        // gestureStarted 在 down 事件时重置，首次在图层内移动后置为 true
        if (gestureStarted || isInsideImage(event)) {
            gestureStarted = true;
            // Only moves of more than 10 pixels on an axis from the last dispatched point fire
            // begin or drag, and only those move that point; the first such move is
            // onOperateBegin. onOperateUpdate then follows every move, small ones included.
            if (Math.abs(lastX2 - event.getX()) > 10 || Math.abs(lastY2 - event.getY()) > 10) {
                if (!dragStarted) {
                    // 移动距离大于 10，分发 Drag 事件
                    dragStarted = true;
                    operateCallback.onOperateBegin(data);
                } else {
                    operateCallback.onOperateDrag(data);
                }
                // 更新上个手指轴点位
                lastX2 = event.getX();
                lastY2 = event.getY();
            }
            if (dragStarted) {
                operateCallback.onOperateUpdate(data);
            }
        } else {
            // Before the finger has entered the image, each move reports outside; once inside,
            // gestureStarted keeps dispatching even after it leaves.
            operateCallback.onOperateOutside(data);
        }
    }

    private float toImageX(float x) {
        // Undoes translation, then scale. With width 1000, x 750 is normalized 0.5; with
        // translation 0.25 and scale 2 the result is 0.125.
        return (x / getViewWidth() * 2 - 1 - getCurrentTransX()) / getCurrentScale();
    }

    private float toImageY(float y) {
        return (1 - y / getViewHeight() * 2 - getCurrentTransY()) / getCurrentScale();
    }

    public OperateTouchListener(MTGLSurfaceView view) {
        super(view);
    }

    @Override
    protected void onMove(MotionEvent event) {
        // A LOCK move inside the quick-tap window is dropped; the first later move switches to
        // OPERATE and is dispatched.
        if (touchMode == TouchMode.LOCK) {
            // 屏蔽手势
            if (isQuickTap()) {
                return;
            }
            touchMode = TouchMode.OPERATE;
        }
        if (touchMode == TouchMode.OPERATE) {
            dispatchOperate(event);
        } else if (touchMode == TouchMode.DRAG) {
            translateByDrag(event);
        } else if (touchMode == TouchMode.ZOOM || touchMode == TouchMode.QUICK_ZOOM) {
            onPinchZoom(event);
        }
    }

    @Override
    protected void onSecondPointerDown(MotionEvent event) {
        // A second finger after the window is ignored, so an operate gesture in progress
        // continues.
        if (isQuickTap()) {
            touchMode = TouchMode.QUICK_ZOOM;
            if (operateCallback != null) {
                operateCallback.onQuickZoomStart();
            }
            startPinch(event);
        }
    }

    @Override
    protected void onSecondPointerUp() {
        if (touchMode == TouchMode.ZOOM || touchMode == TouchMode.QUICK_ZOOM) {
            touchMode = TouchMode.NONE;
        }
    }

    @Override
    protected void onTransformEnd() {
        super.onTransformEnd();
        // Reached from onRelease and from the end of a completed base animation, which runs on a
        // worker thread.
        if (operateCallback != null && getCurrentScale() >= scaleThreshold) {
            operateCallback.onScaleChanged(getCurrentScale());
        }
    }

    @Override
    protected void onRelease(MotionEvent event) {
        // No long-click timer is started in this subclass, so release only handles the operate
        // callbacks and bounds.
        onTransformEnd();
        if (operateCallback != null) {
            operateCallback.onOperateRelease();
        }
        if (touchMode == TouchMode.OPERATE) {
            if (operateCallback != null) {
                operateCallback.onOperateEnd();
            }
        } else {
            // Check if the image is inside the view. If not, reset to the boundary.
            restoreToBounds();
        }
        touchMode = TouchMode.NONE;
    }

    public void setOperateCallback(OperateCallback callback) {
        this.operateCallback = callback;
    }

    public void setScaleThreshold(float threshold) {
        this.scaleThreshold = threshold;
    }

    /**
     * 首指按下处理.
     * 重置 {@link #gestureStarted} 与 {@link #dragStarted} 判断.
     * 初始化记录上个手指轴点位置 {@link #lastX2} {@link #lastY2} .
     * 调用手势监听器的 onOperateDown 回调.
     */
    @Override
    protected void onFirstPointerDown(MotionEvent event) {
        this.lastX = toNormalizedX(event.getX());
        this.lastY = toNormalizedY(event.getY());
        this.touchDownTime = System.currentTimeMillis();
        // LOCK rather than DRAG, with no double-tap check or long-click timer as in the base
        // class.
        this.touchMode = TouchMode.LOCK;
        this.lastX2 = event.getX();
        this.lastY2 = event.getY();
        this.gestureStarted = false;
        this.dragStarted = false;

        if (operateCallback != null) {
            Transform data = new Transform(lastX2, lastY2,
                    toNormalizedX(lastX2),
                    toNormalizedY(lastY2),
                    toImageX(lastX2),
                    toImageY(lastY2));
            operateCallback.onOperateDown(data);
        }
    }
}
