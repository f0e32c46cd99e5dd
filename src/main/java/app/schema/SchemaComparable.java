/*
 * Marker combining schema access with ordering against other schema-bearing objects.
 */
package app.schema;

public interface SchemaComparable extends SchemaProvider, Comparable<SchemaComparable> {

}
