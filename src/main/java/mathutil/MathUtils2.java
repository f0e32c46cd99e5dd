package mathutil;

/**
 * Rounding of pixel values.
 */
public class MathUtils2 {

    /** The nearest int, halves rounded up. */
    public static int round(float value) {
        return Math.round(value);
    }

    /** The nearest int, halves rounded up. */
    public static int roundToInt(float value) {
        return Math.round(value);
    }
}
