package com.renvozo.business.ads.core.utils;

import android.content.Context;

/** The ad SDK's log-upload switch, turned on from the hidden debug dialog of the ad views. */
public final class LogUploadUtils {
    public static final LogUploadUtils INSTANCE = new LogUploadUtils();
    private static final String PREFS = "mtb_log_upload";
    private static final String KEY_ENABLED = "enabled";

    private LogUploadUtils() {
    }

    public void enableLogUpload(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, true).apply();
    }
}
