/*
 * A class that implements this interface must give a body for every method, including the ones
 * that return a long, because none of them has a default body.
 */
package com.renvozo.mtlab.arkernelinterface.callback;

/**
 * Stand-in for the AR kernel's render callback (the kernel is a native renderer, not rebuilt
 * here): what the kernel tells its host while it loads and renders an effect.
 */
public interface ARKernelCallback {
    void configurationLoadEndCallback(String configPath);

    void currentEffectBeginRenderCallback();

    void currentEffectEndRenderCallback();

    void currentEffectTriggerCallback();

    void face2DReconstructorCallback(int faceId, long meshData, int width, int height, float scale, int flags);

    long face2DReconstructorGetStandVertsCallback();

    void face3DReconstructorCallback(int faceId, int width, int height, boolean needUpdate, boolean isFrontCamera, long faceData);

    void face3DReconstructorEstimateProMatByOrthoCallback(long vertices, long landmarks, int vertexCount, int width, int height, long projection, long modelView, long mvp, boolean mirrored);

    void face3DReconstructorEstimateProMatByPerspectCallback(long vertices, long landmarks, int vertexCount, int width, int height, long projection, long modelView, long mvp, boolean mirrored, float fov);

    long face3DReconstructorGetMeanFaceCallback();

    long face3DReconstructorGetNeuFaceCallback(int faceId);

    long face3DReconstructorGetPerspectMVPCallback(int width, float fov, int height);

    void inputInfoKeyCallback(String[] keys);

    void internalTimerCallback(float time, float deltaTime);

    void isExistLastPaintCanUndo(boolean canUndo);

    void isInFreezeState(boolean frozen);

    void isInPainting(boolean painting);

    void messageCallback(String key, String value);
}
