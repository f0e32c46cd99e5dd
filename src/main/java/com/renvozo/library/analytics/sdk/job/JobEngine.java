/*
 * Singleton JobScheduler that owns one background HandlerThread and forwards every job call to its
 * current delegate scheduler. Until the thread's looper is ready, jobs go to a TmpJobScheduler.
 * Once the looper is prepared, the callback builds a HandlerJobScheduler and swaps it in. The
 * forwarding methods and the swap all synchronize on the engine, so a post never lands on a
 * delegate that is being replaced.
 */
package com.renvozo.library.analytics.sdk.job;

import android.os.HandlerThread;
import android.os.MessageQueue;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

public class JobEngine implements JobScheduler {
    /**
     * Created when the class initializes, so the first use of JobEngine starts the background
     * thread.
     */
    private static JobEngine INSTANCE = new JobEngine();
    private static final String THREAD_NAME = "MTAnalytics-Thread";

    private final PreloadHandlerThread mThread;
    private JobScheduler mScheduler = new TmpJobScheduler();

    private JobEngine() {
        this.mThread = new PreloadHandlerThread(THREAD_NAME);
        this.mThread.registerPrepareListener(new PreloadHandlerThread.PrepareListener() {
            public void onLooperPrepared(HandlerThread subThread) {
                JobEngine.this.onThreadLooperPrepared();
            }
        });
        // The listener is registered before start, while the looper cannot yet be prepared. This
        // makes the swap run on the new thread rather than on the caller.
        this.mThread.start();
    }

    public static void addOnEngineIdleListener(MessageQueue.IdleHandler handler) {
        IdleHandlerManager.add(handler);
    }

    // Swaps the temporary scheduler for the handler-based one, handing over queued jobs.
    @WorkerThread
    private synchronized void onThreadLooperPrepared() {
        JobScheduler scheduler = new HandlerJobScheduler();
        if (this.mScheduler instanceof JobScheduleTransfer) {
            ((JobScheduleTransfer) this.mScheduler).takeOver(scheduler);
        }
        this.mScheduler = scheduler;
    }

    /**
     * Returns the engine itself rather than the current delegate, so callers keep going through
     * the synchronized forwarding after the swap.
     */
    public static JobScheduler scheduler() {
        return INSTANCE;
    }

    public synchronized void post(@NonNull Runnable job) {
        this.mScheduler.post(job);
    }

    public synchronized void postAtFront(@NonNull Runnable job) {
        this.mScheduler.postAtFront(job);
    }

    public synchronized void remove(@NonNull Runnable job) {
        this.mScheduler.remove(job);
    }

    public synchronized void post(@NonNull Runnable job, long delay) {
        this.mScheduler.post(job, delay);
    }
}
