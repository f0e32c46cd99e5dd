/*
 * Posts a Runnable to the main looper; it runs later, even when posted from the main thread.
 */
package util2;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtil {

    public static void runOnMainThread(Runnable runnable) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
