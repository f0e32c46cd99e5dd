package fa;

import java.util.Arrays;

/** Parsing and comparing helpers of the ad data beans. */
public final class ParseUtils {
    private ParseUtils() {
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(int a, int b) {
        return a == b;
    }

    /** "true" (any case) or "1" is true; anything else, null included, is false. */
    public static boolean parseBoolean(String value) {
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    /** The number, or 0 when the text is null or no number. */
    public static long parseLong(String value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Hash of the fields, in order. */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
