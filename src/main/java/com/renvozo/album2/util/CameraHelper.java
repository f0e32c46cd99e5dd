/*
 * Static camera hooks with empty bodies: isEnabled always returns false, and the report, release,
 * reset and configuration methods take their arguments without reading or changing any state.
 */
package com.renvozo.album2.util;

import android.graphics.Bitmap;

import com.renvozo.meitupic.camera.configurable.CameraConfiguration;

/**
 * Camera helper stubs; every method does nothing.
 */
public class CameraHelper {

    public static boolean isEnabled() {
        return false;
    }

    public static void reportKey(String key) {

    }

    public static void reportEvent(String md5) {

    }

    public static void release() {

    }

    public static void resetState() {

    }

    public static void applyConfiguration(Bitmap bitmap,
            CameraConfiguration cameraConfiguration) {
    }
}
