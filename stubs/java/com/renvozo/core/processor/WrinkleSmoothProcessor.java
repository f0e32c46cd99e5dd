package com.renvozo.core.processor;

import android.graphics.Bitmap;
import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's wrinkle smoothing (a native engine, not rebuilt here): each step
 * leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class WrinkleSmoothProcessor {
    public static boolean wrinkleSmooth(NativeBitmap image1, Bitmap mask1, float value1, boolean value2) {
        return false;
    }
}
