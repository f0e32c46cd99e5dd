package com.renvozo.gl.basis;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * A gesture handler that splits the touch stream into down, move, up, cancel and a second finger
 * down (multi touch); subclasses take the steps they need.
 */
public class BaseGestureListener implements GLGestureHandler {

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onMultiTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchCancel(event);
                break;
            default:
                break;
        }
        return true;
    }

    public void onTouchDown(MotionEvent e) {
    }

    public void onTouchMove(MotionEvent e) {
    }

    public void onTouchUp(MotionEvent e) {
    }

    public void onTouchCancel(MotionEvent e) {
    }

    public void onMultiTouch(MotionEvent e) {
    }

    /** The view's renderer, for handlers that draw. */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
    }
}
