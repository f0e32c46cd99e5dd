/*
 * Scales bitmaps to fit a box and reads image bounds. scaleBitmap works out the aspect-preserving
 * size. It then either copies the source when the size is unchanged, or draws it into a new bitmap
 * through drawScaledBitmap, falling back to smaller pixel formats on OutOfMemoryError.
 */
package com.renvozo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.renvozo.debug.Logger;

public class BitmapUtil {
    /**
     * 将位图缩放到合适大小
     *
     * @param isRecycle 是否回收源位图
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int w, int h, boolean isRecycle) {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();
        float scale = 0.0f;
        // Compares aspect ratios by cross-multiplying instead of dividing: for a 400x300 bitmap in
        // a 200x200 box, 80000 > 60000, so the width limits and the result is 200x150.
        if (bmpW * h > bmpH * w) {
            scale = (float) w / bmpW;
            bmpH = bmpH * w / bmpW;
            bmpW = w;
        } else {
            scale = (float) h / bmpH;
            bmpW = bmpW * h / bmpH;
            bmpH = h;
        }
        // to 0.001
        scale = (int) (scale * 1000) / 1000f;

        Bitmap scaledBmp = null;
        Matrix mat = new Matrix();
        mat.reset();
        mat.preScale(scale, scale);
        if (bmp.getWidth() == bmpW && bmp.getHeight() == bmpH) {
            // An unchanged size still yields a new mutable ARGB_8888 copy, so the caller always
            // gets a separate bitmap.
            scaledBmp = bmp.copy(config, true);
        } else {
            try {
                scaledBmp = drawScaledBitmap(bmp, bmpW, bmpH, config);
            } catch (OutOfMemoryError e) {
                // This second attempt in RGB_565 runs when drawScaledBitmap lets an
                // OutOfMemoryError through, which happens when both of its formats fail.
                scaledBmp = drawScaledBitmap(bmp, bmpW, bmpH, Bitmap.Config.RGB_565);
                e.printStackTrace();
            }
        }

        if (isRecycle) {
            // Recycling happens after the result is built, so with isRecycle true the source must
            // not be used again; the returned bitmap is a different object.
            recycleBitmap(bmp);
        }
        return scaledBmp;
    }

    public static boolean recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            return true;
        }
        return false;
    }

    public static Bitmap drawScaledBitmap(Bitmap bmp, int bmpW,
            int bmpH, Bitmap.Config config) {
        Paint pt = null;
        Bitmap targetBitmap = null;

        try {
            pt = new Paint();
            pt.setDither(false);
            pt.setAntiAlias(true);
            pt.setFilterBitmap(true);

            // Sizes are clamped to 1 pixel because createBitmap rejects zero or negative sizes.
            if (bmpW <= 0) {
                bmpW = 1;
            }
            if (bmpH <= 0) {
                bmpH = 1;
            }

            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }

            try {
                targetBitmap = Bitmap.createBitmap(bmpW, bmpH, config);
            } catch (OutOfMemoryError e) {
                targetBitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_4444);
                e.printStackTrace();
            }

            Canvas localCanvas = new Canvas(targetBitmap);
            localCanvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0,
                    0, bmpW, bmpH), pt);
        } catch (Exception e) {
            Logger.error(e);
        }
        return targetBitmap;
    }

    public static BitmapFactory.Options decodeBoundsOptions(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the bounds are decoded, so outWidth and outHeight are set without allocating
        // pixels; decodeFile returns null in this mode, and its result is ignored.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        return opts;
    }
}
