package com.renvozo.core.processor;

import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's vignette (a native engine, not rebuilt here): each step
 * leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class DarkCornerProcessor {
    public static boolean darkCorner(NativeBitmap image1, int value1, float value2) {
        return false;
    }
}
