package com.renvozo.library.analytics.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers of the analytics SDK. */
public final class JsonUtil {
    private JsonUtil() {
    }

    /** Wraps the JSON text; text that does not parse gives an empty object. */
    public static JsonIgnoreErrorWrapper with(String json) {
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            object = new JSONObject();
        }
        return new JsonIgnoreErrorWrapper(object);
    }

    /** A JSON object whose reads give the default and whose writes do nothing on an error. */
    public static class JsonIgnoreErrorWrapper {
        private final JSONObject object;

        JsonIgnoreErrorWrapper(JSONObject object) {
            this.object = object;
        }

        public JSONObject get() {
            return object;
        }

        public String getString(String key, String defaultValue) {
            return object.has(key) && !object.isNull(key) ? object.optString(key, defaultValue) : defaultValue;
        }

        public int getInt(String key, int defaultValue) {
            return object.optInt(key, defaultValue);
        }

        public double getDouble(String key, double defaultValue) {
            return object.optDouble(key, defaultValue);
        }

        public JsonIgnoreErrorWrapper put(String key, Object value) {
            try {
                object.put(key, value);
            } catch (JSONException ignored) {
            }
            return this;
        }
    }
}
