package com.renvozo.meitupic.modularbeautify;

import android.view.MotionEvent;

import com.renvozo.gl.basis.BaseGestureListener;

/**
 * The stroke filter of the GL face slimming: one finger dragged across the picture is one warp,
 * from where it went down to where it was lifted, in fractions of the image (0..1). A second
 * finger (zoom) drops the stroke.
 */
public class FaceTouchRenderer extends BaseGestureListener {

    public interface OnFaceTouchListener {
        void onTouchMove(float originX, float originY, float currentX, float currentY);
    }

    private final OnFaceTouchListener listener;
    private float downX;
    private float downY;
    private boolean stroking;

    public FaceTouchRenderer(OnFaceTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTouchDown(MotionEvent e) {
        downX = e.getX();
        downY = e.getY();
        stroking = true;
    }

    @Override
    public void onMultiTouch(MotionEvent e) {
        stroking = false;
    }

    @Override
    public void onTouchCancel(MotionEvent e) {
        stroking = false;
    }

    @Override
    public void onTouchUp(MotionEvent e) {
        if (stroking && (e.getX() != downX || e.getY() != downY)) {
            listener.onTouchMove(downX, downY, e.getX(), e.getY());
        }
        stroking = false;
    }
}
