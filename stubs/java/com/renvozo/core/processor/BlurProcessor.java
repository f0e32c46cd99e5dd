package com.renvozo.core.processor;

import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the image engine's background blur (a native engine, not rebuilt here): each step
 * leaves the image as it is and returns false, as the engine does when it can't run.
 */
public class BlurProcessor {
    public static boolean filmFocus(NativeBitmap image1, EffectFaceData faceData1, MteDict config1, float value1) {
        return false;
    }

    public static boolean filmFocus(NativeBitmap image, EffectFaceData faceData, float value1, float value2,
                                    float value3, float value4, float value5, float value6, float value7,
                                    boolean flag) {
        return false;
    }

    /** Bokeh blur of the image with the shapes at the two resource paths, at level and strength. */
    public static boolean defocus(NativeBitmap image, String shapePath, String defaultShapePath, int level,
                                  float strength, int alpha) {
        return false;
    }

    /** Bokeh blur of the image's background, kept off the faces and the mask. */
    public static boolean defocus(NativeBitmap image, EffectFaceData faceData, NativeBitmap mask, String shapePath,
                                  String defaultShapePath, int level, float strength, int alpha) {
        return false;
    }
}
