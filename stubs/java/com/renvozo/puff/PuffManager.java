// Stand-in for the upload SDK's holder of the application context (outside SDK, no registry
// serves it): PuffConfig.Builder sets it; caches, reports and the block store read it.
package com.renvozo.puff;

import android.content.Context;

public final class PuffManager {
    private static Context appContext;

    private PuffManager() {
    }

    static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Context getContext() {
        return appContext;
    }

    public static Context getAppContext() {
        return getContext();
    }
}
