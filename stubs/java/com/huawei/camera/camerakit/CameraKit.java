/*
 * Stand-in for Huawei CameraKit (a device camera SDK served only from Huawei's own repository).
 * This machine has no Huawei camera: CameraKit lists no camera, so the app's Huawei camera path
 * finds nothing to open and the ordinary camera is used.
 */
package com.huawei.camera.camerakit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class CameraKit {

    private static CameraKit instance;
    private final List<CameraDeviceCallback> deviceCallbacks = new ArrayList<>();

    private CameraKit() {
    }

    public static synchronized CameraKit getInstance(Context context) {
        if (instance == null) {
            instance = new CameraKit();
        }
        return instance;
    }

    /** No Huawei camera here: null, as the SDK answers on a device without its camera service. */
    public String[] getCameraIdList() {
        return null;
    }

    public CameraInfo getCameraInfo(String cameraId) {
        return null;
    }

    public int[] getSupportedModes(String cameraId) {
        return new int[0];
    }

    public ModeCharacteristics getModeCharacteristics(String cameraId, int modeType) {
        return null;
    }

    /** No camera to open: the mode is never created and the callback is not called. */
    public void createMode(String cameraId, int modeType, ModeStateCallback callback, Handler handler) {
    }

    public void changeMode(Mode current, int modeType, ModeStateCallback callback) {
    }

    public void registerCameraDeviceCallback(CameraDeviceCallback callback, Handler handler) {
        deviceCallbacks.add(callback);
    }

    public void unregisterCameraDeviceCallback(CameraDeviceCallback callback) {
        deviceCallbacks.remove(callback);
    }
}
