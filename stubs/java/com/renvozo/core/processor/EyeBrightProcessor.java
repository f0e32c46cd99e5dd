package com.renvozo.core.processor;

import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's eye brightening (a native engine, not rebuilt here): each step
 * leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class EyeBrightProcessor {
    public static boolean autoBrightEyeOstu(NativeBitmap image1, EffectFaceData faceData1, InterPoint points1, MteDict config1, float value1, int value2) {
        return false;
    }

    public static boolean autoBrightEyeOstu(NativeBitmap image1, EffectFaceData faceData1, InterPoint points1, float value1, int value2) {
        return false;
    }

    public static boolean brightProc(NativeBitmap image1, MteDict config1) {
        return false;
    }
}
