/*
 * Stand-in for the video engine's Android backend (the engine is not part of this build): how the
 * engine's view measures itself from its parent's measure specs.
 */
package com.renvozo.mtmvcore.backend.android.surfaceview;

public interface ResolutionStrategy {
    /** Returns {width, height}. */
    int[] calcMeasures(int widthMeasureSpec, int heightMeasureSpec);
}
