/*
 * Describes a ByteBuffer region with offset, stride, length, capacity and mode. reset drops the
 * buffer and sets mode 1, and copyFrom copies the fields and shares the same ByteBuffer object.
 */
package renderframe;

import java.nio.ByteBuffer;

public class BufferInfo {
    public int offset;
    public int stride;
    public int length;
    public int capacity;
    public ByteBuffer buffer;
    public int mode;

    public void reset() {
        buffer = null;
        offset = 0;
        stride = 0;
        length = 0;
        capacity = 0;
        mode = 1;
    }

    public void copyFrom(BufferInfo other) {
        buffer = other.buffer;
        offset = other.offset;
        stride = other.stride;
        length = other.length;
        capacity = other.capacity;
        mode = other.mode;
    }
}
