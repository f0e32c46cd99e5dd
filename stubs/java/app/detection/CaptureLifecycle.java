/*
 * Stand-in for the camera engine's capture stage (a renderer; not rebuilt here): nothing is
 * captured or detected on the GL context it is given, and its size and mode go unused. It keeps
 * the stage's state through prepare and stop, with the lifecycle logs; prepareCaptureOnly readies
 * the capture alone, when capture is enabled.
 */
package app.detection;

import com.renvozo.library.camera.util.CameraLog;

import app.egl.EglDisplay;
import app.render.EngineStage;

public class CaptureLifecycle extends EngineStage {
    private static final String TAG = "CaptureLifecycle";

    private final boolean enabled;
    private boolean captureReady;

    public CaptureLifecycle(EglDisplay glContext, boolean enabled, int size, int mode) {
        super(TAG);
        this.enabled = enabled;
    }

    public void prepareCaptureOnly() {
        captureReady = enabled;
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "[LifeCycle]prepare capture:" + captureReady);
        }
    }

    @Override
    public void stop() {
        super.stop();
        captureReady = false;
    }
}
