package com.renvozo.library.analytics.sdk.observer.param;

/** Parameters of an analytics event. */
public class EventParam {

    /** One key/value pair of an event; the value is a string or an array of strings. */
    public static class Param {
        public final String key;
        public final Object value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public Param(String key, String[] values) {
            this.key = key;
            this.value = values;
        }

        @Override
        public String toString() {
            return key + "=" + (value instanceof String[] ? String.join(",", (String[]) value) : value);
        }
    }
}
