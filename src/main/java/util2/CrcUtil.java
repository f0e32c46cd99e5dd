/*
 * Computes CRC-32 checksums with java.util.zip.CRC32 over a byte array, a slice of one, or a whole
 * file. The file variant reads in 64 KiB blocks, so memory use does not grow with file size.
 */
package util2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public final class CrcUtil {

    public static long crc32(byte[] data) {
        // A null array throws NullPointerException when its length is read.
        return crc32(data, 0, data.length);
    }

    public static long crc32(byte[] data, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, off, len);
        // The checksum is an unsigned 32-bit value held in a long, in the range 0 to
        // 4,294,967,295.
        return crc.getValue();
    }

    public static long fileCrc32(File file) throws IOException {

        int BUFFER_SIZE = 64 * 1024;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byte[] block = new byte[BUFFER_SIZE];
            int length = -1;
            CRC32 crc = new CRC32();
            try {
                while ((length = fileInputStream.read(block)) != -1) {
                    // Only the bytes actually read are fed, because the final block is usually
                    // short.
                    crc.update(block, 0, length);
                }
            } finally {
                // The inner finally closes the stream even when a read fails.
                fileInputStream.close();
            }

            return crc.getValue();
        } catch (Throwable e) {
            // Any failure, IOException included, is rethrown unchanged rather than wrapped.
            throw sneakyThrow(e);
        }
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
