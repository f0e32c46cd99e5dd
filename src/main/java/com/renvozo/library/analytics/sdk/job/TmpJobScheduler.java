/*
 * Buffers posted jobs in a list under the object's lock and replays them, in list order, to the
 * scheduler given to takeOver.
 */
package com.renvozo.library.analytics.sdk.job;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the jobs posted before the engine thread runs, in their order (front posts first), and
 * hands them to the real scheduler, delays counted from when they were posted.
 */
class TmpJobScheduler implements JobScheduler, JobScheduleTransfer {
    private static final class Pending {
        final Runnable job;
        /**
         * 0 means the job is not delayed; otherwise it is the uptime in ms at which the job should
         * run.
         */
        final long runAt;

        Pending(Runnable job, long runAt) {
            this.job = job;
            this.runAt = runAt;
        }
    }

    private final List<Pending> pending = new ArrayList<>();

    @Override
    public synchronized void post(@NonNull Runnable job) {
        pending.add(new Pending(job, 0));
    }

    @Override
    public synchronized void postAtFront(@NonNull Runnable job) {
        // Each front post goes to index 0, so after post A, postAtFront B and postAtFront C the
        // order is C, B, A.
        pending.add(0, new Pending(job, 0));
    }

    @Override
    public synchronized void remove(@NonNull Runnable job) {
        // Jobs are matched by identity. The loop goes backwards so that each removal leaves the
        // indexes still to be checked unchanged.
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).job == job) {
                pending.remove(i);
            }
        }
    }

    @Override
    public synchronized void post(@NonNull Runnable job, long delay) {
        pending.add(new Pending(job, SystemClock.uptimeMillis() + delay));
    }

    @Override
    public synchronized void takeOver(JobScheduler scheduler) {
        long now = SystemClock.uptimeMillis();
        for (Pending p : pending) {
            if (p.runAt == 0) {
                scheduler.post(p.job);
            } else {
                // Only the remaining delay is passed on: a job posted at uptime 1000 with a 500 ms
                // delay and taken over at 1200 waits 300 ms more. A job already past its time runs
                // with a delay of 0.
                scheduler.post(p.job, Math.max(0, p.runAt - now));
            }
        }
        // Emptying the list keeps a later takeOver from posting these jobs a second time.
        pending.clear();
    }
}
