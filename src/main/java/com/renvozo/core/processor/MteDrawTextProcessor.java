package com.renvozo.core.processor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.renvozo.core.types.NativeBitmap;

/** Draws text, sticker and watermark bitmaps onto an image. */
public class MteDrawTextProcessor {

    /**
     * Draws src onto dst with its centre at (centerX, centerY), scaled by scale and turned by
     * degree (clockwise), alpha-composited over dst. Returns false when either image is missing.
     */
    public static boolean drawTextWithMultiply(NativeBitmap dst, Bitmap src, int centerX, int centerY, float scale, float degree) {
        if (dst == null || dst.getWidth() == 0 || src == null || src.isRecycled()) {
            return false;
        }
        Bitmap canvasBitmap = dst.getImage();
        drawTextWithMultiply(canvasBitmap, src, centerX, centerY, scale, degree);
        dst.setImage(canvasBitmap);
        canvasBitmap.recycle();
        return true;
    }

    /** The same onto a mutable Bitmap; false when either image is missing or dst can't be drawn on. */
    public static boolean drawTextWithMultiply(Bitmap dst, Bitmap src, int centerX, int centerY, float scale, float degree) {
        if (dst == null || dst.isRecycled() || !dst.isMutable() || src == null || src.isRecycled()) {
            return false;
        }
        Matrix matrix = new Matrix();
        matrix.postTranslate(-src.getWidth() / 2f, -src.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(degree);
        matrix.postTranslate(centerX, centerY);
        new Canvas(dst).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return true;
    }

    /**
     * Draws src onto dst as drawTextWithMultiply does, keeping it only where skinMask (same size as
     * dst, when given) is set; overlay is the texture the engine blends in, which is not drawn here.
     */
    public static boolean drawTextWithOverlay(NativeBitmap dst, Bitmap skinMask, Bitmap src, Bitmap overlay,
                                              int centerX, int centerY, float scale, float degree) {
        if (dst == null || dst.getWidth() == 0 || src == null || src.isRecycled()) {
            return false;
        }
        Bitmap before = dst.getImage();
        Bitmap after = before.copy(Bitmap.Config.ARGB_8888, true);
        drawTextWithMultiply(after, src, centerX, centerY, scale, degree);
        if (skinMask != null && !skinMask.isRecycled()
                && skinMask.getWidth() == after.getWidth() && skinMask.getHeight() == after.getHeight()) {
            for (int y = 0; y < after.getHeight(); y++) {
                for (int x = 0; x < after.getWidth(); x++) {
                    if (Color.red(skinMask.getPixel(x, y)) == 0) {
                        after.setPixel(x, y, before.getPixel(x, y));
                    }
                }
            }
        }
        dst.setImage(after);
        before.recycle();
        after.recycle();
        return true;
    }

    /** Whether a skin mask found any skin (a pixel with red above 0). */
    public static boolean AnalyseSkinImage(Bitmap mask) {
        if (mask == null || mask.isRecycled()) {
            return false;
        }
        for (int y = 0; y < mask.getHeight(); y++) {
            for (int x = 0; x < mask.getWidth(); x++) {
                if (Color.red(mask.getPixel(x, y)) > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
