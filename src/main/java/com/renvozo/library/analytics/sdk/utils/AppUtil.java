package com.renvozo.library.analytics.sdk.utils;

import android.content.Context;

import app.util2.SignatureChecker;

/** The app facts the analytics SDK reports. */
public final class AppUtil {
    private AppUtil() {
    }

    /** The MD5 digest of the app's signing certificate, null when it can't be read. */
    public static String getSignatureMd5(Context context) {
        return SignatureChecker.getSignatureHash(context);
    }
}
