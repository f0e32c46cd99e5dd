package com.renvozo.api;

import android.content.Context;

import com.renvozo.analyticswrapper.EventReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's entry points that modules reach through ModuleBridge by name: event counts.
 */
public class AppApi {

    public static void appsFlyerStatistics(Context context, String eventName) {
        EventReporter.onEvent(eventName);
    }

    public static void appsFlyerStatistics(Context context, String eventName, Map<String, Object> map) {
        HashMap<String, String> params = null;
        if (map != null && !map.isEmpty()) {
            params = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                params.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        EventReporter.onEvent(eventName, params);
    }
}
