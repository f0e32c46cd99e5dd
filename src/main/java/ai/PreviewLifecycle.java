package ai;

import android.os.Handler;

import com.renvozo.library.camera.util.CameraLog;

import mi.PerfTracker;

/**
 * The preview render stage of the camera engine: its name tags the stage's lifecycle logs and
 * timings; it runs on the render handler and reports to the performance tracker. Nothing is
 * rendered here (a renderer; not rebuilt): prepare and stop keep the stage's state, with the
 * lifecycle logs.
 */
public class PreviewLifecycle {
    public static final String NAME = "MTPreviewRender";

    private final Handler handler;
    private PerfTracker callback;
    private String state = "STATE_NOT_PREPARED";
    private boolean stopping;

    public PreviewLifecycle(Handler handler) {
        this.handler = handler;
    }

    public void setCallback(PerfTracker callback) {
        this.callback = callback;
    }

    public void prepare() {
        stopping = false;
        state = "STATE_PREPARE_FINISH";
        if (CameraLog.isEnabled()) {
            CameraLog.debug(NAME, "[LifeCycle]prepare end:" + NAME);
        }
    }

    public void requestStop() {
        stopping = true;
        if (CameraLog.isEnabled()) {
            CameraLog.debug(NAME, "[LifeCycle]set stopping true");
        }
    }

    public void stop() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(NAME, "[LifeCycle]stop complete:" + NAME + ",state was " + state);
        }
        state = "STATE_NOT_PREPARED";
        stopping = false;
    }
}
