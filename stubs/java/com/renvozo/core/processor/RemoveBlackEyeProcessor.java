package com.renvozo.core.processor;

import android.graphics.Bitmap;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's dark-circle removal (a native engine, not rebuilt here): each step
 * leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class RemoveBlackEyeProcessor {
    public static boolean autoRemoveBlackEyeOpt(Bitmap mask1, EffectFaceData faceData1, InterPoint points1, float value1, float value2, float value3, int value4) {
        return false;
    }

    public static boolean autoRemoveBlackEyeOpt(NativeBitmap image1, EffectFaceData faceData1, InterPoint points1, MteDict config1, float value1, int value2) {
        return false;
    }

    public static boolean autoRemoveBlackEyeOpt(NativeBitmap image1, EffectFaceData faceData1, InterPoint points1, float value1, float value2, float value3, int value4) {
        return false;
    }

    public static boolean autoRemoveBlackEyeOpt(NativeBitmap image1, EffectFaceData faceData1, InterPoint points1, float value1, float value2, float value3, int value4, int value5) {
        return false;
    }

    public static boolean autoRemoveTTPtBlackEyeOpt(NativeBitmap image1, EffectFaceData faceData1, InterPoint points1, float value1, float value2, float value3, int value4, int value5) {
        return false;
    }

    public static boolean removeBlackEye(NativeBitmap image1, Bitmap mask1) {
        return false;
    }
}
