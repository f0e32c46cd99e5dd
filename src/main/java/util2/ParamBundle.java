/*
 * Chainable key/value holder backed by a map, whose entries are visited through ParamConsumer.
 */
package util2;

import java.util.HashMap;
import java.util.Map;

public final class ParamBundle {

    private Map<String, Object> params;

    public ParamBundle() {
        this(new HashMap<>());
    }

    /**
     * Keeps the given map itself, so later puts show up in the caller's map and the caller's
     * changes show up here.
     */
    public ParamBundle(Map<String, Object> values) {
        this.params = values;
    }

    /**
     * Visits entries in the map's iteration order, which is unspecified for the default HashMap.
     */
    public void forEachParam(ParamConsumer consumer) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            consumer.accept(param.getKey(), param.getValue());
        }
    }

    public ParamBundle put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public ParamBundle putAll(Map<String, String> newParams) {
        params.putAll(newParams);
        return this;
    }

    public interface ParamConsumer {
        void accept(String key, Object value);
    }
}
