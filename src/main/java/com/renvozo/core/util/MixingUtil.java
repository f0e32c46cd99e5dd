package com.renvozo.core.util;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;

/**
 * Blends one image into another of the same size, pixel by pixel. A missing image or a size
 * mismatch does nothing and returns false.
 */
public class MixingUtil {

    /** image becomes image * (1 - alpha) + target * alpha. */
    public static boolean alphaMix(NativeBitmap image, NativeBitmap target, float alpha) {
        if (!sameSize(image, target)) {
            return false;
        }
        return mix(target.getImage(), image, null, alpha);
    }

    /**
     * dst takes src where the mask is painted: each pixel moves toward src by alpha times the
     * mask's opacity there (the mask is scaled to the image first).
     */
    public static boolean mixingWidthMask(NativeBitmap src, NativeBitmap dst, Bitmap mask, float alpha) {
        if (!sameSize(src, dst) || mask == null || mask.isRecycled()) {
            return false;
        }
        Bitmap scaledMask = Bitmap.createScaledBitmap(mask, dst.getWidth(), dst.getHeight(), true);
        return mix(src.getImage(), dst, scaledMask, alpha);
    }

    private static boolean sameSize(NativeBitmap a, NativeBitmap b) {
        return a != null && b != null && a.getWidth() > 0 && a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight();
    }

    private static boolean mix(Bitmap src, NativeBitmap dst, Bitmap mask, float alpha) {
        int w = dst.getWidth();
        int h = dst.getHeight();
        int[] s = new int[w * h];
        int[] d = new int[w * h];
        int[] m = mask == null ? null : new int[w * h];
        src.getPixels(s, 0, w, 0, 0, w, h);
        Bitmap dstBitmap = dst.getImage();
        dstBitmap.getPixels(d, 0, w, 0, 0, w, h);
        if (m != null) {
            mask.getPixels(m, 0, w, 0, 0, w, h);
        }
        for (int i = 0; i < d.length; i++) {
            float a = alpha * (m == null ? 1f : (m[i] >>> 24) / 255f);
            d[i] = blend(d[i], s[i], a);
        }
        dstBitmap.setPixels(d, 0, w, 0, 0, w, h);
        dst.setImage(dstBitmap);
        return true;
    }

    private static int blend(int under, int over, float a) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int u = (under >>> shift) & 0xFF;
            int o = (over >>> shift) & 0xFF;
            result |= Math.round(u + (o - u) * a) << shift;
        }
        return result;
    }
}
