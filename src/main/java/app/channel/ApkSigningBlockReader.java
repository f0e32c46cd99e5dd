/*
 * Reads one ID-value entry from an APK's signing block. getValueById calls readIdValuePairs, which
 * rejects archives that carry a ZIP comment, locates the signing block through ApkUtil and parses
 * its ID-value pairs. The requested buffer is then copied into a new array. I/O or
 * missing-signature failures and an absent ID all yield null, while a ZIP comment throws
 * IllegalArgumentException.
 */
package app.channel;

import com.meituan.android.walle.SignatureNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

public final class ApkSigningBlockReader {
    /**
     * Null means either that the block could not be read or that the id is absent, and callers
     * cannot tell which.
     */
    public static byte[] getValueById(File apkFile, int id) {
        Map<Integer, ByteBuffer> idValues = readIdValuePairs(apkFile);
        if (idValues == null) {
            return null;
        }
        ByteBuffer valueBuf = idValues.get(id);
        if (valueBuf == null) {
            return null;
        }
        return toByteArray(valueBuf);
    }

    private static Map<Integer, ByteBuffer> readIdValuePairs(File apkFile) {
        RandomAccessFile apk = null;
        try {
            apk = new RandomAccessFile(apkFile, "r");
            FileChannel fc = apk.getChannel();
            boolean hasComment = ApkUtil.hasZipComment(fc);
            if (hasComment) {
                // Unlike the other failures, this is not caught below, so it reaches the caller
                // instead of becoming null.
                throw new IllegalArgumentException("zip data already has an archive comment");
            }
            ObjectPair result = ApkUtil.findApkSigningBlock(fc);
            // Only the pair's first element, the signing block buffer, is used.
            ByteBuffer buf = (ByteBuffer) result.getFirst();
            return ApkUtil.findIdValues(buf);
        } catch (IOException exp) {
            return null;
        } catch (SignatureNotFoundException exp) {
            return null;
        } finally {
            // closing the file also closes its channel
            if (apk != null) {
                try {
                    apk.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns the remaining bytes in the provided buffer and copies the output to a byte array.
     */
    private static byte[] toByteArray(ByteBuffer value) {
        byte[] result = value.array();
        int offset = value.arrayOffset();
        // Copies from position to limit in backing-array coordinates; for example, arrayOffset 4,
        // position 8 and limit 20 copy array indexes 12 to 23, twelve bytes. The buffer must be
        // array-backed and writable, since array() throws for direct or read-only buffers.
        return Arrays.copyOfRange(result, value.position() + offset, value.limit() + offset);
    }
}
