package com.renvozo.core.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed property-list node: a dictionary (keys in file order) or an array (keys null). Entries
 * are read by key or by position; values are strings, numbers, booleans or nested MteDicts.
 */
public class MteDict {
    private final List<String> keys = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /** Adds an entry; key is null for an array element. A key that is there already is replaced. */
    public void setObjectForKey(String key, Object value) {
        int index = key == null ? -1 : keys.indexOf(key);
        if (index >= 0) {
            values.set(index, value);
        } else {
            keys.add(key);
            values.add(value);
        }
    }

    public int size() {
        return values.size();
    }

    public Object objectForKey(String key) {
        int index = keys.indexOf(key);
        return index < 0 ? null : values.get(index);
    }

    /** The key of the entry at index; null for an array element. */
    public String keyAt(int index) {
        return index >= 0 && index < keys.size() ? keys.get(index) : null;
    }

    public Object objectForIndex(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public MteDict dictForKey(String key) {
        Object value = objectForKey(key);
        return value instanceof MteDict ? (MteDict) value : null;
    }

    public String stringValueForKey(String key) {
        Object value = objectForKey(key);
        return value == null || value instanceof MteDict ? null : String.valueOf(value);
    }

    /** The number under key (a numeric string counts); 0 when missing or not a number. */
    public float floatValueForKey(String key) {
        Object value = objectForKey(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            return value == null ? 0 : Float.parseFloat(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int intValueForKey(String key) {
        return (int) floatValueForKey(key);
    }

    /** true for a true boolean, a non-zero number, or the strings "true"/"yes". */
    public boolean booleanValueForKey(String key) {
        Object value = objectForKey(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
                return true;
            }
        }
        return floatValueForKey(key) != 0;
    }
}
