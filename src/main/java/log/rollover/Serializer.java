/*
 * Declares how an entry of type T is turned into bytes.
 */
package log.rollover;

public interface Serializer<T> {

    public byte[] serialize(T entry);

}
