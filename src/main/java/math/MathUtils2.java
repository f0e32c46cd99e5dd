/*
 * A final static facade over MathBase. Each method passes its arguments unchanged to the MathBase
 * method of the same name and returns its result, so every rule, such as rounding, clamping or how
 * ranges are built, lives in MathBase.
 */
package math;

import com.renvozo.library.uxkit.util.codingUtil.IntRange2;

public final class MathUtils2 extends MathBase {
    public static float minFloat(final float first,final float second) {
        // The MathBase qualifier is needed here: these static methods hide the inherited ones with
        // the same signature, so an unqualified call would resolve to this method and recurse
        // without end.
        return MathBase.minFloat(first, second);
    }
    public static int minInt(final int first,final int second) {
        return MathBase.minInt(first, second);
    }
    public static long minLong(final long first,final long second) {
        return MathBase.minLong(first, second);
    }
    public static float maxFloat(final float first,final float second) {
        return MathBase.maxFloat(first, second);
    }
    public static int maxInt(final int first,final int second) {
        return MathBase.maxInt(first, second);
    }
    public static long maxLong(final long first,final long second) {
        return MathBase.maxLong(first, second);
    }
    public static int clampInt(final int value,final int min,final int max) {
        // The argument order (value, min, max) is passed through as given.
        return MathBase.clampInt(value, min, max);
    }
    public static IntRange2 createSize(final int width,final int height) {
        return MathBase.createSize(width, height);
    }
    public static MathRange createRange(final int min,final int max) {
        return MathBase.createRange(min, max);
    }
    public static float coerceAtMost(final float value,final float limit) {
        return MathBase.coerceAtMost(value, limit);
    }
    public static int roundToInt(final float value) {
        return MathBase.roundToInt(value);
    }
    public static long roundToLong(final float value) {
        return MathBase.roundToLong(value);
    }
    
    
}
