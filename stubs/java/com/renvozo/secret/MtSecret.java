package com.renvozo.secret;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the outside crypto library's DES call (its native library, mtcrypt, is not served).
 * DesEnCrypt encrypts the text with DES (ECB, PKCS5 padding) and returns it Base64-encoded. The
 * native library's own key isn't had: a null key means this stand-in's own key.
 */
public class MtSecret {
    private static final String OWN_KEY = "stand-in";

    public static String DesEnCrypt(String text, String key) {
        if (text == null) {
            return null;
        }
        byte[] keyBytes = Arrays.copyOf((key == null ? OWN_KEY : key).getBytes(StandardCharsets.UTF_8), 8);
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
