/*
 * Stamps a logo watermark onto a Bitmap or a NativeBitmap. Both drawWatermark overloads size the
 * logo with createWatermarkBitmap from the target's dimensions and pass it to
 * MteDrawTextProcessor.drawTextWithMultiply. Nothing is drawn when no valid logo bitmap comes
 * back.
 */
package com.renvozo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.renvozo.core.processor.MteDrawTextProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;

import ui.BitmapUtils;

public class WatermarkDrawer {
    public final static int logoResId = R.drawable.logo_video_editor;

    public static void drawWatermark(final Bitmap bitmap) {
        Bitmap watermarkBitmap = createWatermarkBitmap(BaseApplication.getApplication(), bitmap.getWidth(), bitmap.getHeight());

        if (BitmapUtils.isValidBitmap(watermarkBitmap)) {
            // The point passed is half a logo in from the left edge and half a logo up from the
            // bottom edge.
            int x = watermarkBitmap.getWidth() / 2;
            int y = bitmap.getHeight() - watermarkBitmap.getHeight() / 2;
            MteDrawTextProcessor.drawTextWithMultiply(bitmap, watermarkBitmap, x, y, 1f, 0f);
        }
    }

    public static void drawWatermark(final NativeBitmap bitmap) {
        Bitmap watermarkBitmap = createWatermarkBitmap(BaseApplication.getApplication(), bitmap.getWidth(), bitmap.getHeight());

        if (BitmapUtils.isValidBitmap(watermarkBitmap)) {
            int x = watermarkBitmap.getWidth() / 2;
            int y = bitmap.getHeight() - watermarkBitmap.getHeight() / 2;
            MteDrawTextProcessor.drawTextWithMultiply(bitmap, watermarkBitmap, x, y, 1f, 0f);
        }
    }

    public static Bitmap createWatermarkBitmap(@NonNull Context context, int width, int height) {
        //水印尺寸占视频较短边比例
        final float WATERMARK_SIZE_RATIO = 0.18f;

        // Non-positive sizes, a logo that fails to decode, and any exception during decoding or
        // scaling all lead to null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        boolean longScreen = width > height;
        float ratio = width * 1f / height;
        if (ratio > 1.34f || height * 1f / width > 1.34f) {
            longScreen = true;
        }

        int shortSide = Math.min(width, height);
        // The logo width is 18% of the shorter side: for 1080x1920, shortSide is 1080 and
        // widthSize is (int) 194.4 = 194.
        int widthSize = (int) (shortSide * (longScreen ? WATERMARK_SIZE_RATIO : WATERMARK_SIZE_RATIO));

        try {
            Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), logoResId);
            if (BitmapUtils.isValidBitmap(logoBitmap)) {
                int originWidth = logoBitmap.getWidth();
                int originHeight = logoBitmap.getHeight();

                // The height is scaled by the same factor to keep the aspect ratio; a 400x100 logo
                // at width 194 gets scale 0.485 and height 48.
                float scale = widthSize * 1f / originWidth;
                return Bitmap.createScaledBitmap(logoBitmap, widthSize, (int) (originHeight * scale), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
