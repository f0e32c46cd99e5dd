/*
 * Keeps byte arrays as files in one directory, each named by the SHA-1 hex of its key, and treats
 * a file whose modification time is more than 48 hours old as gone. put overwrites a file, remove
 * deletes one, and get deletes an expired file before it returns null. I/O errors in put and get
 * are printed and swallowed rather than thrown.
 */
package cache.disk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;

import storage.Recorder;

public final class DiskCache implements Recorder {

    /**
     * 1000 * 60 * 60 * 48 = 172,800,000 ms, which is 48 hours and fits in an int.
     */
    private static final long DEFAULT_EXPIRED_TIME = 1000 * 60 * 60 * 48;

    /**
     * Public and mutable; reassigning it sends later calls to another directory without creating
     * it.
     */
    public String directory;

    public DiskCache(String directory) throws IOException {
        // Fails the constructor with an IOException when the directory can't be created or the path is an
        // existing non-directory.
        try {
            this.directory = directory;

            File dir = new File(directory);
            if (!dir.exists()) {
                boolean successed = dir.mkdirs();
                if (!successed) {
                    throw new IOException("mkdir failed");
                }
            } else if (!dir.isDirectory()) {
                throw new IOException("does not mkdir");
            }
        } catch (Throwable t) {
            // Rethrows the original exception unchanged, so callers see the IOException itself.
            throw sneakyThrow(t);
        }
    }

    /**
     * SHA-1 gives 20 bytes, so the name is 40 lowercase hex digits. Adding 0x100 before
     * substring(1) keeps leading zeros: byte 0x0A becomes "10a", which is cut to "0a".
     */
    private static String hashKey(String key) {
        try {
            byte[] data = MessageDigest.getInstance("SHA-1").digest(key.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                sb.append(Integer.toString((data[i] & 0xFF) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isExpired(File file) {
        // A missing file reports lastModified 0, so it counts as expired and get returns null for
        // it.
        return file.lastModified() + DEFAULT_EXPIRED_TIME < new Date().getTime();
    }

    @Override
    public void put(String key, byte[] value) {
        File file = new File(directory, hashKey(key));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is closed even when the write failed; if opening failed, fos is null and
        // nothing is closed.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void remove(String key) {
        File file = new File(directory, hashKey(key));
        file.delete();
    }

    @Override
    public byte[] get(String key) {
        File file = new File(directory, hashKey(key));

        FileInputStream fis = null;
        byte[] result = null;
        int read = 0;

        try {
            if (isExpired(file)) {
                file.delete();
                return null;
            }

            result = new byte[(int)file.length()];
            fis = new FileInputStream(file);
            read = fis.read(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An empty file reads 0 bytes, so it returns null, the same as a miss.
        return read == 0 ? null : result;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
