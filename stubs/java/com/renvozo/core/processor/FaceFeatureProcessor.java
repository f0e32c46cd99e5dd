package com.renvozo.core.processor;

import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.openglEffect.FaceFeaturesProcessResult;
import com.renvozo.core.types.NativeBitmap;

import java.util.ArrayList;

/**
 * Stand-in for the image engine's face-feature processing (3D face models, a native engine, not
 * rebuilt here): it maps no beauty-file mask onto the face and returns null, as the engine does
 * when it can't run, so callers go on without the mask; it finds no feature regions on a face.
 */
public class FaceFeatureProcessor {

    public static NativeBitmap processUserFaceFeatureMaskWithJudge(NativeBitmap userMask, NativeBitmap image,
            float[] faceCoefficients, EffectFaceData faceData, int faceIndex, ArrayList<PointF> facePoints,
            RectF faceBounds, String modelPath, String skinModelAssetDir, AssetManager assets) {
        return null;
    }

    public static NativeBitmap processUserFaceFeatureMask(NativeBitmap userMask, NativeBitmap image,
            boolean judge, float[] faceCoefficients, EffectFaceData faceData, int faceIndex, String modelPath) {
        return null;
    }

    public static RectF[] faceFeatureDetect(NativeBitmap image, ArrayList<PointF> facePoints, RectF faceBounds,
            String skinModelAssetDir, AssetManager assets) {
        return new RectF[0];
    }

    public static FaceFeaturesProcessResult processBaseFaceFeatureMask(EffectFaceData faceData, int faceIndex,
            RectF[] featureRects, String modelPath) {
        return null;
    }
}
