/*
 * Runs work on the Android main thread. Callers already on it run the Runnable immediately, while
 * others post it through the main-thread Handler of a lazily created singleton. Creating the
 * singleton also starts a background HandlerThread with its own worker Handler.
 */
package thread;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * 线程管理
 */


public final class HandlerHolder {

    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    private static volatile HandlerHolder instance;
    private Handler workerHandler;
    private Handler mainHandler;
    private HandlerThread handlerThread;


    private HandlerHolder() {
        handlerThread = new HandlerThread("SingletonHandlerThread");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked locking; the volatile field lets other threads see a fully constructed
     * instance.
     */
    private static HandlerHolder getInstance() {
        if (instance == null) {
            synchronized (HandlerHolder.class) {
                if (instance == null) {
                    instance = new HandlerHolder();
                }
            }
        }
        return instance;
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            // Runs synchronously here, so the runnable has finished by the time this method
            // returns only when called on the main thread.
            runnable.run();
        } else {
            getInstance().mainHandler.post(runnable);
        }
    }

}
