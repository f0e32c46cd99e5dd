/*
 * Reads a camera's sensor orientation from the platform's camera list, and stores the picture and
 * preview sizes of each facing in private shared preferences. Both cache methods build a key from
 * the facing plus a suffix and pass it to one writer, which joins the sizes into a comma-separated
 * string. A later write for the same facing and kind replaces the earlier one.
 */
package com.renvozo.library.camera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.renvozo.library.camera.MTCamera;

import java.util.List;

/**
 * Keeps what each camera (by facing) offers, so it is known before the camera opens again.
 */
public class CameraInfoCache {

    private static final String PREFS = "mtcamera_info_cache";

    /** The sensor orientation of the camera with that facing, in degrees (0 when there is none). */
    public static int getCameraOrientation(Context context, String facing) {
        // Any facing other than the exact string FRONT_FACING, null included, searches for a back
        // camera.
        int wanted = "FRONT_FACING".equals(facing) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera of the wanted facing wins, and one CameraInfo is refilled on each pass.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return info.orientation;
            }
        }
        return 0;
    }

    public static void cacheSupportedPictureSizes(Context context, String facing, List<? extends MTCamera.Size> sizes) {
        cache(context, facing + "_picture_sizes", sizes);
    }

    public static void cacheSupportedPreviewSizes(Context context, String facing, List<? extends MTCamera.Size> sizes) {
        cache(context, facing + "_preview_sizes", sizes);
    }

    private static void cache(Context context, String key, List<? extends MTCamera.Size> sizes) {
        // A null list writes nothing, so an earlier cached value stays; an empty list stores an
        // empty string.
        if (sizes == null) {
            return;
        }
        StringBuilder value = new StringBuilder();
        for (MTCamera.Size size : sizes) {
            if (value.length() > 0) {
                value.append(',');
            }
            // Each size is appended through its toString, so the stored text follows
            // MTCamera.Size's toString.
            value.append(size);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply changes the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(key, value.toString()).apply();
    }
}
