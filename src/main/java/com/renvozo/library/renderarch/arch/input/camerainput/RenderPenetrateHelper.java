/*
 * Forwards preview mirror and device orientation settings to a RenderEngine. Orientation goes
 * through OrientationHolder: when the engine rejects a value, the value is remembered and can be
 * reapplied through applyPendingOrientation, and a later successful set forgets it.
 */
package com.renvozo.library.renderarch.arch.input.camerainput;

import androidx.annotation.NonNull;

import app.config.RenderConfig;
import app.detection.DetectionConfig;
import app.render.RenderEngine;

import com.renvozo.library.camera.util.CameraLog;

/**
 * 对管理内部逻辑进行的一些操作透传到{@link RenderEngine}内部.
 */
public class RenderPenetrateHelper {

    private final RenderEngine renderEngine;
    private final DetectionConfig cameraSettings;

    private final RenderConfig renderConfig;

    private OrientationHolder orientationHolder = new OrientationHolder();

    public RenderPenetrateHelper(@NonNull RenderEngine renderEngine,
                                 @NonNull DetectionConfig cameraSettings,
                                 @NonNull RenderConfig renderConfig) {
        this.renderEngine = renderEngine;
        this.cameraSettings = cameraSettings;
        this.renderConfig = renderConfig;
    }


    public OrientationHolder getOrientationHolder() {
        return orientationHolder;
    }

    public void setPreviewMirror(boolean isMirror) {
        renderEngine.setMirror(isMirror);
    }

    /**
     * An inner class, so it uses the outer helper's RenderEngine; each helper creates one instance
     * and returns it from getOrientationHolder.
     */
    public class OrientationHolder {

        /**
         * The last orientation the engine rejected, or null when none is pending.
         */
        private Integer pendingOrientation;

        /**
         * Does nothing unless the last setDeviceOrientation call returned false.
         */
        public void applyPendingOrientation() {
            // The engine's result is not checked here, and the pending value stays until a later
            // setDeviceOrientation succeeds.
            if (pendingOrientation != null) {
                renderEngine.setDeviceOrientation(pendingOrientation);
            }
        }

        public void setDeviceOrientation(int deviceOrientation) {
            // For example, a rejected 90 is stored, and a later accepted 180 clears it.
            if (!renderEngine.setDeviceOrientation(deviceOrientation)) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error("CameraRenderPenetrateHelper", "setDeviceOrientation by handler failed,record first and init it later");
                }
                pendingOrientation = deviceOrientation;
            } else {
                pendingOrientation = null;
            }
        }
    }
}
