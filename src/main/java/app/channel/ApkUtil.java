package app.channel;

import com.meituan.android.walle.SignatureNotFoundException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the APK signing block (the block between the zip entries and the central directory,
 * ending in the magic "APK Sig Block 42") and the id-value pairs stored in it.
 */
final class ApkUtil {
    private static final int EOCD_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    /** True when the end-of-central-directory record carries a comment. */
    static boolean hasZipComment(FileChannel channel) throws IOException {
        long size = channel.size();
        if (size < EOCD_SIZE) {
            throw new IOException("not a zip file");
        }
        ByteBuffer comment = readAt(channel, size - 2, 2);
        if (readInt(channel, size - EOCD_SIZE) == EOCD_SIGNATURE && comment.getShort(0) == 0) {
            return false;
        }
        return true;
    }

    /** The signing block (without its two size fields) and its offset in the file. */
    static ObjectPair findApkSigningBlock(FileChannel channel) throws IOException, SignatureNotFoundException {
        long eocd = channel.size() - EOCD_SIZE;
        if (readInt(channel, eocd) != EOCD_SIGNATURE) {
            throw new SignatureNotFoundException("no end of central directory record");
        }
        long centralDirectory = readInt(channel, eocd + 16) & 0xFFFFFFFFL;
        if (centralDirectory < 32) {
            throw new SignatureNotFoundException("no room for a signing block");
        }
        ByteBuffer footer = readAt(channel, centralDirectory - 24, 24);
        if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
            throw new SignatureNotFoundException("no signing block magic");
        }
        long blockSize = footer.getLong(0);
        long blockStart = centralDirectory - blockSize - 8;
        if (blockSize < 24 || blockStart < 0 || blockSize > Integer.MAX_VALUE) {
            throw new SignatureNotFoundException("bad signing block size " + blockSize);
        }
        ByteBuffer block = readAt(channel, blockStart, (int) (blockSize + 8));
        if (block.getLong(0) != blockSize) {
            throw new SignatureNotFoundException("signing block sizes differ");
        }
        // The pairs lie between the leading size and the trailing size + magic.
        block.position(8);
        block.limit((int) (blockSize + 8 - 24));
        return ObjectPair.of(block.slice().order(ByteOrder.LITTLE_ENDIAN), blockStart);
    }

    /** Each pair: an 8-byte length, a 4-byte id, then length - 4 bytes of value. */
    static Map<Integer, ByteBuffer> findIdValues(ByteBuffer pairs) throws SignatureNotFoundException {
        Map<Integer, ByteBuffer> values = new LinkedHashMap<>();
        ByteBuffer buffer = pairs.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 8) {
            long length = buffer.getLong();
            if (length < 4 || length > buffer.remaining()) {
                throw new SignatureNotFoundException("bad pair length " + length);
            }
            int id = buffer.getInt();
            int end = buffer.position() + (int) length - 4;
            ByteBuffer value = buffer.duplicate();
            value.limit(end);
            values.put(id, value.slice());
            buffer.position(end);
        }
        return values;
    }

    private static int readInt(FileChannel channel, long position) throws IOException {
        return readAt(channel, position, 4).getInt(0);
    }

    private static ByteBuffer readAt(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("unexpected end of file");
            }
        }
        buffer.flip();
        return buffer;
    }
}
