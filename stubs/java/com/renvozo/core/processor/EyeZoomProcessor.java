package com.renvozo.core.processor;

import android.graphics.PointF;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's eye enlarging (a native engine, not rebuilt here): each step
 * leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class EyeZoomProcessor {
    public static boolean autoZoomEye(NativeBitmap image1, InterPoint points1, MteDict config1, float value1, int value2) {
        return false;
    }

    public static boolean autoZoomEye(NativeBitmap image1, InterPoint points1, float value1, int value2) {
        return false;
    }

    public static boolean renderProc(NativeBitmap image1, PointF point1, float value1, int value2) {
        return false;
    }
}
