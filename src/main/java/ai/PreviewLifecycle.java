package ai;

import android.os.Handler;

import mi.PerfTracker;

/**
 * The preview render stage of the camera engine: its name tags the stage's lifecycle logs and
 * timings; it runs on the render handler and reports to the performance tracker.
 */
public class PreviewLifecycle {
    public static final String NAME = "MTPreviewRender";

    private final Handler handler;
    private PerfTracker callback;

    public PreviewLifecycle(Handler handler) {
        this.handler = handler;
    }

    public void setCallback(PerfTracker callback) {
        this.callback = callback;
    }
}
