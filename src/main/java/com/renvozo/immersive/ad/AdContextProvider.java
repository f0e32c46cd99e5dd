package com.renvozo.immersive.ad;

import android.app.Application;

import com.renvozo.immersive.ad.callback.SchemeCallback;

/** The immersive ad SDK's application, version type and scheme callback, set by its init. */
public final class AdContextProvider {
    private static Application application;
    private static int versionType;
    private static SchemeCallback schemeCallback;

    private AdContextProvider() {
    }

    public static void init(Application app, int type) {
        application = app;
        versionType = type;
    }

    public static Application getContext() {
        return application;
    }

    public static void setSchemeCallback(SchemeCallback callback) {
        schemeCallback = callback;
    }
}
