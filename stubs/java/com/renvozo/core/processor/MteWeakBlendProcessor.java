package com.renvozo.core.processor;

import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's band blender (a native engine, not rebuilt here): it leaves the
 * image as it is and returns false, as the engine does when it can't run.
 */
public class MteWeakBlendProcessor {
    public boolean blendWithLine(NativeBitmap image, NativeBitmap blurred, int[] xs, int[] ys, float angle,
                                 int innerRadius, int outerRadius) {
        return false;
    }

    public void release() {
    }
}
