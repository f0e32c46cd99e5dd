/*
 * Stand-in for the camera engine's frame-buffer stage (a renderer; not rebuilt here): no frame
 * buffer is made. It keeps the stage's state through prepare and stop, with the lifecycle logs.
 */
package gi;

import com.renvozo.library.camera.util.CameraLog;

import mi.PerfTracker;

public class FrameBufferLifecycle {
    private static final String TAG = "FrameBufferLifecycle";

    private PerfTracker callback;
    private String state = "STATE_NOT_PREPARED";
    private boolean stopping;

    public void setCallback(PerfTracker callback) {
        this.callback = callback;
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
        stopping = false;
    }
}
