/*
 * Pairs a Bundle key with a mutable value and the value given at creation. The static writer picks
 * the Bundle put method by the value's runtime type, and each typed reader overwrites value only
 * when the key is present, so a read must use the type the value was written with.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A named value with its initial value, which reset() restores; the value is saved to and read
 * from a Bundle under its key.
 */
public class KeyValue<T> {

    public final String key;
    public T value;
    private final T initialValue;

    private KeyValue(String key, T value) {
        this.key = key;
        this.value = value;
        // Captured once; later writes to value do not change what reset() restores.
        this.initialValue = value;
    }

    public static <T> KeyValue<T> of(String key, T value) {
        return new KeyValue<>(key, value);
    }

    public void reset() {
        value = initialValue;
    }

    /** Writes a boolean, int, float, String, Parcelable or Serializable value; others and null are left out. */
    public static void writeToBundle(KeyValue<?> keyValue, Bundle bundle) {
        Object v = keyValue.value;
        if (v instanceof Boolean) {
            bundle.putBoolean(keyValue.key, (Boolean) v);
        } else if (v instanceof Integer) {
            bundle.putInt(keyValue.key, (Integer) v);
        } else if (v instanceof Float) {
            bundle.putFloat(keyValue.key, (Float) v);
        } else if (v instanceof String) {
            bundle.putString(keyValue.key, (String) v);
        } else if (v instanceof Parcelable) {
            bundle.putParcelable(keyValue.key, (Parcelable) v);
        } else if (v instanceof Serializable) {
            bundle.putSerializable(keyValue.key, (Serializable) v);
        }
    }

    public static void readBoolean(KeyValue<Boolean> keyValue, Bundle bundle) {
        // Without the key, the current value stays, where getBoolean alone would give false. If
        // the key holds another type, Bundle returns its default, here false.
        if (bundle.containsKey(keyValue.key)) {
            keyValue.value = bundle.getBoolean(keyValue.key);
        }
    }

    public static void readInt(KeyValue<Integer> keyValue, Bundle bundle) {
        if (bundle.containsKey(keyValue.key)) {
            keyValue.value = bundle.getInt(keyValue.key);
        }
    }

    public static void readFloat(KeyValue<Float> keyValue, Bundle bundle) {
        if (bundle.containsKey(keyValue.key)) {
            keyValue.value = bundle.getFloat(keyValue.key);
        }
    }

    public static void readString(KeyValue<String> keyValue, Bundle bundle) {
        if (bundle.containsKey(keyValue.key)) {
            keyValue.value = bundle.getString(keyValue.key);
        }
    }

    public static <P extends Parcelable> void readParcelable(KeyValue<P> keyValue, Bundle bundle) {
        if (bundle.containsKey(keyValue.key)) {
            keyValue.value = bundle.getParcelable(keyValue.key);
        }
    }

    @SuppressWarnings("unchecked")
    public static <S> void readSerializable(KeyValue<S> keyValue, Bundle bundle) {
        if (bundle.containsKey(keyValue.key)) {
            // The cast is unchecked: a stored object of another type fails only where value is
            // used.
            keyValue.value = (S) bundle.getSerializable(keyValue.key);
        }
    }
}
