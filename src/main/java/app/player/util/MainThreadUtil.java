/*
 * Gives callers a main-thread check and one Handler bound to the main Looper, for posting,
 * delaying, cancelling or running work on the main thread.
 */
package app.player.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public class MainThreadUtil {

    private static Thread mainThread = Looper.getMainLooper().getThread();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());


    public static boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postDelayed(@NonNull Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    public static void removeCallbacks(Runnable runnable) {
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * 在主线程执行。
     */
    public static void runOnMainThread(@NonNull final Runnable runnable) {
        // From a background thread the runnable is queued and this method returns before it runs;
        // on the main thread it runs synchronously before this returns.
        if (Thread.currentThread() != mainThread) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

}
