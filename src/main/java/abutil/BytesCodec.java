package abutil;

/** Byte helpers of the AB-testing packets: hex text, joined arrays and integers of 2 or 4 bytes. */
public class BytesCodec {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** "0a1b" gives {0x0a, 0x1b}; an odd length or a non-hex digit throws. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("hex of odd length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex digit in " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static String toHexString(byte[] bytes, boolean lowerCase) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return lowerCase ? builder.toString() : builder.toString().toUpperCase();
    }

    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, at, part.length);
            at += part.length;
        }
        return result;
    }

    /** Four bytes of the value, most significant first when bigEndian. */
    public static byte[] intToBytes(int value, boolean bigEndian) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[bigEndian ? 3 - i : i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    /** The unsigned value of the bytes (up to four), most significant first when bigEndian. */
    public static int bytesToInt(byte[] bytes, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[bigEndian ? i : bytes.length - 1 - i];
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
