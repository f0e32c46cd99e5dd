/*
 * Stores byte arrays as files in one directory, each named by the hex SHA-1 of its key. The
 * constructor creates the directory, or throws IOException through SneakyThrows if creation fails
 * or the path is not a directory. put overwrites a key's file, and delete removes it. get reads
 * the whole file back, but a file last modified more than two days ago is deleted and null is
 * returned. I/O errors are logged or printed, not thrown.
 */
package app.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;

import logging.Logger2;
import lombok.SneakyThrows;

public class FileCache implements Cache {

    @SneakyThrows
    public FileCache(String cacheDirectory) {
        directory = cacheDirectory;
        // mkdir if possibility
        File dir = new File(directory);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("mkdir failed");
            }
        } else {
            if (!dir.isDirectory()) {
                throw new IOException("does not mkdir");
            }
        }
    }

    public String directory;

    /**
     * Hashes the key's bytes in the platform default charset and writes each digest byte as two
     * lowercase hex digits. Returns null if the digest cannot be produced.
     */
    private static String sha1(String decript) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(decript.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数
            for (int i = 0; i < messageDigest.length; i++) {
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                // Pads single-digit values: byte 0x0A gives "a", which becomes "0a", so the name
                // stays 40 characters.
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isExpired(File file) {
        // 2 days
        long lastModify = file.lastModified();
        // 2*24*60*60*1000 = 172,800,000 ms. A missing file reports lastModified 0, so it counts as
        // expired and get returns null for it.
        long diff = lastModify + 2 * 24 * 60 * 60 * 1000;
        long now = new Date().getTime();
        return diff < now;
    }

    @Override
    public void put(String digestKey, byte[] data) {
        File file = new File(directory, FileCache.sha1(digestKey));
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(data);
        } catch (IOException e) {
            Logger2.error(e);
        }
        // The stream is closed only if it was opened, and this runs even after a failed write.
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (IOException e) {
                Logger2.error(e);
            }
        }
    }

    @Override
    public void delete(String digestKey) {
        File file = new File(directory, FileCache.sha1(digestKey));
        file.delete();
    }

    @Override
    public byte[] get(String digestKey) {
        File file = new File(directory, FileCache.sha1(digestKey));
        FileInputStream stream = null;
        try {
            if (isExpired(file)) {
                file.delete();
                return null;
            }
            byte[] data = new byte[((int) (file.length()))];
            stream = null;
            int readSize = 0;
            stream = new FileInputStream(file);
            readSize = stream.read(data);

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // An empty file gives a zero-length buffer and read returns 0, so get returns null
            // rather than an empty array.
            return readSize == 0 ? null : data;
        } catch (IOException exception) {
            exception.printStackTrace();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioE) {
                    ioE.printStackTrace();
                }
            }
        }

        return null;
    }
}
