/*
 * Turns the base gesture listener's callbacks into start and end markers on the view it was built
 * with. A first touch places and shows the start point, a single-finger move shows the end point
 * at the finger, and release, cancel or a multi-finger touch hide both. Each handler calls the
 * superclass first and then invalidates the view so the change redraws.
 */
package com.renvozo.meitupic.modularbeautify;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvozo.gl.basis.BaseGestureListener;

/**
 * MTGLSlimFaceShowGestureView 的触摸监听事件
 *
 */
public class SlimFaceGestureListener extends BaseGestureListener {
    /**
     * Recorded on touch down and zeroed on touch up; no other method here reads them.
     */
    private float lastX, lastY;

    private boolean touching;
    private MTGLSlimFaceShowGestureView gestureView;

    SlimFaceGestureListener(MTGLSlimFaceShowGestureView view) {
        gestureView = view;
    }

    @Override
    public void onTouchDown(MotionEvent e) {
        super.onTouchDown(e);

        float currentX = e.getX();
        float currentY = e.getY();

        lastX = currentX;
        lastY = currentY;

        touching = true;
        gestureView.setShowStart(true);
        gestureView.setStartPoint(lastX, lastY);
        gestureView.invalidate();
    }

    @Override
    public void onTouchMove(MotionEvent e) {
        super.onTouchMove(e);
        // With two or more pointers the end point stays where it was, so a pinch does not drag it.
        if(e.getPointerCount() < 2) {     // 双指缩放时不更新终点
            float currentX = e.getX();
            float currentY = e.getY();
            gestureView.setShowEnd(true);
            gestureView.setFinalPoint(currentX, currentY);
            gestureView.invalidate();
        }

    }
    @Override
    public void onTouchCancel(MotionEvent e) {
        super.onTouchCancel(e);
        gestureView.setShowStart(false);
        gestureView.setShowEnd(false);
        gestureView.invalidate();
        touching = false;
    }

    @Override
    public void onTouchUp(MotionEvent e) {
        super.onTouchUp(e);
        if (touching) {
            touching = false;
        }

        gestureView.setShowStart(false);
        gestureView.setShowEnd(false);

        // Between touches the last position reads as 0,0.
        lastX = 0;
        lastY = 0;

        gestureView.invalidate();
    }

    /**
     * The renderer is ignored; this listener keeps none.
     */
    @Override
    public void setRenderer(GLSurfaceView.Renderer renderer) {

    }

    @Override
    public void onMultiTouch(MotionEvent e) {
        super.onMultiTouch(e);
        // A second finger hides both markers, as a release or a cancel does.
        gestureView.setShowStart(false);
        gestureView.setShowEnd(false);
        gestureView.invalidate();
    }
}
