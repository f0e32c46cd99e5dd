/*
 * Throws NullPointerException with the given message for null, and for strings also for the empty
 * string. Any other non-null object is returned unchanged.
 */
package utils;

import android.text.TextUtils;

/**
 * 对象判空异常检测
 */
public class Preconditions {
    public static <T> T requireNonEmpty(T object, String message) {
        boolean isEmpty = object == null;
        if (object instanceof String) {
            isEmpty = TextUtils.isEmpty((CharSequence) object);
        }
        if (isEmpty) {
            throw new NullPointerException(message);
        }
        return object;
    }
}
