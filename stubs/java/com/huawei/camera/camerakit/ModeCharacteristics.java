/*
 * Stand-in for Huawei CameraKit (a device camera SDK served only from Huawei's own repository).
 * This machine has no Huawei camera: CameraKit lists no camera, so the app's Huawei camera path
 * finds nothing to open and the ordinary camera is used.
 */
package com.huawei.camera.camerakit;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What a camera mode offers; a camera without Huawei features offers none of them. */
public class ModeCharacteristics {

    private final Map<CameraCharacteristics.Key<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(CameraCharacteristics.Key<T> key) {
        return (T) values.get(key);
    }

    public List<CaptureRequest.Key<?>> getSupportedParameters() {
        return Collections.emptyList();
    }

    public <T> List<T> getParameterRange(CaptureRequest.Key<T> key) {
        return Collections.emptyList();
    }

    public int[] getSupportedFlashMode() {
        return new int[0];
    }

    public int[] getSupportedAutoFocus() {
        return new int[0];
    }

    public int[] getSupportedFaceDetection() {
        return new int[0];
    }

    public int[] getSupportedColorMode() {
        return new int[0];
    }

    public int[] getSupportedBeauty(int type) {
        return new int[0];
    }

    public Set<Integer> getConflictActions() {
        return Collections.emptySet();
    }

    public float[] getSupportedZoom() {
        return new float[]{1f, 1f};
    }

    public <T> List<Size> getSupportedPreviewSizes(Class<T> target) {
        return Collections.emptyList();
    }

    public List<Size> getSupportedCaptureSizes(int format) {
        return Collections.emptyList();
    }
}
