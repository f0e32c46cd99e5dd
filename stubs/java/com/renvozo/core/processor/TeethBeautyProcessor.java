package com.renvozo.core.processor;

import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's teeth whitening (a native engine, not rebuilt here): it finds no
 * teeth, leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class TeethBeautyProcessor {
    public static boolean whiteProc(NativeBitmap image) {
        return false;
    }
}
