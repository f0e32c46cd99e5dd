package abutil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES (ECB, PKCS#5 padding) of the AB-testing packets, with the key the SDK was given. */
public class AesCipher {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    /** The decrypted packet, read as UTF-8 text (the JSON the server sent). */
    public static String decrypt(byte[] data, byte[] key) throws Exception {
        return new String(run(Cipher.DECRYPT_MODE, data, key), "UTF-8");
    }

    private static byte[] run(int mode, byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
