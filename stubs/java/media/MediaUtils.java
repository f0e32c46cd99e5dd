/*
 * Stand-in for the maker's native media tools (an engine, not served by any registry): the
 * metadata tag reader and writer of a video container are native, so no tag reads back here and
 * writing one reports failure (-1), which makes callers keep the original file. Media scanning
 * is the platform's.
 */
package media;

import android.media.MediaScannerConnection;

import com.renvozo.library.application.BaseApplication;

public final class MediaUtils {

    private MediaUtils() {
    }

    /** The value of the container tag key in the video at path; none can be read here. */
    public static String getMetaDataUtils(String path, String key) {
        return null;
    }

    /** Copies src to dst with tag key set to value; below 0 on failure, which is always here. */
    public static int mediaMetaDataUtils(String src, String dst, String key, String value, boolean overwrite) {
        return -1;
    }

    /** Asks the system media scanner to index the file at path. */
    public static void scanMedia(String path) {
        if (path != null && BaseApplication.getApplication() != null) {
            MediaScannerConnection.scanFile(BaseApplication.getApplication(), new String[]{path}, null, null);
        }
    }
}
