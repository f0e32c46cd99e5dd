package com.renvozo.immersive.ad.util;

import android.net.Uri;

/** Links of the app's own scheme ("mtec", or "mtec.<app>"), which MTSchemeTransfer handles. */
public final class SchemeUtils {
    public static boolean isMeituScheme(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        return scheme != null && (scheme.equals("mtec") || scheme.startsWith("mtec."));
    }
}
