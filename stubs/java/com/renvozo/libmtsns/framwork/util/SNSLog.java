package com.renvozo.libmtsns.framwork.util;

import android.util.Log;

/**
 * Stand-in for the share SDK's logger (the share SDK is not served): writes to the Android log
 * under the tag "SNS".
 */
public class SNSLog {
    private static final String TAG = "SNS";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
