package com.renvozo.core.obvavik;

/**
 * Stand-in for the magic-pen engine (a native GL renderer, not rebuilt here): what the pen view
 * tells its host about the surface and the strokes.
 */
public interface IMtPenCallback {
    void onSurfaceCreated();

    void onSurfaceChanged();

    void onTouchBegan();

    void onTouchEnd();

    /** A touch ended without drawing. */
    void onCancelDrawing();

    /** A stroke was undone before it was kept. */
    void onCancelScrawlOperate();
}
