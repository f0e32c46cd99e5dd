package com.renvozo.library.uxkit.util.codingUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger2;

/**
 * Computes a digest of an object's content in one dimension (e.g. "content"), so that a change of
 * the content shows as a change of the digest. The fields of the class and its superclasses that
 * are marked with {@link FieldDimensions} of the dimension count; a field value whose class is
 * {@link EssenceEvaluable} in the dimension counts by its own digest, arrays and collections by
 * their elements, other values by hashCode(). A class that lists the dimension in
 * customizedDigestDimensions gives its digest through its {@link MethodDimension} method.
 */
public final class EssenceDigest {

    private static final String TAG = "EssenceDigest";

    /** The digest of null. */
    public static final int NULL_DIGEST = 0;

    private static final Map<String, EssenceDigest> INSTANCES = new HashMap<>();

    private final String dimension;
    private final List<Field> fields = new ArrayList<>();
    private Method method;

    private EssenceDigest(Class<?> clazz, String dimension) {
        this.dimension = dimension;
        EssenceEvaluable evaluable = clazz.getAnnotation(EssenceEvaluable.class);
        if (evaluable != null && Arrays.asList(evaluable.customizedDigestDimensions()).contains(dimension)) {
            for (Class<?> c = clazz; c != null && method == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    MethodDimension md = m.getAnnotation(MethodDimension.class);
                    if (md != null && dimension.equals(md.dimension()) && m.getParameterTypes().length == 0) {
                        m.setAccessible(true);
                        method = m;
                        break;
                    }
                }
            }
        }
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                FieldDimensions fd = f.getAnnotation(FieldDimensions.class);
                if (fd != null && Arrays.asList(fd.dimensions()).contains(dimension)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
    }

    public static synchronized EssenceDigest getInstance(Class<?> clazz, String dimension) {
        String key = clazz.getName() + '#' + dimension;
        EssenceDigest digest = INSTANCES.get(key);
        if (digest == null) {
            digest = new EssenceDigest(clazz, dimension);
            INSTANCES.put(key, digest);
        }
        return digest;
    }

    /** The digest of obj; verbose logs the digest of each field. */
    public int computeDigest(Object obj, boolean verbose) {
        if (obj == null) {
            return NULL_DIGEST;
        }
        try {
            if (method != null) {
                return ((Number) method.invoke(obj)).intValue();
            }
            int digest = 17;
            for (Field f : fields) {
                int fieldDigest = digestOf(f.get(obj), verbose);
                if (verbose) {
                    Logger2.debug(TAG, f.getDeclaringClass().getSimpleName() + "." + f.getName() + " = " + fieldDigest);
                }
                digest = 31 * digest + fieldDigest;
            }
            return digest;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private int digestOf(Object value, boolean verbose) {
        if (value == null) {
            return NULL_DIGEST;
        }
        if (value.getClass().isArray()) {
            int digest = 1;
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                digest = 31 * digest + digestOf(Array.get(value, i), verbose);
            }
            return digest;
        }
        if (value instanceof Iterable) {
            int digest = 1;
            for (Object item : (Iterable<?>) value) {
                digest = 31 * digest + digestOf(item, verbose);
            }
            return digest;
        }
        EssenceEvaluable evaluable = value.getClass().getAnnotation(EssenceEvaluable.class);
        if (evaluable != null && Arrays.asList(evaluable.dimensions()).contains(dimension)) {
            return getInstance(value.getClass(), dimension).computeDigest(value, verbose);
        }
        return value.hashCode();
    }
}
