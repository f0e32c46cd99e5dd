package render;

import app.hosting.ViewHost;

/**
 * A render manager over two hosts: the primary one, active while the screen is in the
 * foreground, and the secondary one.
 */
public abstract class RenderManager extends BaseRenderManager {

    private ViewHost primaryHost;
    private ViewHost secondaryHost;
    private boolean primaryHostActive = true;

    public ViewHost getPrimaryHost() {
        return primaryHost;
    }

    public ViewHost getSecondaryHost() {
        return secondaryHost;
    }

    public boolean isPrimaryHostActive() {
        return primaryHostActive;
    }

    public abstract void runOnActiveHost(Task task);

    public void onForegroundChanged(boolean isForeground) {
        primaryHostActive = isForeground;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
