/*
 * A record that reports its schema and reads field values by position.
 */
package app.schema;

public interface RecordAccessor extends SchemaProvider {
    Object get(int pos);
}
