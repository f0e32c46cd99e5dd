/*
 * Adds a keyed write to a positional, schema-bearing record.
 */
package app.schema;

public interface MutableRecord extends RecordAccessor {
    void put(String key, Object value);
}
