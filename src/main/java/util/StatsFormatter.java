package util;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/** Writes the lists and maps of the playback and proxy statistics as JSON text for their reports. */
public final class StatsFormatter {

    private StatsFormatter() {
    }

    /** [[first, second], ...], in the order recorded. */
    public static String formatPairs(List<? extends Pair<?, ?>> pairs) {
        JSONArray array = new JSONArray();
        synchronized (pairs) {
            for (Pair<?, ?> pair : pairs) {
                array.put(new JSONArray().put(pair.first).put(pair.second));
            }
        }
        return array.toString();
    }

    /** {first: second, ...}; a later entry of the same key replaces an earlier one. */
    public static String formatEntries(List<? extends Pair<?, ?>> entries) {
        JSONObject object = new JSONObject();
        synchronized (entries) {
            for (Pair<?, ?> entry : entries) {
                try {
                    object.put(String.valueOf(entry.first), entry.second);
                } catch (Exception ignored) {
                    // a key that JSON refuses is left out
                }
            }
        }
        return object.toString();
    }

    public static String formatMap(Map<String, ?> map) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            try {
                Object value = entry.getValue();
                object.put(entry.getKey(), value instanceof List ? new JSONArray((List<?>) value) : value);
            } catch (Exception ignored) {
                // a key that JSON refuses is left out
            }
        }
        return object.toString();
    }

    /** {host: requests, ...}, the counts of one host added up. */
    public static String formatReqHosts(List<Pair<String, Integer>> hosts) {
        JSONObject object = new JSONObject();
        synchronized (hosts) {
            for (Pair<String, Integer> host : hosts) {
                try {
                    object.put(host.first, object.optInt(host.first) + (host.second == null ? 0 : host.second));
                } catch (Exception ignored) {
                    // a null host is left out
                }
            }
        }
        return object.toString();
    }
}
