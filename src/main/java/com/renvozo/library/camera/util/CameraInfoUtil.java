package com.renvozo.library.camera.util;

import android.content.Context;
import android.hardware.Camera;

/**
 * What the device's cameras offer, read without opening one.
 */
public class CameraInfoUtil {

    /** True when there is a camera to switch to, so the screen may offer the front/back switch. */
    public static boolean hasMultipleCameras(Context context) {
        return Camera.getNumberOfCameras() > 1;
    }
}
