package common;

import android.app.Application;
import android.content.Context;

/** Which process of the app this is. */
public final class ProcessUtils {
    private ProcessUtils() {
    }

    /** The main process carries the package's name. */
    public static boolean isMainProcess(Context context) {
        return context != null && context.getPackageName().equals(Application.getProcessName());
    }
}
