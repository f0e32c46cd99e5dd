/*
 * Passes each scheduling call straight on to an Android Handler.
 */
package com.renvozo.library.analytics.sdk.job;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/** Posts jobs to the looper of the thread that makes it (the engine thread). */
class HandlerJobScheduler implements JobScheduler {
    /**
     * Looper.myLooper() is null on a thread without a looper, so this object must be created on a
     * looper thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    @Override
    public void post(@NonNull Runnable job) {
        handler.post(job);
    }

    @Override
    public void postAtFront(@NonNull Runnable job) {
        // The job runs ahead of the jobs already queued.
        handler.postAtFrontOfQueue(job);
    }

    @Override
    public void remove(@NonNull Runnable job) {
        // Removes every pending post of this same Runnable, including delayed ones.
        handler.removeCallbacks(job);
    }

    @Override
    public void post(@NonNull Runnable job, long delay) {
        handler.postDelayed(job, delay);
    }
}
