/*
 * Converts between strings or bytes and Base64 using Android's URL-safe alphabet without line
 * breaks; decoding expects the same flags.
 */
package util2;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Util {

    public static byte[] decodeBase64(String base64) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/'.
        return Base64.decode(base64, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String encodeBase64(String str) {
        try {
            // Encodes the string's UTF-8 bytes; null is returned only if UTF-8 is reported
            // unsupported.
            return encodeBase64Bytes(str.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String encodeBase64Bytes(byte[] bytes) {

        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
