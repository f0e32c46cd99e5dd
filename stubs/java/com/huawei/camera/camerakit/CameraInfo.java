/*
 * Stand-in for Huawei CameraKit (a device camera SDK served only from Huawei's own repository).
 * This machine has no Huawei camera: CameraKit lists no camera, so the app's Huawei camera path
 * finds nothing to open and the ordinary camera is used.
 */
package com.huawei.camera.camerakit;

public class CameraInfo {

    private final int facingType;

    public CameraInfo(int facingType) {
        this.facingType = facingType;
    }

    /** 0 front, 1 back. */
    public int getFacingType() {
        return facingType;
    }
}
