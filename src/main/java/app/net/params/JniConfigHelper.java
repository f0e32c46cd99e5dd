package app.net.params;

import android.content.Context;

/**
 * Hands the application context to the native side before its set-up. This build ships no native
 * library, so initNdk only records that set-up ran once a context was given.
 */
public final class JniConfigHelper {
    private static Context context;
    private static boolean initialized;

    private JniConfigHelper() {
    }

    public static synchronized void setContext2(Context appContext) {
        context = appContext == null ? null : appContext.getApplicationContext();
    }

    /** Must follow setContext2; without a context nothing is set up. */
    public static synchronized void initNdk() {
        initialized = context != null;
    }
}
