package com.renvozo.core.util;

import android.graphics.Bitmap;

import com.renvozo.core.face.EffectFaceData;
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

    /**
     * Keeps an adjustment on skin only: where original's pixel is not skin-toned (the YCbCr skin
     * range, Cb 77..127 and Cr 133..173), adjusted takes original's pixel back. The face data
     * only says whether there are faces: with none, nothing changes.
     */
    public static boolean mixWithSkinMask(NativeBitmap adjusted, NativeBitmap original, EffectFaceData faceData) {
        if (!sameSize(adjusted, original) || faceData == null || faceData.getFaceCount() == 0) {
            return false;
        }
        int w = original.getWidth();
        int h = original.getHeight();
        int[] o = new int[w * h];
        original.getImage().getPixels(o, 0, w, 0, 0, w, h);
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] m = new int[w * h];
        for (int i = 0; i < o.length; i++) {
            int r = (o[i] >> 16) & 0xFF, g = (o[i] >> 8) & 0xFF, b = o[i] & 0xFF;
            double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
            double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
            boolean skin = cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
            m[i] = skin ? 0 : 0xFF000000;
        }
        mask.setPixels(m, 0, w, 0, 0, w, h);
        return mix(original.getImage(), adjusted, mask, 1f);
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
