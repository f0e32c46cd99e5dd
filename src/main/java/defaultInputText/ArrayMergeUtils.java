package defaultInputText;

import java.util.Arrays;

/** Joins arrays. */
public final class ArrayMergeUtils {

    private ArrayMergeUtils() {
    }

    /** A new array holding first's elements, then second's. */
    public static <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
