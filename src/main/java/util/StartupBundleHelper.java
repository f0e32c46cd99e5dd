package util;

import android.os.Bundle;

/** Holds the splash ad's bundle from the start until the open-screen view reads it (once). */
public final class StartupBundleHelper {
    private static final StartupBundleHelper INSTANCE = new StartupBundleHelper();
    private Bundle bundle;

    private StartupBundleHelper() {
    }

    public static StartupBundleHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public synchronized Bundle getBundle() {
        return bundle;
    }

    public synchronized void clear() {
        bundle = null;
    }
}
