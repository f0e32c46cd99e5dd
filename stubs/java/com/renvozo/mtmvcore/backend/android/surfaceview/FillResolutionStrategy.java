/*
 * Stand-in for the video engine's Android backend (the engine is not part of this build): the
 * view takes all the room its parent gives.
 */
package com.renvozo.mtmvcore.backend.android.surfaceview;

import android.view.View;

public class FillResolutionStrategy implements ResolutionStrategy {
    @Override
    public int[] calcMeasures(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[]{View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec)};
    }
}
