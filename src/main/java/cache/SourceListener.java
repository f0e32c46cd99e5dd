package cache;

/**
 * The cache file a slice downloads into: it stores the slice's bytes, merges a finished slice with
 * the next, and hears of the download's start, end and read failure.
 */
public interface SourceListener {

    /** Before each connection of a slice's download. */
    void beforeDownload();

    /** Writes length bytes of buffer at offset of the file for the slice; false when not stored. */
    boolean append(ProxySlice slice, int offset, byte[] buffer, int length);

    boolean isClosed();

    /** The slice reached its end: joins it with the slice that follows. */
    void mergeSlice(ProxySlice slice);

    /** The slice's download ended at its end offset. */
    void onSliceComplete();

    /** A reader gave up on the slice after repeated source failures. */
    void onReadError();
}
