/*
 * Reads an input stream to its end into a byte array, one byte at a time; an empty stream yields
 * an empty array and read errors are rethrown unchecked.
 */
package app.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StreamUtils {

    public static byte[] readAllBytes(InputStream inputStream) {
        byte[] b = null;
        try {
            List<Byte> bytes = new ArrayList<>();
            for (int n = inputStream.read(); n >= 0; n = inputStream.read()) {
                // read returns 0..255, so the cast wraps the upper half, e.g. 200 is stored as
                // -56.
                bytes.add((byte) n);
            }
            b = new byte[bytes.size()];
            for (int i = 0; i < b.length; i++) {
                b[i] = bytes.get(i);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return b;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
