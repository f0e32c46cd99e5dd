package com.renvozo.api;

import android.content.Context;

import com.renvozo.analyticswrapper.EventReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's entry points that modules reach through ModuleBridge by name: event counts, the push
 * binding of the signed-in user.
 */
public class AppApi {

    /**
     * Binds the push channel to the signed-in user (AccountLoginHelper.saveCurrentUid). Push is not
     * served in this build (no push SDK is packaged), so there is no channel to bind.
     */
    public static void bindUid(long uid) {
    }

    /** Unbinds the push channel from the user who signed out: none is bound here. */
    public static void unbindUid() {
    }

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
