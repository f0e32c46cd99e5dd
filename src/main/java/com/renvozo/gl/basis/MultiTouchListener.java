package com.renvozo.gl.basis;

import android.view.MotionEvent;

/**
 * Hears a GL view's touches, pointer by pointer.
 */
public interface MultiTouchListener {
    void onDown(MotionEvent event);

    void onUp(MotionEvent event);

    void onPointerDown(MotionEvent event);

    void onPointerUp(MotionEvent event);

    void onMove(MotionEvent event);
}
