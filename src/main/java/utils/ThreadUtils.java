/*
 * Hands work to the background executor, or queues it on the main thread through one Handler bound
 * to the main looper.
 */
package utils;

import android.os.Handler;
import android.os.Looper;

import app.async.BackgroundExecutor;

/**
 * Thread helpers: background work, the main thread's queue, and which thread this is.
 */
public final class ThreadUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    public static void execute(Runnable runnable) {
        BackgroundExecutor.execute(runnable);
    }

    public static boolean isMainThread() {
        // A thread with no looper gets null here, so it reports false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isCurrentThreadInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        // Takes back only runs of this same runnable instance that are still waiting in the main
        // queue.
        MAIN.removeCallbacks(runnable);
    }
}
