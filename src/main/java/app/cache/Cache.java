/*
 * Declares a byte-array store keyed by string, with put, delete and get.
 */
package app.cache;

public interface Cache {

    void put(String digestKey, byte[] data);

    void delete(String digestKey);

    byte[] get(String digestKey);
}
