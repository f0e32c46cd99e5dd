/*
 * Checks picture (JPEG) and display orientation using camera configs faked with a proxy that holds
 * only a facing string and a sensor angle.
 */
package com.renvozo.library.camera.util;

import static org.junit.Assert.assertEquals;

import com.renvozo.library.camera.MTCamera;

import org.junit.Test;

import java.lang.reflect.Proxy;

/** Picture and preview orientation of front and back cameras. */
public class CameraUtilsTest {
    /**
     * Only getFacing and getOrientation answer; every other CameraConfig method returns null.
     */
    private static MTCamera.CameraConfig camera(final String facing, final int sensorOrientation) {
        return (MTCamera.CameraConfig) Proxy.newProxyInstance(MTCamera.class.getClassLoader(),
                new Class<?>[]{MTCamera.CameraConfig.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getFacing":
                            return facing;
                        case "getOrientation":
                            return sensorOrientation;
                        default:
                            return null;
                    }
                });
    }

    @Test
    public void frontCameraTurnsTheOtherWayAndDeviceTurnIsRounded() {
        MTCamera.CameraConfig back = camera("BACK_FACING", 90);
        MTCamera.CameraConfig front = camera("FRONT_FACING", 270);
        // A device turn of -1 leaves the back sensor's 90 unchanged.
        assertEquals(90, CameraUtils.getJpegOrientation(back, -1));
        // 80 rounds to 90 and is added to the back sensor's 90, giving 180.
        assertEquals(180, CameraUtils.getJpegOrientation(back, 80));
        // For the front camera, 95 rounds to 90 and turns the other way from 270, giving 180.
        assertEquals(180, CameraUtils.getJpegOrientation(front, 95));
        assertEquals(90, CameraUtils.getDisplayOrientation(back));
        // The front sensor's 270 gives the same 90 on screen as the back sensor's 90.
        assertEquals(90, CameraUtils.getDisplayOrientation(front));
    }
}
