/*
 * Stand-in for the camera engine's capture stage (a renderer; not rebuilt here): nothing is
 * captured or detected on the GL context it is given, and its size and mode go unused. It keeps
 * the stage's state through prepare and stop, with the lifecycle logs; prepareCaptureOnly readies
 * the capture alone, when capture is enabled.
 */
package app.detection;

import com.renvozo.library.camera.util.CameraLog;

import app.egl.EglDisplay;
import mi.PerfTracker;

public class CaptureLifecycle {
    private static final String TAG = "CaptureLifecycle";

    private final EglDisplay glContext;
    private final boolean enabled;
    private PerfTracker callback;
    private String state = "STATE_NOT_PREPARED";
    private boolean captureReady;
    private boolean stopping;

    public CaptureLifecycle(EglDisplay glContext, boolean enabled, int size, int mode) {
        this.glContext = glContext;
        this.enabled = enabled;
    }

    public void setCallback(PerfTracker callback) {
        this.callback = callback;
    }

    public void prepareCaptureOnly() {
        captureReady = enabled;
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "[LifeCycle]prepare capture:" + captureReady);
        }
    }

    public void prepare() {
        stopping = false;
        state = "STATE_PREPARE_FINISH";
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "[LifeCycle]prepare end:" + TAG);
        }
    }

    public void requestStop() {
        stopping = true;
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "[LifeCycle]set stopping true");
        }
    }

    public void stop() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "[LifeCycle]stop complete:" + TAG + ",state was " + state);
        }
        state = "STATE_NOT_PREPARED";
        captureReady = false;
        stopping = false;
    }
}
