/*
 * Stand-in for Fabric's CommonUtils (the Fabric SDK is not served): its two logging helpers, kept
 * under the names the app calls them by (K: a log line, L: an error with its cause).
 */
package io.fabric.sdk.android.services.common;

import android.content.Context;
import android.util.Log;

public class CommonUtils {

    private static final String TAG = "Fabric";

    public static void K(Context context, String message) {
        Log.d(TAG, message);
    }

    public static void L(Context context, String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }
}
