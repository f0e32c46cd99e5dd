package com.renvozo.library.uxkit.util.codingUtil;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

/**
 * Canvas that records whether it was created with a backing bitmap.
 */
public class BitmapCanvas extends Canvas {

    /**
     * Fixed at construction; a bitmap set later through setBitmap does not change it.
     */
    private final boolean bitmapBacked;

    public BitmapCanvas() {
        super();
        bitmapBacked = false;
    }

    public boolean isBitmapBacked() {
        return bitmapBacked;
    }

    public BitmapCanvas(@NonNull Bitmap bitmap) {
        super(bitmap);
        bitmapBacked = true;
    }
}
