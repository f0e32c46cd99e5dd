/*
 * Collects statistic name-value pairs as strings. The put methods are synchronized so that several
 * task threads can add entries. putByType names an entry by its task class through the shared
 * table.
 */
package stats;

import java.lang.reflect.Type;
import java.util.HashMap;

public class StatisticsParams {
    private HashMap<String, String> params;
    private HashMap<Type, String> typeNames;

    public StatisticsParams(HashMap<Type, String> types) {
        typeNames = types;
        params = new HashMap<>();
    }

    public synchronized void putInt(String item, int value) {
        if (item != null) {
            params.put(item, String.valueOf(value));
        }
    }

    public synchronized void putString(String item, String value) {
        if (item != null) {
            params.put(item, value);
        }
    }

    /**
     * Classes missing from the table are dropped without notice.
     */
    public synchronized void putByType(Type type, int value) {
        String item = typeNames.get(type);
        if (item != null) {
            params.put(item, String.valueOf(value));
        }
    }

    /**
     * Returns the live map itself, outside the lock.
     */
    public HashMap<String, String> getParams() {
        return params;
    }
}
