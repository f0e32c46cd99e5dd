package com.renvozo.library.analytics.sdk.job;

import androidx.annotation.NonNull;

/** Runs the analytics SDK's jobs, in order, on one thread. */
public interface JobScheduler {
    void post(@NonNull Runnable job);

    void postAtFront(@NonNull Runnable job);

    void remove(@NonNull Runnable job);

    void post(@NonNull Runnable job, long delay);
}
