package com.renvozo.library.camera.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;

import com.renvozo.library.camera.MTCamera;

import java.util.List;

/**
 * Orientation and capability helpers of the camera library. Orientations are degrees, multiples
 * of 90; a camera's getOrientation is its sensor's orientation.
 */
public class CameraUtils {

    public static boolean isSupported(String value, List<String> supported) {
        return value != null && supported != null && supported.contains(value);
    }

    public static boolean isValueSupported(String value, List<String> supported) {
        return isSupported(value, supported);
    }

    /**
     * How far the activity's window is turned from its natural orientation.
     */
    public static int getDisplayRotation(Activity activity) {
        if (activity == null) {
            return 0;
        }
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The preview's display orientation for a window in its natural orientation.
     */
    public static int getDisplayOrientation(MTCamera.CameraConfig cameraInfo) {
        return displayOrientation(cameraInfo, 0);
    }

    public static int getDisplayOrientation(MTCamera.CameraConfig cameraInfo, Activity activity) {
        return displayOrientation(cameraInfo, getDisplayRotation(activity));
    }

    /**
     * A front camera's preview is mirrored, so its sensor turn is undone the other way.
     */
    private static int displayOrientation(MTCamera.CameraConfig cameraInfo, int displayRotation) {
        int sensor = cameraInfo.getOrientation();
        if (isFront(cameraInfo)) {
            return (360 - (sensor + displayRotation) % 360) % 360;
        }
        return (sensor - displayRotation + 360) % 360;
    }

    /**
     * The rotation of a picture taken with the device turned by deviceOrientation (rounded to
     * 90; -1, unknown, counts as 0).
     */
    public static int getJpegOrientation(MTCamera.CameraConfig cameraInfo, int deviceOrientation) {
        int orientation = deviceOrientation < 0 ? 0 : (deviceOrientation + 45) / 90 * 90 % 360;
        int sensor = cameraInfo.getOrientation();
        if (isFront(cameraInfo)) {
            return (sensor - orientation + 360) % 360;
        }
        return (sensor + orientation) % 360;
    }

    public static int getCaptureOrientation(MTCamera.CameraConfig cameraInfo, int deviceOrientation) {
        return getJpegOrientation(cameraInfo, deviceOrientation);
    }

    /**
     * The turn of the canvas that draws over a preview of the given sensor orientation; mirrored
     * ones turn the other way.
     */
    public static int calculateRotation(boolean mirrored, int orientation) {
        return mirrored ? (360 - orientation) % 360 : orientation % 360;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A camera facing the user is on the device. */
    public static boolean hasFrontFacingCamera(Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    /** More than one camera, so the shot can switch between them. */
    public static boolean isCameraSwitchable(Context context) {
        return Camera.getNumberOfCameras() > 1;
    }

    private static boolean isFront(MTCamera.CameraConfig cameraInfo) {
        return "FRONT_FACING".equals(cameraInfo.getFacing());
    }
}
