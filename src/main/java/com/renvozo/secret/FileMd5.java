package com.renvozo.secret;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file or a stream, as lower-case hex.
 */
public class FileMd5 {

    /** Null when the file can't be read. */
    public static String getFileMD5(File file) {
        try {
            return getInputStreamMD5(new FileInputStream(file), true);
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the stream to its end; closes it only when close is true. */
    public static String getInputStreamMD5(InputStream in, boolean close) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            if (close) {
                in.close();
            }
        }
    }
}
