package account.config;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the account tokens before they are stored in preferences, and decrypts them on read:
 * AES-128/CBC with a key and IV derived from a fixed seed, Base64 without line breaks. The same
 * token always gives the same text. A text that does not decrypt comes back unchanged.
 */
public class TokenCipher {

    private static final String SEED = "account.token.store";

    public static String transform(String source, boolean encrypt) {
        if (source == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes(StandardCharsets.UTF_8));
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            System.arraycopy(digest, 0, key, 0, 16);
            System.arraycopy(digest, 16, iv, 0, 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            if (encrypt) {
                byte[] out = cipher.doFinal(source.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(out, Base64.NO_WRAP);
            }
            byte[] out = cipher.doFinal(Base64.decode(source, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return source;
        }
    }
}
