/*
 * Answers emptiness questions without null checks at the call site, treating null as empty, and
 * renders collections as text for logs.
 */
package utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Null-safe checks of collections, maps and arrays, and their text for logs.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * All three array checks end in isEmptyArray, so they agree: null or zero length counts as
     * empty.
     */
    public static boolean isEmpty(Object[] array) {
        return isEmptyArray(array);
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isArrayEmpty(Object[] array) {
        return isEmptyArray(array);
    }

    /** "[a, b]", or "null". */
    public static String toString(Collection<?> collection) {
        // Copying to an array lets Arrays.toString give the bracketed form for any collection; an
        // empty one gives "[]".
        return collection == null ? "null" : Arrays.toString(collection.toArray());
    }

    public static String toLogString(Collection<?> collection) {
        return toString(collection);
    }
}
