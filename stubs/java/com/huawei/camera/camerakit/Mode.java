/*
 * Stand-in for Huawei CameraKit (a device camera SDK served only from Huawei's own repository).
 * This machine has no Huawei camera: CameraKit lists no camera, so the app's Huawei camera path
 * finds nothing to open and the ordinary camera is used.
 */
package com.huawei.camera.camerakit;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;

import java.util.HashMap;
import java.util.Map;

/** An opened camera in one of the Huawei modes (photo, portrait, night, video...). */
public class Mode {

    private final int type;
    private final ModeConfig.Builder configBuilder = new ModeConfig.Builder();
    private final Map<CaptureRequest.Key<?>, Object> parameters = new HashMap<>();

    public Mode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public ModeConfig.Builder getModeConfigBuilder() {
        return configBuilder;
    }

    public void configure() {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void takePicture() {
    }

    public void release() {
    }

    public <T> void setParameter(CaptureRequest.Key<T> key, T value) {
        parameters.put(key, value);
    }

    public <T> void setParameters(Map<CaptureRequest.Key<T>, T> values) {
        parameters.putAll(values);
    }

    public void setImageRotation(int rotation) {
    }

    public void setFaceDetection(int type, boolean enabled) {
    }

    public void setColorMode(int colorMode) {
    }

    public void setBeauty(int type, int value) {
    }

    public void setFlashMode(int flashMode) {
    }

    public void setFocus(int focusMode, Rect region) {
    }

    public void setZoom(float zoom) {
    }
}
