package app.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small JSON texts that the app hands to its web pages.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    /** {"key": value}; a null value gives {}. */
    public static String buildJson(String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // only a null key fails, which leaves the object empty
        }
        return json.toString();
    }
}
