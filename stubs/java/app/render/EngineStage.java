/*
 * Stand-in for a stage of the camera render engine (a renderer; not rebuilt here): nothing is
 * rendered, captured or buffered. It keeps the stage's state through prepare and stop, with the
 * lifecycle logs under the stage's tag. The preview, capture and frame-buffer stages extend it.
 */
package app.render;

import com.renvozo.library.camera.util.CameraLog;

import mi.PerfTracker;

public class EngineStage {
    private final String tag;
    private PerfTracker callback;
    private String state = "STATE_NOT_PREPARED";

    protected EngineStage(String tag) {
        this.tag = tag;
    }

    public void setCallback(PerfTracker callback) {
        this.callback = callback;
    }

    public void prepare() {
        state = "STATE_PREPARE_FINISH";
        if (CameraLog.isEnabled()) {
            CameraLog.debug(tag, "[LifeCycle]prepare end:" + tag);
        }
    }

    public void requestStop() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(tag, "[LifeCycle]set stopping true");
        }
    }

    public void stop() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(tag, "[LifeCycle]stop complete:" + tag + ",state was " + state);
        }
        state = "STATE_NOT_PREPARED";
    }
}
