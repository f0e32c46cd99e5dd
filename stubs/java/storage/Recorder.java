/*
 * Stand-in for the upload SDK's resume recorder (the app ships its own copy of the Qiniu upload
 * SDK under short package names; that copy is not to be had). Kept records: byte arrays by key.
 * cache.disk.DiskCache is the app's file-backed one.
 */
package storage;

public interface Recorder {

    void put(String key, byte[] value);

    byte[] get(String key);

    void remove(String key);
}
