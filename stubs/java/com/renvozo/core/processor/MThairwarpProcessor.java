package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.face.EffectFaceData;

/**
 * Stand-in for the image engine's hairline warp (a native engine, not rebuilt here): the
 * preprocessing keeps a copy of the picture, and each warp hands that copy back unchanged.
 */
public class MThairwarpProcessor {
    private Bitmap source;

    public Bitmap nPreProcess(Bitmap image, Bitmap halfBodyMask, Bitmap hairMask, Bitmap skinMask,
                              EffectFaceData faceData, int faceIndex, float intensity) {
        source = image == null || image.isRecycled() ? null : image.copy(Bitmap.Config.ARGB_8888, true);
        return source;
    }

    public Bitmap nDpWarpProcess(float intensity, int width, int height) {
        return source == null ? null : source.copy(Bitmap.Config.ARGB_8888, true);
    }
}
