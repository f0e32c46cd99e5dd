/*
 * Returns its argument unchanged, or throws NullPointerException with String.valueOf(message) as
 * the message, so a null message becomes "null".
 */
package com.renvozo.library.uxkit.util.codingUtil;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class NullChecks {
    @NonNull
    public static <T> T requireNonNull(T obj, Object message) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(message));
        } else {
            return obj;
        }
    }
}
