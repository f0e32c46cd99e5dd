package com.renvozo.util;

import android.graphics.Bitmap;

import ui.BitmapUtils;

/**
 * Frees a bitmap's pixels once it is no longer drawn; null or already freed bitmaps are skipped.
 */
public final class BitmapRecycler {

    private BitmapRecycler() {
    }

    public static void recycle(Bitmap bitmap) {
        BitmapUtils.recycle(bitmap);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        BitmapUtils.recycle(bitmap);
    }
}
