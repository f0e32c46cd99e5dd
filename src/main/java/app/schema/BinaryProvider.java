/*
 * Extends the schema contract with access to a raw byte array.
 */
package app.schema;

public interface BinaryProvider extends SchemaProvider {
    byte[] getBytes();
}
