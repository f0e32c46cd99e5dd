package com.renvozo.business.ads.core.utils;

import android.net.Uri;
import android.text.TextUtils;

/** Checks of the URLs that the ad SDK requests. */
public final class UrlSchemeUtils {

    private UrlSchemeUtils() {
    }

    /** An http(s) URL with a host. */
    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && !TextUtils.isEmpty(uri.getHost());
    }
}
