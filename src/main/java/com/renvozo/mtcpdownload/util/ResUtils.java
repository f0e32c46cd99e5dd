package com.renvozo.mtcpdownload.util;

import android.content.Context;

import app.util.DownloadStatusText;

/** Strings of the app-download component. */
public final class ResUtils {
    private ResUtils() {
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /** The text of a download's status, as its buttons show it. */
    public static String getStatusText(Context context, int status) {
        return DownloadStatusText.getStatusText(context, status);
    }
}
