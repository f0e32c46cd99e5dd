package com.renvozo.mtcpweb.util;

import android.util.Log;

/**
 * The log of the web component.
 */
public class WebLogger {
    private static final String TAG = "MTCPWeb";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
