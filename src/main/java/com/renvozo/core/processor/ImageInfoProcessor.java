package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;

/**
 * Facts read from an image's pixels.
 */
public class ImageInfoProcessor {

    /** True when every pixel of the image is black (red, green and blue all 0). */
    public static boolean isPureBlackColor(NativeBitmap image) {
        Bitmap bitmap = image == null || image.isRecycled() ? null : image.getImage();
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        int width = bitmap.getWidth();
        int[] row = new int[width];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if ((pixel & 0xFFFFFF) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
