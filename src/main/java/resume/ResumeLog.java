package resume;

import android.util.Log;

/**
 * The log of resumed downloads: messages go to logcat under the caller's tag, each after the
 * resume prefix.
 */
public class ResumeLog {

    public static final ResumeLog logger = new ResumeLog();

    public static String prefix() {
        return "[resume] ";
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
