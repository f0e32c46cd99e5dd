package com.renvozo.core.processor;

import android.graphics.Bitmap;
import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's eliminating pen (a native engine, not rebuilt here): each step
 * leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class MteEliminatePenProcessor {
    public static boolean eliminatePen(NativeBitmap image1, Bitmap mask1) {
        return false;
    }
}
