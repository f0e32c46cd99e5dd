package common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The "data" field of the ad API's filter answer (EncryptResponseCallback): Base64 of the UTF-8
 * JSON text, the form that the server replacement writes.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    public static String decrypt(String encrypted) {
        return new String(Base64.decode(encrypted, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
