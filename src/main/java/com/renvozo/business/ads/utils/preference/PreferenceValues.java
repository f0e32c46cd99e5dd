package com.renvozo.business.ads.utils.preference;

import java.util.LinkedHashMap;
import java.util.Map;

/** Values to write into one preference table together, as text. */
public class PreferenceValues {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, long value) {
        values.put(key, String.valueOf(value));
    }

    public Map<String, String> getValues() {
        return values;
    }
}
