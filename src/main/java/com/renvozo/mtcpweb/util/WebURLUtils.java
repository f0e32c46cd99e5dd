package com.renvozo.mtcpweb.util;

import android.net.Uri;

/** URL helpers of the web component. */
public class WebURLUtils {

    /**
     * Escapes each '%' that does not start a "%XY" hex escape as "%25", so that URLDecoder can
     * decode the text: "50%off%20now" gives "50%25off%20now".
     */
    public static String convertPercent(String url) {
        if (url == null || url.indexOf('%') < 0) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url.length() + 8);
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            builder.append(c);
            if (c == '%' && !(i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2)))) {
                builder.append("25");
            }
        }
        return builder.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** True for the "mtec" schemes (mtec, mtec.<app>) that MTSchemeTransfer handles. */
    public static boolean isMTECScheme(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        return scheme != null && scheme.startsWith("mtec");
    }
}
