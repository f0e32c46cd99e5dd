package com.renvozo.core.processor;

import android.graphics.Bitmap;

/**
 * Stand-in for the image engine's structure processor (a native engine, not rebuilt here): it
 * makes no histogram texture (0, no texture) and hands the image back unsharpened.
 */
public class StructureProcessor {
    public int LoadStructureHistogram(Bitmap bitmap) {
        return 0;
    }

    public Bitmap getSharpenBitmap(Bitmap bitmap) {
        return bitmap;
    }
}
