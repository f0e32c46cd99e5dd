package math;

import com.renvozo.library.uxkit.util.codingUtil.IntRange2;

/**
 * Number helpers behind MathUtils2: minimum, maximum, clamping and rounding.
 */
public class MathBase {
    public static float minFloat(float first, float second) {
        return Math.min(first, second);
    }

    public static int minInt(int first, int second) {
        return Math.min(first, second);
    }

    public static long minLong(long first, long second) {
        return Math.min(first, second);
    }

    public static float maxFloat(float first, float second) {
        return Math.max(first, second);
    }

    public static int maxInt(int first, int second) {
        return Math.max(first, second);
    }

    public static long maxLong(long first, long second) {
        return Math.max(first, second);
    }

    /** value kept within min..max. */
    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The value, or limit where the value is greater. */
    public static float coerceAtMost(float value, float limit) {
        return Math.min(value, limit);
    }

    /** The nearest int, halves rounded up. */
    public static int roundToInt(float value) {
        return Math.round(value);
    }

    /** The nearest long, halves rounded up. */
    public static long roundToLong(float value) {
        return Math.round((double) value);
    }

    public static IntRange2 createSize(int width, int height) {
        return new IntRange2(width, height);
    }

    public static MathRange createRange(int min, int max) {
        return new MathRange(min, max);
    }
}
