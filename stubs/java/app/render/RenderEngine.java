/*
 * Stand-in for the render architecture's engine base (a renderer; not rebuilt here): an engine
 * stage run on its host's render thread. start/stop go through EngineLifecycle's prepare and stop;
 * each frame passes onFramePrepare then onFrameSetup. No GL drawing is done here: the render
 * target only counts the draws asked of it.
 */
package app.render;

import android.os.Handler;

import app.egl.EglDisplay;
import app.frame.FrameParams;
import app.hosting.ViewHost;
import app.lifecycle.EngineLifecycle;

public abstract class RenderEngine extends EngineLifecycle {
    protected final Handler renderHandler;
    private final int renderId;
    private final RenderTarget renderTarget = new RenderTarget();
    private volatile boolean mirror;
    private volatile int deviceOrientation;

    public RenderEngine(ViewHost viewHost, int renderId) {
        super(viewHost);
        this.renderId = renderId;
        this.renderHandler = viewHost.getHandler();
    }

    public abstract String getEngineName();

    @Override
    public String getTag() {
        return getEngineName();
    }

    /** The host this engine posts its work to. */
    public ViewHost getViewHost() {
        return engineProvider;
    }

    /** The render thread's handler. */
    public Handler getHandler() {
        return renderHandler;
    }

    /** The host's EGL core the engine draws with; null where the host makes no GL context. */
    public EglDisplay getGlContext() {
        return engineProvider.getPrimaryController();
    }

    public int getRenderId() {
        return renderId;
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    /** Runs the action on the render thread, ahead of queued work; false when the host is not attached. */
    public boolean runOnRenderThread(Runnable action) {
        return postToRenderThread(action);
    }

    /** Whether the frames are drawn mirrored. */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** The device orientation in degrees, taken on the render thread; false when no host runs it. */
    public boolean setDeviceOrientation(int orientation) {
        return runOnRenderThread(() -> deviceOrientation = orientation);
    }

    public void requestRender() {
        runOnRenderThread(renderTarget::requestDraw);
    }

    public void start() {
        prepare();
    }

    /** Prepares the engine, then runs the action on the render thread. */
    public void startAsync(Runnable action) {
        prepare();
        postAction(action);
    }

    /** Stops the engine, then runs the action on the render thread. */
    public void stopAsync(Runnable action) {
        requestStop();
        postAction(() -> {
            onStop();
            setStopping(false);
            action.run();
        });
    }

    @Override
    protected void onPrepare() {
    }

    @Override
    protected void onStop() {
        onRelease();
    }

    protected void onRelease() {
    }

    /** Called with each frame before its data is set up. */
    protected void onFramePrepare(FrameParams frame) {
    }

    /** Fills in the frame's data. */
    protected void onFrameSetup(FrameParams frame) {
    }

    /** Where the engine draws: its size and the draws asked of it. */
    public static class RenderTarget {
        private int width;
        private int height;
        private int drawRequests;

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void requestDraw() {
            drawRequests++;
        }
    }
}
