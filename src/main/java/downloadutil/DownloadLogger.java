package downloadutil;

import android.util.Log;

/**
 * The download code's log: messages go to logcat at debug level under the caller's tag.
 */
public class DownloadLogger {

    public static final DownloadLogger logger = new DownloadLogger();

    public void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
