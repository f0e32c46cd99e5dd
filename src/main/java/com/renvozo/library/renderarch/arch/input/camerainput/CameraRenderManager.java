/*
 * Binds a camera to the CameraInputEngine supplied by the render controller. A
 * SurfaceTextureListener, registered in onCreate and removed in onDestroy, passes the engine's
 * SurfaceTexture to the camera when it appears and takes it back when it is released. A preview
 * start is deferred while no camera is known: startPreview sets a pending flag under a lock, and
 * onCameraInfoAvailable checks it under the same lock and posts camera.startPreview to the render
 * controller. onPreviewSizeSet pushes display parameters and the camera's preview size to the
 * controller and starts rendering.
 */
package com.renvozo.library.renderarch.arch.input.camerainput;

import android.graphics.SurfaceTexture;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.callback.AnalyticsWrapper;
import app.camera.listener.CameraBindListener;
import app.camera.listener.CameraConfigListener;
import app.camera.listener.CameraEventListener;
import app.display.DisplayHelper;
import app.engine.EngineConfig;
import app.lifecycle.EngineProvider;

import com.renvozo.library.camera.CameraLifecycle;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;

import java.util.ArrayList;

/**
 * A render manager implementation that provides {@link CameraInputEngine} as camera input.
 */
public class CameraRenderManager extends BaseCameraRenderManager implements CameraConfigListener, CameraBindListener {

    private static String TAG = "MTCameraRenderManager";
    /**
     * Makes the camera check in startPreview and the pending check in onCameraInfoAvailable
     * exclusive, so a start requested before the camera arrives is seen there.
     */
    private final Object lock = new Object();
    /**
     * Set when startPreview runs before a camera is known; cleared only in onStart.
     */
    private volatile boolean cameraStartPending;

    /**
     * On release, the texture is detached from the camera before the base field is cleared. On
     * availability, it is stored before attachSurfaceTexture reads the field.
     */
    private CameraInputEngine.SurfaceTextureListener surfaceTextureListener = new CameraInputEngine.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureReleased() {
            detachSurfaceTexture(getSurfaceTexture());
            setSurfaceTexture(null);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
            setSurfaceTexture(surfaceTexture);
            attachSurfaceTexture();
        }
    };
    private CameraInputEngine inputEngine;

    private CameraRenderManager(CameraRenderManagerBuilder builder) {
        super(builder, new DisplayHelper());

        // The cast requires the render controller to be built with a CameraInputEngine; any other
        // engine type throws here.
        inputEngine = (CameraInputEngine) getRenderController().getInputEngine();

    }

    @Override
    public void onCreate(CameraLifecycle owner, Bundle savedInstanceState) {
        super.onCreate(owner, savedInstanceState);
        // Registering may call onSurfaceTextureAvailable at once if the engine already has a
        // texture.
        inputEngine.addSurfaceTextureListener(surfaceTextureListener);
    }

    @Override
    public void onDestroy(CameraLifecycle owner) {
        super.onDestroy(owner);
        // Removal may call onSurfaceTextureReleased, which detaches the texture from the camera.
        inputEngine.removeSurfaceTextureListener(surfaceTextureListener);
    }

    @Override
    public void onStart(CameraLifecycle owner) {
        super.onStart(owner);
        cameraStartPending = false;
    }

    @Override
    protected EngineProvider createEngineProvider(EngineConfig engineConfig, boolean isWebGL) {
        return new EngineProvider(engineConfig, isWebGL);
    }

    /**
     * With a camera, its startPreview is posted to the render controller; the runnable reads the
     * field again when it runs and skips if the camera was cleared. Without a camera, the start
     * waits for onCameraInfoAvailable.
     */
    @Override
    void startPreview() {
        super.startPreview();
        synchronized (lock) {
            if (camera != null) {
                getRenderController().post(new Runnable() {

                    @Override
                    public void run() {
                        MTCamera camera = CameraRenderManager.this.camera;
                        if (camera != null) {
                            camera.startPreview();
                        }
                    }
                });
            } else {
                cameraStartPending = true;
            }

        }
    }

    @Override
    protected void updateSurfaceTexture() {
        // Latching happens in the engine because the engine owns the texture.
        inputEngine.updateSurfaceTexture();
    }

    /**
     * Ready only when a camera is known and reports itself opened.
     */
    @Override
    protected boolean isCameraReady() {
        MTCamera camera = this.camera;
        if (camera != null) {
            return camera.isCameraOpened();
        }
        return false;
    }


    @Override
    public void onPreviewSizeSet(MTCamera.CameraConfig cameraInfo) {
        super.onPreviewSizeSet(cameraInfo);
        // Display params are pushed after the base class has updated facing and rotation.
        getRenderController().setDisplayParams(getDisplayHelper().getDisplayParams());
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "beforeCameraStartPreview");
        }
        if (cameraInfo != null) {
            MTCamera.CameraSize cameraSize = cameraInfo.getCurrentPreviewSize();
            if (cameraSize != null) {
                // The preview size is cleared, set and applied in that order before rendering
                // starts. If no preview size exists, only an error is logged and this call does
                // not start rendering.
                getRenderController().clearPreviewSize();
                getRenderController().setPreviewSize(cameraSize.width, cameraSize.height);
                getRenderController().applyPreviewSize();
                getRenderController().startRendering();
            } else {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to setup preview size.");
                }
            }
        }

    }


    @Override
    protected String getTag() {
        return TAG;
    }


    /**
     * Forwards to every registered callback that is a CameraEventListener; does nothing without a
     * callback manager.
     */
    @Override
    protected void notifyFaceDetected() {
        if (getCallbackManager() != null) {
            ArrayList<AnalyticsWrapper> listeners = getCallbackManager().getCallbacks();
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) instanceof CameraEventListener) {
                    ((CameraEventListener) listeners.get(i)).onFaceDetected();
                }
            }
        }
    }

    @Override
    public void onCameraInfoAvailable(MTCamera mtCamera, MTCamera.CameraConfig mtCameraInfo) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "onCameraOpenSuccess:" + this);
        }
        // The base call sets the camera field and attaches the surface before the pending flag is
        // checked.
        super.onCameraInfoAvailable(mtCamera, mtCameraInfo);
        synchronized (lock) {
            // The flag stays set here; only onStart clears it.
            if (cameraStartPending) {
                getRenderController().post(new Runnable() {
                    @Override
                    public void run() {
                        MTCamera camera = CameraRenderManager.this.camera;
                        if (camera != null) {
                            camera.startPreview();
                        }
                    }
                });
            }
        }
        // Uses the camera field set by the base call. The render controller's camera callback is
        // installed each time camera info arrives, as in onCameraBound.
        camera.setCameraCallback(getRenderController().getCameraCallback());
        inputEngine.setCameraState(mtCamera.getCameraState());
    }

    @Override
    public void addOnSecurityCallback(@NonNull MTCamera.PreviewSize securityPreviewSize) {
        getRenderController().setSecurityPreviewSize(securityPreviewSize);
    }

    @Override
    public void setOnPictureCallback(@NonNull MTCamera.CameraSize pictureSize) {

    }

    @Override
    public void addOnOpenCallback(@NonNull MTCamera.PictureSize sessionInfo) {


    }

    /**
     * Same forwarding as notifyFaceDetected, for focus end.
     */
    @Override
    protected void notifyFocusEnd() {
        if (getCallbackManager() != null) {
            ArrayList<AnalyticsWrapper> listeners = getCallbackManager().getCallbacks();
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) instanceof CameraEventListener) {
                    ((CameraEventListener) listeners.get(i)).onFocusEnd();
                }
            }
        }
    }

    @Override
    public void onCameraBound(MTCamera camera) {

        // Installs the same callback as onCameraInfoAvailable, so a camera bound before its info
        // arrives already reports to the render controller.
        camera.setCameraCallback(getRenderController().getCameraCallback());
    }

    /**
     * The only way to create the manager, because its constructor is private.
     */
    public static class CameraRenderManagerBuilder extends CameraInputManagerBuilder<CameraRenderManagerBuilder> {

        public CameraRenderManager build() {
            return new CameraRenderManager(this);
        }
    }
}
