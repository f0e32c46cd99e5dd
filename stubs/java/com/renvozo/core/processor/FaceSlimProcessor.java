package com.renvozo.core.processor;

import android.graphics.Bitmap;
import android.graphics.PointF;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's face slimming (a native engine, not rebuilt here): each step
 * leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class FaceSlimProcessor {
    public static boolean autoSlimFace(Bitmap mask1, InterPoint points1, float value1, float value2, float value3, float value4, float value5, float value6, float value7, float value8) {
        return false;
    }

    public static boolean autoSlimFace(NativeBitmap image1, InterPoint points1, MteDict config1, float value1, int value2) {
        return false;
    }

    public static boolean autoSlimFace(NativeBitmap image1, InterPoint points1, float value1, float value2, float value3, float value4, float value5, float value6, float value7, float value8) {
        return false;
    }

    public static boolean autoSlimFace(NativeBitmap image1, InterPoint points1, float value1, int value2) {
        return false;
    }

    public static boolean renderProc(NativeBitmap image1, PointF point1, PointF point2, float value1, float value2) {
        return false;
    }
}
