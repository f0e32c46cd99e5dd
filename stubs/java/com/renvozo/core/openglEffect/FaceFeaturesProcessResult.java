package com.renvozo.core.openglEffect;

import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the result type of the native face-feature engine (not rebuilt here): the face's
 * UV mask and the face coefficients that the engine writes.
 */
public class FaceFeaturesProcessResult {
    public NativeBitmap uvMaskBitmap;
    public float[] faceCoefficient;
}
