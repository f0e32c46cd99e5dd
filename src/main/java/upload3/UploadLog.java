/*
 * Writes upload logs under one fixed tag and prefixes each message with the caller's tag in
 * brackets, such as "[FileUtil] delete failed:" followed by the path. Every method is silent until
 * setDebugEnabled(true) is called, because the flag starts false and is shared process-wide.
 */
package upload3;

import android.util.Log;

/**
 * Log工具类，采用MtUploadSDK作为固定的tag名称
 */
public class UploadLog {

    private static boolean debugEnabled = false;

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d("MtUploadSDK", "[" + tag + "] " + msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e("MtUploadSDK", "[" + tag + "] " + msg);
        }
    }

    public static void logWarning(String tag, String msg) {
        if (debugEnabled) {
            Log.w("MtUploadSDK", "[" + tag + "] " + msg);
        }
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable throwable) {
        if (debugEnabled) {
            // A null message becomes "noMsg"; logException depends on this, since it always passes
            // null.
            if (msg == null) {
                msg = "noMsg";
            }
            // A null throwable falls back to a plain error line without a stack trace.
            if (throwable == null) {
                Log.e("MtUploadSDK", "[" + tag + "] " + msg);
            } else {
                Log.e("MtUploadSDK", "[" + tag + "] " + msg, throwable);
            }
        }
    }

    public static void logException(String tag, Throwable throwable) {
        logErrorWithThrowable(tag, null, throwable);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        UploadLog.debugEnabled = debugEnabled;
    }

}
