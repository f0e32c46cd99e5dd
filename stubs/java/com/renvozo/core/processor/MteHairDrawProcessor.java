package com.renvozo.core.processor;

import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's hair and background drawing (a native engine, not rebuilt here):
 * each step leaves the images as they are and returns false, as the engine does when it can't run.
 */
public class MteHairDrawProcessor {
    public static boolean draw(NativeBitmap image, EffectFaceData faceData, InterPoint interPoint,
                               NativeBitmap maskOne, NativeBitmap maskTwo, NativeBitmap maskThree, MteDict config) {
        return false;
    }

    public static boolean DrawBackground(NativeBitmap image, NativeBitmap background, NativeBitmap mask,
                                         MteDict config, String folder) {
        return false;
    }

    public static boolean OneMaskToThreeMask(NativeBitmap mask, NativeBitmap maskOne, NativeBitmap maskTwo,
                                             NativeBitmap maskThree) {
        return false;
    }

    /** The hair's average colour under the mask (RGBA); null, as the engine can't run here. */
    public static float[] avgHairColor(NativeBitmap mask, NativeBitmap image) {
        return null;
    }
}
