/*
 * Reports whether a string parses as a JSON object; null and non-object text such as "[1]" or
 * "abc" give false.
 */
package app.xml;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static boolean isValidJson(String jsonString) {
        if (jsonString != null) {
            try {
                new JSONObject(jsonString);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

}
