package util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class FileStreamUtil {

    /** Closes the stream, if any, ignoring a failure to close. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
