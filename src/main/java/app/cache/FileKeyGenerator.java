/*
 * Builds cache keys from a file's content. The file is streamed through MD5 in 1024-byte chunks
 * and the digest is hex-encoded. The key joins the prefix with the first ten hex characters. The
 * uid only appears in the debug log.
 */
package app.cache;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import logging.Logger2;

public class FileKeyGenerator implements KeyGenerator {

    /**
     * prefix
     */
    private final String prefix;


    public FileKeyGenerator(String pre) {
        prefix = pre;
    }

    /**
     * Returns null for a null or empty array. Otherwise it gives two lowercase hex digits per
     * byte, so {0x0F, 0xA0} gives "0fa0".
     */
    public static String toHex(byte[] bArray) {
        StringBuilder sb = new StringBuilder("");
        if ((bArray == null) || (bArray.length <= 0)) {
            return null;
        }

        for (int i = 0; i < bArray.length; i++) {
            int v = bArray[i] & 255;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    public static String md5(File file) {
        // Directories and missing paths yield null, as does any read or digest failure.
        if (!file.isFile()) {
            return null;
        }
        byte[] data = new byte[1024];
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            try (FileInputStream inStream = new FileInputStream(file)) {
                int len;
                while ((len = inStream.read(data, 0, 1024)) != -1) {
                    messagedigest.update(data, 0, len);
                }
            }
            return toHex(messagedigest.digest());
        } catch (Exception e) {
            Logger2.error(e);
        }
        return null;
    }

    @Override
    public String generateKey(String uid, File file) {
        String fileHashKey = FileKeyGenerator.md5(file);
        // A 32-character MD5 is cut to 10. When md5 returned null, the key ends in the text
        // "null", so prefix "img" gives "img_null".
        if (!TextUtils.isEmpty(fileHashKey)) {
            fileHashKey = fileHashKey.substring(0, 10);
        }
        String key = String.format("%s_%s", prefix, fileHashKey);
        Logger2.debug("gen key[%s], file[%s], hashkey[%s]", uid, file.getAbsolutePath(), key);
        return key;
    }
}
