package com.renvozo.schemetransfer.util;

import android.net.Uri;

/**
 * Link helpers of the scheme transfer.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /** An "mtec.<app>" link as the plain "mtec" link that the processors read; others unchanged. */
    public static Uri transformMTECScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null && scheme.startsWith("mtec.")) {
            return uri.buildUpon().scheme("mtec").build();
        }
        return uri;
    }
}
