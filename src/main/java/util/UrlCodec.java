package util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Url-encodes text as UTF-8 (form encoding), for use in cache keys and query values.
 */
public final class UrlCodec {
    private UrlCodec() {
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
