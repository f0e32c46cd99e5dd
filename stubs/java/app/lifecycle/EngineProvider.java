/*
 * Stand-in for the render architecture's engine host (a renderer; no GL context is made here): the
 * host that engine stages post their work to, on a render thread of its own. Its state is
 * "GL_CREATED" once the thread runs, as stages wait for before they prepare.
 */
package app.lifecycle;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import app.egl.EglDisplay;
import app.engine.EngineConfig;
import app.hosting.ViewHost;
import engine.ViewListener;

import java.util.ArrayList;
import java.util.List;

public class EngineProvider implements ViewHost {
    private final EngineConfig config;
    private final boolean webGL;
    private final HandlerThread thread = new HandlerThread("MTRenderThread");
    private final Handler handler;
    private final List<ViewListener> listeners = new ArrayList<>();
    private boolean released;

    public EngineProvider(EngineConfig config, boolean webGL) {
        this.config = config;
        this.webGL = webGL;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public String getName() {
        return "EngineProvider";
    }

    @Override
    public String getTag() {
        return getName();
    }

    @Override
    public String getState() {
        return released ? "GL_RELEASED" : "GL_CREATED";
    }

    @Override
    public boolean isEnabled() {
        return !released;
    }

    @Override
    public boolean isReady() {
        return !released;
    }

    @Override
    public boolean isAttached() {
        return !released;
    }

    @Override
    public void post(Runnable r) {
        handler.post(r);
    }

    @Override
    public void postAtFront(Runnable r) {
        handler.postAtFrontOfQueue(r);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /** No EGL display: nothing is drawn here. */
    @Override
    public EglDisplay getPrimaryController() {
        return null;
    }

    @Override
    public EglDisplay getSecondaryController() {
        return null;
    }

    @Override
    public void addListener(@NonNull ViewListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull ViewListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void release() {
        released = true;
        thread.quitSafely();
    }
}
