package com.renvozo.gl.basis;

import android.view.MotionEvent;

/**
 * A handler of the touches on a GL image view (MTGLSurfaceView.addGestureHandler): pan and zoom,
 * stroke indicators, strokes.
 */
public interface GLGestureHandler {
    /** Takes one touch event of the view; true when it used it. */
    boolean onTouchEvent(MotionEvent event);

    /** A finger held still on the view: the screen shows the original until it is lifted. */
    interface LongPressCallback {
        void onLongPressStart();

        void onLongPressEnd();
    }
}
