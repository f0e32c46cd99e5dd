package com.renvozo.business.ads.core.utils;

import org.json.JSONObject;

import java.util.Map;

/** A string map as a JSON object; null for no map. */
public final class MapJsonUtils {
    private MapJsonUtils() {
    }

    public static String toJson(Map<String, String> map) {
        return map == null ? null : new JSONObject(map).toString();
    }
}
