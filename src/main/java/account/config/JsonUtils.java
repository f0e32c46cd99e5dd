package account.config;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON to and from the account beans, through one Gson. A text that does not parse
 * gives null (or an empty list), never an exception.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    private static Gson gson() {
        return GSON;
    }

    @Nullable
    public static <T> T fromJson(String text, Class<T> type) {
        try {
            return gson().fromJson(text, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJson(Object value) {
        return gson().toJson(value);
    }

    /** The elements of a JSON array text; null for a text that is no array. */
    @Nullable
    public static <T> List<T> fromJsonList(String text, Class<T> type) {
        try {
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonArray()) {
                return null;
            }
            JsonArray array = element.getAsJsonArray();
            List<T> list = new ArrayList<>(array.size());
            for (JsonElement item : array) {
                list.add(gson().fromJson(item, type));
            }
            return list;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** As fromJsonList, but an empty list where that gives null. */
    public static <T> List<T> fromJsonToList(String text, Class<T> type) {
        List<T> list = fromJsonList(text, type);
        return list == null ? new ArrayList<>() : list;
    }
}
