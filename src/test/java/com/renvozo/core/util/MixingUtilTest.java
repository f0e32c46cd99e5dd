/*
 * Runs MixingUtil's two blends on solid-colour NativeBitmaps. Every pixel is equal, so one sampled
 * pixel stands for the whole result. alphaMix writes into its first image, while mixingWidthMask
 * writes into its second image and takes source pixels only where the mask allows.
 */
package com.renvozo.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvozo.core.types.NativeBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MixingUtilTest {

    private static NativeBitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return NativeBitmap.createBitmap(bitmap);
    }

    @Test
    public void alphaMixMovesTheImageTowardTheTarget() {
        NativeBitmap image = filled(4, 4, Color.BLACK);

        assertTrue(MixingUtil.alphaMix(image, filled(4, 4, Color.WHITE), 0.5f));

        int pixel = image.getImage().getPixel(1, 1);
        // Black mixed toward white at 0.5 gives 255 · 0.5 ≈ 128, with ±1 allowed for rounding; the
        // alpha stays opaque at 255.
        assertEquals(128, Color.red(pixel), 1);
        assertEquals(255, Color.alpha(pixel));
    }

    @Test
    public void theMaskLimitsWhereTheSourceIsTaken() {
        NativeBitmap dst = filled(4, 4, Color.BLACK);
        // A new ARGB bitmap starts fully transparent, so only pixel (0, 0) is marked in the mask.
        Bitmap mask = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        mask.setPixel(0, 0, Color.WHITE);

        assertTrue(MixingUtil.mixingWidthMask(filled(4, 4, Color.WHITE), dst, mask, 1f));

        assertEquals(Color.WHITE, dst.getImage().getPixel(0, 0));
        assertEquals(Color.BLACK, dst.getImage().getPixel(3, 3));
    }

    @Test
    public void imagesOfDifferentSizesAreNotMixed() {
        NativeBitmap image = filled(4, 4, Color.BLACK);

        // A 2 x 2 target against a 4 x 4 image is refused with false, and the image keeps its
        // black pixels.
        assertFalse(MixingUtil.alphaMix(image, filled(2, 2, Color.WHITE), 0.5f));
        assertEquals(Color.BLACK, image.getImage().getPixel(0, 0));
    }
}
