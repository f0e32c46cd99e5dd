/*
 * Stand-in for Huawei CameraKit (a device camera SDK served only from Huawei's own repository).
 * This machine has no Huawei camera: CameraKit lists no camera, so the app's Huawei camera path
 * finds nothing to open and the ordinary camera is used.
 */
package com.huawei.camera.camerakit;

import androidx.annotation.NonNull;

public abstract class CameraDeviceCallback {
    public void onCameraAvailable(@NonNull String cameraId) {
    }

    public void onCameraUnavailable(@NonNull String cameraId) {
    }
}
