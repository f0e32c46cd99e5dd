package com.renvozo.library.camera.util;

import android.content.Context;

/**
 * The "front camera auto mirror" setting: whether photos of the front camera are saved mirrored,
 * as the preview shows them. Kept in the camera's preferences; on unless the user turned it off.
 */
public class CameraMirrorUtil {

    private static final String PREFS = "ModularCameraPrefs_flavor_MeituCamera";
    private static final String KEY_FRONT_FLIP_AUTO = "key_camera_front_flip_auto";

    public static boolean isFrontFlipAuto(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FRONT_FLIP_AUTO, true);
    }

    public static void setFrontFlipAuto(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FRONT_FLIP_AUTO, enabled).apply();
    }
}
