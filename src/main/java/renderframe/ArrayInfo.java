/*
 * Describes a byte array region with offset, length, capacity, lock flag and mode. reset empties
 * it with mode 1, and copyFrom shares the other's array reference rather than copying bytes.
 */
package renderframe;

public class ArrayInfo {

    public byte[] array;
    public int offset;

    public int length;
    public int capacity;
    public boolean locked;
    public int mode;

    public void reset() {
        locked = false;
        array = null;
        offset = 0;
        length = 0;
        capacity = 0;
        mode = 1;
    }

    public void copyFrom(ArrayInfo other) {
        array = other.array;
        offset = other.offset;
        length = other.length;

        locked = other.locked;
        capacity = other.capacity;
        mode = other.mode;
    }
}
