/*
 * Exposes the parent view's touch listener so callers can feed it gesture events one by one, and
 * caps zoom at 4 at construction. Each on-method passes its event on unchanged. triggerDoubleTap
 * sends a null event, and setScaleMax replaces the cap of 4.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvozo.core.openglView.MTListener;
import com.renvozo.core.openglView.MTSurfaceView;

/**
 * 相机用的View.
 */
public class MTCameraSurfaceView extends MTSurfaceView {
    public MTCameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mListener.setScaleMax(4f);
    }

    public void onDoubleTap(MotionEvent event) {
        mListener.handleDoubleClick(event);
    }

    public void onActionDown(MotionEvent event) {
        mListener.handleActionDown(event);
    }

    public void onActionMove(MotionEvent event) {
        mListener.handleActionMove(event);
    }

    public void onActionPointerDown(MotionEvent event) {
        mListener.handleActionPointerDown(event);
    }

    public void onPointerUp(MotionEvent event) {
        mListener.handlePointerUp(event);
    }

    public void onActionUp(MotionEvent event) {
        mListener.handleActionUp(event);
    }

    public void triggerDoubleTap() {
        mListener.handleDoubleClick(null);
    }

    public MTListener getMTListener() {
        return mListener;
    }

    public void setScaleMax(float max) {
        mListener.setScaleMax(max);
    }
}
