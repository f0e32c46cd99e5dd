/*
 * Turns a string into a compact, repeatable name by hashing its bytes (platform default charset)
 * with MD5 and printing the hash in base 36.
 */
package com.renvozo.mtcpweb.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5FileNameGenerator {

    private static final String HASH_ALGORITHM = "MD5";

    private static final int RADIX = 36;

    private byte[] getMD5(byte[] data) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            digest.update(data);
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            WebLogger.e(e.getMessage());
        }
        return hash;
    }

    public String generate(String str) {
        byte[] md5 = getMD5(str.getBytes());
        // The 16 digest bytes are read as a signed two's-complement number, so abs() keeps the
        // result free of a minus sign; base 36 then uses only the digits 0-9 and letters a-z.
        BigInteger bi = new BigInteger(md5).abs();
        return bi.toString(RADIX);
    }

}
