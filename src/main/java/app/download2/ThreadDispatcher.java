/*
 * Provides main-thread detection, posting to the main looper and a shared background executor. A
 * lazily created singleton owns the main-thread Handler. When first created, it also starts a
 * HandlerThread with its own Handler.
 */
package app.download2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class ThreadDispatcher {

    /**
     * Shared pool used by runInBackground. Tasks submitted here run concurrently, with no ordering
     * between them.
     */
    public static final Executor backgroundExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

    private HandlerThread workerThread;
    private Handler workerHandler;
    private Handler mainHandler;

    private static volatile ThreadDispatcher instance;


    private ThreadDispatcher() {
        workerThread = new HandlerThread("SingletonHandlerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Uses double-checked locking, and the volatile field makes the constructed instance visible
     * to other threads.
     */
    private static ThreadDispatcher getInstance() {
        if (instance == null) {
            synchronized (ThreadDispatcher.class) {
                if (instance == null) {
                    instance = new ThreadDispatcher();
                }
            }
        }
        return instance;
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Runs the task inline when already on the main thread, so it finishes before this method
     * returns. Otherwise the task is queued on the main looper and runs later.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            getInstance().mainHandler.post(runnable);
        }
    }

    public static void runInBackground(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }

}
