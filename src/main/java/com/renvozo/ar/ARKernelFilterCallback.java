/*
 * Receives callbacks from the AR kernel and routes them: 2D mesh data, 3D face data and key/value
 * messages go to the attached ARKernelFilter, while requests for standard vertices, the mean or
 * neutral face and a perspective MVP are answered from the FaceModelManager singleton as long
 * handles. The remaining callbacks are empty. setFilter has to be called before a forwarding
 * callback arrives, because the filter is used directly.
 */
package com.renvozo.ar;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtlab.arkernelinterface.callback.ARKernelCallback;

public class ARKernelFilterCallback
        implements ARKernelCallback {
    /**
     * Receiver of the forwarded face data and messages; each setFilter call replaces it.
     */
    ARKernelFilter filter;

    public void setFilter(ARKernelFilter filter) {
        this.filter = filter;
    }

    @Override
    public void configurationLoadEndCallback(String configPath) {
    }

    @Override
    public void currentEffectBeginRenderCallback() {

    }

    @Override
    public void currentEffectEndRenderCallback() {

    }

    @Override
    public void currentEffectTriggerCallback() {

    }

    @Override
    public void face2DReconstructorCallback(int faceId, long meshData, int width, int height, float scale, int flags) {
        // The mesh handle and its size are passed on unchanged; the flags argument is dropped.
        filter.setFace2DMesh(faceId, meshData, width, height, scale);
    }

    @Override
    public long face2DReconstructorGetStandVertsCallback() {
        // The application context lets this callback reach the manager without a Context of its
        // own; getInstance creates the manager on first use.
        FaceModelManager faceModelManager = FaceModelManager.getInstance(BaseApplication.getApplication());
        return faceModelManager.get2DInterface().getStandVerts();
    }

    @Override
    public void face3DReconstructorCallback(int faceId, int width, int height, boolean needUpdate, boolean isFrontCamera, long faceData) {
        // All six 3D reconstruction values reach the filter in the same order they arrive.
        filter.setFace3DData(faceId, width, height, needUpdate, isFrontCamera, faceData);
    }

    @Override
    public void face3DReconstructorEstimateProMatByOrthoCallback(long vertices, long landmarks, int vertexCount, int width, int height,
                                                                 long projection, long modelView, long mvp, boolean mirrored) {

    }

    @Override
    public void face3DReconstructorEstimateProMatByPerspectCallback(long vertices, long landmarks, int vertexCount, int width, int height,
                                                                    long projection, long modelView, long mvp, boolean mirrored, float fov) {

    }

    @Override
    public long face3DReconstructorGetMeanFaceCallback() {
        FaceModelManager faceModelManager = FaceModelManager.getInstance(BaseApplication.getApplication());
        return faceModelManager.get3DInterface().getMeanFace();
    }

    @Override
    public long face3DReconstructorGetNeuFaceCallback(int faceId) {
        FaceModelManager faceModelManager = FaceModelManager.getInstance(BaseApplication.getApplication());
        return faceModelManager.get3DInterface().getNeuFace(faceId);
    }

    @Override
    public long face3DReconstructorGetPerspectMVPCallback(int width, float fov, int height) {
        FaceModelManager faceModelManager = FaceModelManager.getInstance(BaseApplication.getApplication());
        // Argument order width, fov, height is kept exactly as the kernel supplied it.
        return faceModelManager.get3DInterface().getPerspectMVP(width, fov, height);
    }

    @Override
    public void inputInfoKeyCallback(String[] keys) {

    }

    @Override
    public void internalTimerCallback(float time, float deltaTime) {

    }

    @Override
    public void isExistLastPaintCanUndo(boolean canUndo) {

    }

    @Override
    public void isInFreezeState(boolean frozen) {

    }

    @Override
    public void isInPainting(boolean painting) {

    }

    @Override
    public void messageCallback(String key, String value) {
        // Each kernel message is handed to the filter as one key/value pair.
        filter.sendLuaMessage(key, value);
    }
}
