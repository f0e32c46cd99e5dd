package com.renvozo.library.renderarch.arch.input.camerainput;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.renvozo.library.camera.CameraLifecycle;
import com.renvozo.library.camera.MTCamera;

import java.util.ArrayList;

import app.callback.AnalyticsWrapper;
import app.camera.listener.CameraEventListener;
import app.engine.EngineConfig;
import app.lifecycle.EngineProvider;
import app.render.RenderController;
import app.render.RenderEngine;

/**
 * The base of a render manager that takes the camera as its input: it builds the engine host and
 * the camera input engine, and follows the camera session (the preview starts when the owner
 * starts, the input engine stops when the owner is destroyed).
 */
public abstract class CameraInputManager implements CameraEventListener {
    private final RenderController renderController;
    private final CallbackManager callbackManager = new CallbackManager();
    private final RenderFpsManager renderFpsManager = new RenderFpsManager.FpsManagerBuilder().build();

    protected CameraInputManager(CameraInputManagerBuilder<?> builder) {
        EngineProvider provider = createEngineProvider(new EngineConfig(), false);
        renderController = new RenderController(provider, new CameraInputEngine(provider, 0));
    }

    protected abstract EngineProvider createEngineProvider(EngineConfig engineConfig, boolean isWebGL);

    protected abstract void updateSurfaceTexture();

    protected abstract boolean isCameraReady();

    protected abstract String getTag();

    public RenderController getRenderController() {
        return renderController;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public RenderEngine getRenderEngine() {
        return renderController.getInputEngine();
    }

    public RenderFpsManager getRenderFpsManager() {
        return renderFpsManager;
    }

    /** The listener is told the rendered frame rate and, with analysis on, its frame times. */
    public void setFpsListener(RenderFpsManager.FpsListener listener) {
        renderFpsManager.addOutputListener(listener);
    }

    /** Renders the camera input at this fraction of the preview size (1 = full size). */
    public void setPreviewScale(float scale) {
        renderController.setPreviewScale(scale);
    }

    /** Stops the camera input engine; the next start prepares it again. */
    public void release() {
        renderController.getInputEngine().stop();
    }

    public void onCreate(CameraLifecycle owner, Bundle savedInstanceState) {
    }

    public void onStart(CameraLifecycle owner) {
        startPreview();
    }

    public void onDestroy(CameraLifecycle owner) {
        renderController.getInputEngine().stop();
    }

    /** Subclasses start the camera's preview once it is ready. */
    void startPreview() {
    }

    @Override
    public void onPreviewStopped() {
    }

    @Override
    public void onFocusStart() {
    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio previousRatio, @NonNull MTCamera.AspectRatio currentRatio) {
    }

    public void onDisplayRectChanged(RectF displayRect, boolean filterZooming, Rect filterRect, boolean isCloseFace, Rect closeRect) {
    }

    /** Tells the callbacks that care that a face was found. */
    protected void notifyFaceDetected() {
    }

    /** Tells the callbacks that care that focusing ended. */
    protected void notifyFocusEnd() {
    }

    /** The callbacks (camera listeners) registered with this manager. */
    public static class CallbackManager {
        private final ArrayList<AnalyticsWrapper> callbacks = new ArrayList<>();

        public ArrayList<AnalyticsWrapper> getCallbacks() {
            return callbacks;
        }
    }

    public abstract static class CameraInputManagerBuilder<T extends CameraInputManagerBuilder<T>> {
    }
}
