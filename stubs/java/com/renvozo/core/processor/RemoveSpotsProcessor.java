package com.renvozo.core.processor;

import android.graphics.Bitmap;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's spot removal (a native engine, not rebuilt here): each step
 * leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class RemoveSpotsProcessor {
    public static boolean autoRemoveSpots2(NativeBitmap image1, NativeBitmap image2, EffectFaceData faceData1, InterPoint points1, MteDict config1, float value1, int value2) {
        return false;
    }

    public static boolean autoRemoveSpots2(NativeBitmap image1, NativeBitmap image2, EffectFaceData faceData1, InterPoint points1) {
        return false;
    }

    public static boolean autoRemoveSpots2(NativeBitmap image1, NativeBitmap image2, EffectFaceData faceData1, InterPoint points1, int value1) {
        return false;
    }

    public static boolean autoRemoveSpots3(NativeBitmap image1, NativeBitmap image2, EffectFaceData faceData1, InterPoint points1, MteDict config1, int value1) {
        return false;
    }

    public static boolean autoRemoveSpots3(NativeBitmap image1, NativeBitmap image2, EffectFaceData faceData1, InterPoint points1, boolean value1, int value2) {
        return false;
    }

    public static boolean removeSpots(NativeBitmap image1, Bitmap mask1, int value1, int value2) {
        return false;
    }
}
