/*
 * Stand-in for the render architecture's controller of a camera render manager (a renderer; no GL
 * here): it holds the input engine and the host, the display params and the preview size (set,
 * then applied), and whether rendering has started.
 */
package app.render;

import com.renvozo.library.camera.MTCamera;

import app.callback.CallbackListener;

import app.display.DisplayHelper;
import app.lifecycle.EngineProvider;

public class RenderController {
    private final EngineProvider provider;
    private final RenderEngine inputEngine;
    private DisplayHelper.DisplayParams displayParams;
    private MTCamera.PreviewSize securityPreviewSize;
    private int pendingWidth;
    private int pendingHeight;
    private int previewWidth;
    private int previewHeight;
    private float previewScale = 1f;
    private boolean rendering;
    /** The renderer's listener node on the camera; no renderer here, so it is told nothing. */
    private final CallbackListener cameraCallback = new CallbackListener() {
    };

    public RenderController(EngineProvider provider, RenderEngine inputEngine) {
        this.provider = provider;
        this.inputEngine = inputEngine;
    }

    public RenderEngine getInputEngine() {
        return inputEngine;
    }

    /** Back to no preview size and not rendering, as before a camera's first preview. */
    public void resetState() {
        clearPreviewSize();
        previewWidth = 0;
        previewHeight = 0;
        rendering = false;
    }

    public void setDisplayParams(DisplayHelper.DisplayParams params) {
        displayParams = params;
    }

    public void clearPreviewSize() {
        pendingWidth = 0;
        pendingHeight = 0;
    }

    public void setPreviewSize(int width, int height) {
        pendingWidth = width;
        pendingHeight = height;
    }

    /** The size set last becomes the preview size; the render target takes it. */
    public void applyPreviewSize() {
        previewWidth = pendingWidth;
        previewHeight = pendingHeight;
        applyTargetSize();
    }

    /** The render target takes the preview size times scale, e.g. 1280x720 at 0.5 is 640x360. */
    public void setPreviewScale(float scale) {
        previewScale = scale;
        applyTargetSize();
    }

    private void applyTargetSize() {
        inputEngine.getRenderTarget().setSize(Math.round(previewWidth * previewScale), Math.round(previewHeight * previewScale));
    }

    public void startRendering() {
        rendering = true;
        inputEngine.start();
    }


    public CallbackListener getCameraCallback() {
        return cameraCallback;
    }

    public void setSecurityPreviewSize(MTCamera.PreviewSize size) {
        securityPreviewSize = size;
    }

    public void post(Runnable action) {
        provider.post(action);
    }
}
