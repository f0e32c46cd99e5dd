package download.cache;

/**
 * Where the video cache proxy writes the bytes it serves: written in order, flushed, with the room
 * left (-1: no known capacity), the last index written (-1: none kept) and whether it is closed.
 */
public interface OutputSink {

    void flush();

    void write(byte[] data, int offset, int length);

    int remaining();

    int lastIndex();

    boolean isClosed();
}
