package com.renvozo.meitupic.meltenor.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.renvozo.library.application.BaseApplication;

/**
 * The AR feature switch: AR materials and effects are offered when the switch is on (a setting,
 * on unless turned off) and the device's OpenGL ES is new enough for them (3.0).
 */
public final class ARFeatureSwitch {

    public static final String PREFS = "ar_feature_switch";
    public static final String KEY_ENABLED = "ar_enabled";

    private ARFeatureSwitch() {
    }

    /** The setting: AR is on unless it was turned off. */
    public static boolean isEnabled() {
        return BaseApplication.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, true);
    }

    /** The device runs OpenGL ES 3.0 or later. */
    public static boolean isSupported() {
        return glEsVersion() >= 0x30000;
    }

    /** The device runs OpenGL ES 2.0 or later. */
    public static boolean isOpenGlEnabled() {
        return glEsVersion() >= 0x20000;
    }

    public static boolean isArEnabled() {
        return isEnabled() && isSupported();
    }

    private static int glEsVersion() {
        ActivityManager am = (ActivityManager) BaseApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
        return info == null ? 0 : info.reqGlEsVersion;
    }
}
