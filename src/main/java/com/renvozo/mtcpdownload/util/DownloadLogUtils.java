package com.renvozo.mtcpdownload.util;

import android.util.Log;

/** Debug log of the app-download component; off in this build. */
public final class DownloadLogUtils {
    public static final boolean isEnabled = false;

    private DownloadLogUtils() {
    }

    public static void d(String tag, String msg) {
        if (isEnabled) {
            Log.d(tag, msg);
        }
    }
}
