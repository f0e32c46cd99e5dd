/*
 * Copies simple-valued fields from one object to another by reflection, when one object's class is
 * a supertype of the other's. It also requires both objects to be instances of classToReflect when
 * that class is given. Only fields declared directly on the chosen class are visited, not
 * inherited ones. Any exception is logged rather than thrown, so fields copied before a failure
 * stay copied.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import androidx.annotation.NonNull;

import com.renvozo.pug.core.PugLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldCopier {
    private static final String TAG = "s";

    public static void copyFields(@NonNull Object src,
                                  @NonNull Object dest,
                                  Class<?> classToReflect) {
        // Both directions are tested so that a copy works from subclass to superclass and from
        // superclass to subclass.
        final boolean sIsDType = src.getClass().isInstance(dest);
        final boolean dIsSType = dest.getClass().isInstance(src);
        if (classToReflect != null && !(classToReflect.isInstance(src)
                && classToReflect.isInstance(dest))) {
            return;
        }
        if (!sIsDType && !dIsSType) {
            return;
        }
        try {
            final Field[] fields;
            if (classToReflect == null) {
                Class<?> clazz;
                // The class chosen is always the more general of the two, so each of its declared
                // fields exists on both objects.
                if (sIsDType) {
                    clazz = src.getClass();
                } else {
                    clazz = dest.getClass();
                }
                fields = clazz.getDeclaredFields();
            } else {
                fields = classToReflect.getDeclaredFields();
            }
            for (Field field : fields) {
                field.setAccessible(true);
                final Object value = field.get(src);
                // A null source value is skipped, so it never clears a value already in dest.
                if (value == null) {
                    continue;
                }
                if (Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                // only primitives, strings, boxed numbers and booleans are copied
                if (field.getType().isPrimitive()
                        || field.getType().equals(String.class)
                        || Number.class.equals(field.getType().getSuperclass())
                        || field.getType().equals(Boolean.class)) {
                    field.set(dest, field.get(src));
                }
            }
        } catch (Exception e) {
            PugLog.recordThrowable(TAG, e);
        }
    }
}
