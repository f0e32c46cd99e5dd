package com.renvozo.webview.utils;

import com.google.gson.Gson;

/**
 * The one Gson instance of the web container.
 */
public class GsonHelper {
    private static final Gson GSON = new Gson();

    public static Gson getInstance() {
        return GSON;
    }

    /** Parses json into the given type; null when the text is empty or does not parse. */
    public static <T> T fromJsonNoException(String json, Class<T> type) {
        if (json == null || json.isEmpty() || type == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            Utils.w("GsonHelper", "fromJson failed: " + e);
            return null;
        }
    }
}
