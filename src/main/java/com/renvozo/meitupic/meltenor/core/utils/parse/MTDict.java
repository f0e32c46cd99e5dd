package com.renvozo.meitupic.meltenor.core.utils.parse;

import com.renvozo.core.parse.MteDict;

/**
 * A property-list node as the material code reads it: an MteDict whose entries are read by
 * position (count, objectAt) or by key (get, getString, getInt, getDict). Nested nodes are MTDicts.
 */
public class MTDict<V> extends MteDict {

    public int count() {
        return size();
    }

    public Object objectAt(int index) {
        return objectForIndex(index);
    }

    public Object valueAt(int index) {
        return objectForIndex(index);
    }

    public Object get(int index) {
        return objectForIndex(index);
    }

    public Object get(String key) {
        return objectForKey(key);
    }

    public String getString(String key) {
        return stringValueForKey(key);
    }

    public float getFloat(String key) {
        return floatValueForKey(key);
    }

    /** The entry at index as text; null when missing or a nested node. */
    public String stringAt(int index) {
        Object value = objectForIndex(index);
        return value == null || value instanceof MteDict ? null : String.valueOf(value);
    }

    public int getInt(String key) {
        return intValueForKey(key);
    }

    public MTDict getDict(String key) {
        Object value = objectForKey(key);
        return value instanceof MTDict ? (MTDict) value : null;
    }

    /** The same tree as MTDicts. */
    public static MTDict<Object> of(MteDict source) {
        if (source == null) {
            return null;
        }
        if (source instanceof MTDict) {
            return (MTDict<Object>) source;
        }
        MTDict<Object> dict = new MTDict<>();
        for (int i = 0; i < source.size(); i++) {
            Object value = source.objectForIndex(i);
            dict.setObjectForKey(source.keyAt(i), value instanceof MteDict ? of((MteDict) value) : value);
        }
        return dict;
    }
}
