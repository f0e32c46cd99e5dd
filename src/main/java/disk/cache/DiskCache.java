package disk.cache;

import common.IoUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Image file store. The imageUri argument acts as a lookup key, and callers may pass a derived key
 * instead of the raw URL.
 */
public interface DiskCache {
    /**
     * Saves image stream in disk cache.
     *
     * @param imageUri    Original image URI
     * @param imageStream Image stream. Closed by the caller.
     * @param listener    Listener for saving progress
     * @return <b>true</b> - if image was saved successfully; <b>false</b> -
     * if image wasn't saved in disk cache.
     */
    boolean put(String imageUri, InputStream imageStream, IoUtils.CopyListener listener);

    /**
     * Returns {@link File file} of cached image
     *
     * @param imageUri Original image URI
     * @return File of cached image or <b>null</b> if image wasn't cached
     */
    File get(String imageUri);
}
