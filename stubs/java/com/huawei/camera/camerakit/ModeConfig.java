/*
 * Stand-in for Huawei CameraKit (a device camera SDK served only from Huawei's own repository).
 * This machine has no Huawei camera: CameraKit lists no camera, so the app's Huawei camera path
 * finds nothing to open and the ordinary camera is used.
 */
package com.huawei.camera.camerakit;

import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/** The outputs and callbacks of a camera mode. */
public class ModeConfig {

    public static class Builder {
        private final List<Surface> previewSurfaces = new ArrayList<>();
        private final List<Size> captureSizes = new ArrayList<>();
        private ActionStateCallback stateCallback;
        private ActionDataCallback dataCallback;

        public Builder setStateCallback(ActionStateCallback callback, Handler handler) {
            stateCallback = callback;
            return this;
        }

        public Builder setDataCallback(ActionDataCallback callback, Handler handler) {
            dataCallback = callback;
            return this;
        }

        public Builder addPreviewSurface(Surface surface) {
            previewSurfaces.add(surface);
            return this;
        }

        public Builder removePreviewSurface(Surface surface) {
            previewSurfaces.remove(surface);
            return this;
        }

        public Builder addCaptureImage(Size size, int format) {
            captureSizes.add(size);
            return this;
        }

        public Builder removeCaptureImage(Size size, int format) {
            captureSizes.remove(size);
            return this;
        }
    }
}
