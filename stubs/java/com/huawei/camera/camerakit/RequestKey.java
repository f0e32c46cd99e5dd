/*
 * Stand-in for Huawei CameraKit (a device camera SDK served only from Huawei's own repository).
 * This machine has no Huawei camera: CameraKit lists no camera, so the app's Huawei camera path
 * finds nothing to open and the ordinary camera is used.
 */
package com.huawei.camera.camerakit;

import android.hardware.camera2.CaptureRequest;

/** The vendor capture keys of the Huawei camera modes. */
public final class RequestKey {
    public static final CaptureRequest.Key<Boolean> HW_SENSOR_HDR = new CaptureRequest.Key<>("hw.sensor.hdr", Boolean.class);
    public static final CaptureRequest.Key<Float> HW_APERTURE = new CaptureRequest.Key<>("hw.aperture", Float.class);
    public static final CaptureRequest.Key<Long> HW_SUPER_NIGHT_ISO = new CaptureRequest.Key<>("hw.super.night.iso", Long.class);
    public static final CaptureRequest.Key<Long> HW_SUPER_NIGHT_EXPOSURE = new CaptureRequest.Key<>("hw.super.night.exposure", Long.class);
    public static final CaptureRequest.Key<Byte> HW_PORTRAIT_SPOTS_BOKEH = new CaptureRequest.Key<>("hw.portrait.spots.bokeh", Byte.class);
    public static final CaptureRequest.Key<Byte> HW_PORTRAIT_FAIRLIGHT = new CaptureRequest.Key<>("hw.portrait.fairlight", Byte.class);
    public static final CaptureRequest.Key<Byte> HW_AI_MOVIE = new CaptureRequest.Key<>("hw.ai.movie", Byte.class);
    public static final CaptureRequest.Key<Byte> HW_FILTER_EFFECT = new CaptureRequest.Key<>("hw.filter.effect", Byte.class);
    public static final CaptureRequest.Key<Integer> HW_FILTER_LEVEL = new CaptureRequest.Key<>("hw.filter.level", Integer.class);

    private RequestKey() {
    }
}
