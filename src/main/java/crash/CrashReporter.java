/*
 * Stand-in: the crash reporting service is an outside service that this build does not include.
 * Caught exceptions that the app reports are written to the log instead of being sent.
 */
package crash;

import android.util.Log;

public final class CrashReporter {
    private static final String TAG = "CrashReporter";

    private CrashReporter() {
    }

    /** Reports an exception that the app caught and survived. */
    public static void report(Throwable throwable) {
        Log.w(TAG, "caught exception", throwable);
    }

    public static void reportException(Throwable throwable) {
        report(throwable);
    }
}
