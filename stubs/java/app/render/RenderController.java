/*
 * Stand-in for the render architecture's controller of a camera render manager (a renderer; no GL
 * here): it holds the input engine and the host, the display params and the preview size (set,
 * then applied), and whether rendering has started.
 */
package app.render;

import com.renvozo.library.camera.MTCamera;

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
    private boolean rendering;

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
        inputEngine.getRenderTarget().setSize(previewWidth, previewHeight);
    }

    public void startRendering() {
        rendering = true;
        inputEngine.start();
    }


    public void setSecurityPreviewSize(MTCamera.PreviewSize size) {
        securityPreviewSize = size;
    }

    public void post(Runnable action) {
        provider.post(action);
    }
}
