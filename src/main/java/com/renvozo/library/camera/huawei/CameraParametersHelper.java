/*
 * Translates this library's flash-mode names, focus rectangles and zoom values into calls on a
 * Huawei camera kit Mode, logging focus and zoom requests first; all methods are static and keep
 * no state.
 */
package com.renvozo.library.camera.huawei;

import android.graphics.Rect;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.Mode;
import com.renvozo.library.camera.util.CameraLog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CameraParametersHelper {
    private static final String TAG = "CameraParametersHelper";

    /**
     * A null or unrecognised name leaves the mode unchanged; the mapping is the inverse of
     * CameraInfoHuaWei.updateFlashModes, so names read from there round-trip to the same kit
     * values.
     */
    public static void applyFlashMode(Mode parameters, String flashMode) {
        if (flashMode == null) {
            return;
        }
        switch (flashMode) {
            case "off":
                parameters.setFlashMode(1);
                break;
            case "torch":
                parameters.setFlashMode(3);
                break;
            case "auto":
                parameters.setFlashMode(0);
                break;
            case "on":
                parameters.setFlashMode(2);
                break;
            default:
                break;
        }
    }

    public static void setFocus(Mode baseCameraMode, Rect focusMeteringRect) {
        CameraLog.log(TAG, "setFocus rect = " + focusMeteringRect);
        // Passes the constant 1 as the first argument, with the rectangle exactly as given.
        baseCameraMode.setFocus(1, focusMeteringRect);
    }

    public static void updateZoom(Mode baseCameraMode, float zoomValue) {
        CameraLog.log(TAG, "updateZoom mNewZoomValue = " + zoomValue);
        baseCameraMode.setZoom(zoomValue);
    }
}
