package format;

import java.util.Arrays;
import java.util.Locale;

/**
 * Text of values for logs and the debug screen.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** "[1, 2]", or "null". */
    public static String formatIntArray(int[] values) {
        return Arrays.toString(values);
    }

    /** Bytes as "12.3 MB". */
    public static String formatMemory(long bytes) {
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }
}
