/*
 * Adapts camera callbacks into display and surface state for a renderer fed by a camera. When
 * camera info arrives, it records the camera, updates the DisplayHelper's orientation and canvas
 * rotation, and hands the current SurfaceTexture to the camera. Handing a surface over and taking
 * it back both go through runOnCameraThread. That method runs the work inline when already on the
 * camera handler's looper, or posts it there, and drops it with a log when no camera or handler
 * exists. Subclasses store the texture with setSurfaceTexture, then call attachSurfaceTexture or
 * detachSurfaceTexture. onCameraFailed clears the camera, so later hand-offs are skipped.
 */
package com.renvozo.library.renderarch.arch.input.camerainput;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.display.DisplayHelper;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.CameraUtils;

/**
 * 为{@link CameraRenderManager}提供基础实现
 */
public abstract class BaseCameraRenderManager extends CameraInputManager {
    /**
     * Shared holder of orientation, facing, canvas rotation and display rect. Several callbacks
     * below write to it, and getDisplayHelper exposes it to subclasses.
     */
    private DisplayHelper displayHelper;
    /**
     * Set in onCameraInfoAvailable and cleared in onCameraFailed. The posted runnables read it
     * when they run, not when they are posted, so a camera lost in between is noticed and the work
     * is skipped.
     */
    protected MTCamera camera;
    private MTCamera.CameraConfig cameraInfo;

    /**
     * Passed to the camera only while non-null; null means no surface is attached.
     */
    private SurfaceTexture surfaceTexture;

    public BaseCameraRenderManager(CameraRenderManager.CameraRenderManagerBuilder builder, DisplayHelper displayHelper) {
        super(builder);
        this.displayHelper = displayHelper;
    }


    @Override
    public void onPreviewStarted() {

    }

    /**
     * Calling directly when already on the camera looper avoids an extra message and keeps the
     * work in order with the caller; otherwise the work is queued on that handler. If the camera
     * or its handler is missing, the work is dropped with only a log.
     */
    private void runOnCameraThread(Runnable runnable) {
        MTCamera camera = this.camera;
        if (camera == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.error("CameraRenderManager", "runOnCameraThread camera is null!!");
            }
            return;
        }
        Handler cameraHandler = camera.getCameraHandler();
        if (cameraHandler == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.error("CameraRenderManager", "runOnCameraThread cameraHandler is null!!");
            }
            return;
        }
        if (Looper.myLooper() == cameraHandler.getLooper()) {
            runnable.run();
        } else {
            cameraHandler.post(runnable);
        }
    }

    @Override
    public void onCameraFailed() {
        // With the camera nulled, runOnCameraThread and any surface runnables already queued skip
        // their work.
        this.camera = null;
    }

    @Override
    public void onCameraInfoAvailable(MTCamera mtCamera, MTCamera.CameraConfig mtCameraInfo) {
        camera = mtCamera;
        cameraInfo = mtCameraInfo;
        // Orientation is stored first because the canvas rotation below is computed from the
        // stored orientation together with the stored facing.
        displayHelper.setOrientation(mtCameraInfo.getOrientation());
        // Facing is read from the DisplayHelper, as last set in onPreviewSizeSet, not from the new
        // camera info.
        boolean isFront = "FRONT_FACING".equals(displayHelper.getFacing());
        int canvasRotation = CameraUtils.calculateRotation(isFront, displayHelper.getOrientation());
        displayHelper.setCanvasRotation(canvasRotation);

        // Attaching comes after the camera field is set, because the attach runnable reads that
        // field.
        attachSurfaceTexture();
    }

    @Override
    public void onSurfaceDestroyed() {


    }

    @Override
    public void onPictureSaved(String filePath) {

    }

    @Override
    public void onTakePictureEnd() {

    }

    @Override
    public void onTakePictureStart() {

    }


    @Override
    public void onFocusStart() {
        super.onFocusStart();


    }

    @Override
    public void onFocusEnd() {

    }

    @Override
    public void onFaceDetected() {

    }

    @Override
    public void onDisplayRectChanged(RectF rectF, boolean filterZooming, Rect rectFilter, boolean isCloseFace, Rect rectClose) {
        super.onDisplayRectChanged(rectF, filterZooming, rectFilter, isCloseFace, rectClose);
        displayHelper.setDisplayRect(rectF);
    }

    @Override
    public void onPreviewSizeSet(MTCamera.CameraConfig cameraInfo) {
        // Render state is reset before the new facing is applied. The rotation is then recomputed
        // from the new facing and the existing orientation, and update runs last so it sees both
        // values.
        getRenderController().resetState();
        displayHelper.setFacing(cameraInfo.getFacing());
        boolean isFront = "FRONT_FACING".equals(displayHelper.getFacing());
        int canvasRotation = CameraUtils.calculateRotation(isFront, displayHelper.getOrientation());
        displayHelper.setCanvasRotation(canvasRotation);
        displayHelper.update();
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio previousSizeRatio, @NonNull MTCamera.AspectRatio currentSizeRatio) {
        super.onPreviewSizeChanged(previousSizeRatio, currentSizeRatio);


    }


    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.AspectRatio previewSizeRatio) {

    }


    public DisplayHelper getDisplayHelper() {
        return displayHelper;
    }

    protected SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }


    protected void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }


    /**
     * Does nothing while no SurfaceTexture is held. The runnable reads the field when it runs, so
     * a setSurfaceTexture call made before then changes what is attached.
     */
    protected void attachSurfaceTexture() {
        if (surfaceTexture != null) {
            runOnCameraThread(new Runnable() {
                @Override
                public void run() {
                    MTCamera camera = BaseCameraRenderManager.this.camera;
                    if (camera == null) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.error("CameraRenderManager", "onSurfaceTextureCreated mCamera is null!!");
                        }
                        return;
                    }

                    camera.onSurfaceTextureChanged(surfaceTexture);
                }
            });
        }
    }

    /**
     * Unlike attach, the texture is passed in and captured, so it still reaches the camera even if
     * the field is cleared before the runnable runs. CameraRenderManager depends on this, because
     * it clears the field right after calling here.
     */
    protected void detachSurfaceTexture(final SurfaceTexture texture) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                MTCamera camera = BaseCameraRenderManager.this.camera;
                if (camera == null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.error("CameraRenderManager", "onSurfaceTextureDestroyed mCamera is null!!");
                    }
                    return;
                }
                camera.onSurfaceDestroyed(texture);


            }
        });
    }
}
