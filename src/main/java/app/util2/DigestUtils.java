package app.util2;

import app.auth.util.Md5Util;

/**
 * The MD5 digest of bytes as 32 lower-case hex digits (the form of a signature's digest).
 */
final class DigestUtils {

    private DigestUtils() {
    }

    static String digest(byte[] data) {
        return Md5Util.hexDigest(data);
    }
}
