package com.renvozo.mtcpdownload.util;

import android.content.Context;

import app.util.DownloadStatusText;
import com.renvozo.library.application.BaseApplication;

/** Strings of the app-download component, and dimensions of the app's resources. */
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

    public static int getDimensionPixelSize(int resId) {
        return BaseApplication.getApplication().getResources().getDimensionPixelSize(resId);
    }
}
