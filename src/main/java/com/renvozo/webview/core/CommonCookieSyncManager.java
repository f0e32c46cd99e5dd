/*
 * Holds one shared instance, created on first use, whose sync writes the web view's current
 * cookies to storage through CookieManager.flush.
 */
package com.renvozo.webview.core;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Writes the web view's cookies to storage.
 */
public class CommonCookieSyncManager {
    private static CommonCookieSyncManager sInstance;

    /**
     * The context is neither used nor kept. The first call of either factory creates the instance,
     * and synchronized stops two threads from creating two.
     */
    public static synchronized CommonCookieSyncManager createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CommonCookieSyncManager();
        }
        return sInstance;
    }

    public static synchronized CommonCookieSyncManager getInstance() {
        // Passing null is harmless here, since createInstance never reads its context.
        return createInstance(null);
    }

    public void sync() {
        CookieManager.getInstance().flush();
    }
}
