package com.renvozo.core.processor;

import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's skin beautifying (a native engine, not rebuilt here): each step
 * leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class BeautyProcessor {
    public static boolean autoContrast(NativeBitmap image1, float value1, EffectFaceData faceData1) {
        return false;
    }

    public static boolean scenarioBeautify(NativeBitmap image1, EffectFaceData faceData1, InterPoint points1, int value1, float value2) {
        return false;
    }

    public static boolean skinBeauty(NativeBitmap image1, EffectFaceData faceData1, InterPoint points1, MteDict config1, float value1) {
        return false;
    }

    public static boolean skinBeauty(NativeBitmap image1, EffectFaceData faceData1, InterPoint points1, boolean value1, float value2) {
        return false;
    }

    public static boolean skinBeautyInternational(NativeBitmap image1, EffectFaceData faceData1, InterPoint points1, int value1, float value2) {
        return false;
    }
}
