/*
 * A single shared instance. serialize walks the event's class chain by reflection and puts every
 * public instance field that has a non-null value into one JSON object, then encodes the JSON text
 * as UTF-8.
 */
package ads.analytics.util;

import com.renvozo.business.ads.analytics.common.entities.bigdata.BigDataEntity;
import org.json.JSONObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Turns a big-data event into the bytes the report upload sends: its public fields, set ones only, as a JSON object. */
public final class AvroSerializer {
    private static final AvroSerializer INSTANCE = new AvroSerializer();

    private AvroSerializer() {
    }

    public static AvroSerializer getInstance() {
        return INSTANCE;
    }

    /** The event's bytes, or null when it can't be written. */
    public byte[] serialize(BigDataEntity entity) {
        if (entity == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            // Starts at the runtime class and climbs through the superclasses. A name already in
            // the object is skipped, so a subclass field wins over a superclass field of the same
            // name.
            for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || json.has(field.getName())) {
                        continue;
                    }
                    Object value = field.get(entity);
                    // A map value is written as a nested JSON object under the field's name.
                    if (value instanceof Map) {
                        value = new JSONObject((Map<?, ?>) value);
                    }
                    if (value != null) {
                        json.put(field.getName(), value);
                    }
                }
            }
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
