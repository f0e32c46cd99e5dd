package com.renvozo.core.openglEffect;

import android.graphics.Bitmap;

import com.renvozo.core.openglView.MTEffectBase;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;

/**
 * Stand-in for the body-reshaping GL effect (the native renderer's, not rebuilt here): it draws
 * nothing and reshapes nothing. It keeps the lengthened band it is given, answers that no body
 * part can be reshaped, runs each step's callback at once, and hands the surface view's picture
 * back as the result.
 */
public class MTPoseEffect extends MTEffectBase {
    private float[] increasedRect;

    public MTPoseEffect(MTSurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    @Override
    public void init() {
    }

    @Override
    public void release() {
    }

    private static void done(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    public void loadMaskTexture(Bitmap mask, Runnable callback) {
        done(callback);
    }

    public void applyEffectTexture(int faceIndex, MTPoseEffectParam param, int bodyIndex, boolean render, Runnable callback) {
        done(callback);
    }

    /** For each of the count effect kinds, 1 when the body allows it: never, without the engine. */
    public int[] nGetPoseEffectCapacity(int bodyIndex, int count) {
        return new int[count];
    }

    public void getResultBitmap(MTRenderer.SaveNativeBitmapComplete complete) {
        mSurfaceView.getNativeBitmap(complete);
    }

    public void nSetFaceLandmarks(float[] landmarks, int size, int faceCount) {
    }

    public void nSetBasePoseLandmarks(float[] landmarks, int size, int bodyCount, Runnable callback) {
        done(callback);
    }

    public void setBackgroundColor(float r, float g, float b, float a) {
    }

    public void resizeInTextureByOutputTexSize(Runnable callback) {
        done(callback);
    }

    public void setMaxTexWHInfo(int width, int height) {
    }

    /** The band that lengthening may use (top, bottom, left, right as parts of the view); none here. */
    public float[] getLimitIncreasedRect() {
        return null;
    }

    /** The band that lengthening stretches (top, bottom, left, right); null until one is set. */
    public float[] getEffectIncreasedRect() {
        return increasedRect == null ? null : increasedRect.clone();
    }

    public void setIncreasedRect(float[] rect, MTPoseEffectParam param, Runnable callback) {
        increasedRect = rect.clone();
        done(callback);
    }
}
