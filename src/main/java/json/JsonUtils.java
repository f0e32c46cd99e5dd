/*
 * Supplies Gson instances in two ways: getGson returns the instance held by GsonHolder, while
 * createGson lazily builds and caches its own instance with BooleanAdapter registered for both
 * Boolean and boolean. The two paths are independent, since getGson never reads the cached field
 * that createGson fills.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;

import java.lang.reflect.Type;

public class JsonUtils {

    /**
     * Filled on the first createGson call and returned as is on later calls; getGson does not
     * touch it.
     */
    private static Gson gson;

    public static Gson getGson() {
        return GsonHolder.get();
    }

    /**
     * Boolean 与 boolean 共用同一适配器：反序列化时数值 1 或字面量 true 视为 true，序列化输出 true/false。
     */
    public static Gson createGson() {
        if (gson == null) {
            BooleanAdapter booleanAdapter = new BooleanAdapter();

            gson = new GsonBuilder()
                .registerTypeAdapter(Boolean.class, booleanAdapter)
                .registerTypeAdapter(Boolean.TYPE, booleanAdapter)
                .create();
        }

        return gson;
    }

    public static class BooleanAdapter implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {

        /**
         * A boolean primitive is returned directly; everything else goes through getAsInt, so a
         * string such as "1" also reads as true.
         */
        @Override
        public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Any number other than 1, including 0 and 2, reads as false. A literal true or
            // false is read as written.
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()) {
                return json.getAsBoolean();
            }
            return json.getAsInt() == 1;
        }

        @Override
        public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
            // Boolean.TRUE.equals tolerates null, so a null src is written as false rather than as
            // a JSON null.
            return new JsonPrimitive(Boolean.TRUE.equals(src));
        }
    }

}
