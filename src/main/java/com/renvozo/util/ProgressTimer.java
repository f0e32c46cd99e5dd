/*
 * Counts a value from a start toward an end in fixed steps on a single scheduled thread and
 * reports the fraction done to registered listeners. start sets the range and begins ticking at
 * once; pause records the current value and resume restarts from it; stop cancels, shuts the
 * executor down and drops all listeners. Ticks and the control methods lock the same timer object,
 * so they never interleave. A new executor is made whenever scheduling finds the old one shut
 * down.
 */
package com.renvozo.util;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ProgressTimer {

    private long intervalMillis = 10;
    private long startValue = 0;
    private long endValue = 0;
    private long currentValue = 0;
    private long savedValue = 0;

    private ArrayList<ProgressListener> listeners;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledTask;
    private ProgressTicker ticker;

    public ProgressTimer() {
        listeners = new ArrayList<>();
        executor = Executors.newSingleThreadScheduledExecutor();
        ticker = new ProgressTicker();
    }

    /**
     * Runs on the executor thread, so listener callbacks arrive off the caller's thread.
     */
    private class ProgressTicker implements Runnable {

        @Override
        public void run() {
            synchronized (ProgressTimer.this) {
                tick();
            }
        }

        private void tick() {
            // Finishing is checked before adding a step, so start equal to end completes on the
            // first tick without dividing by zero below.
            if (currentValue + intervalMillis >= endValue) {
                // The task cancels its own repeat; each listener then gets a final progress of 1.0
                // followed by onComplete.
                scheduledTask.cancel(true);
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onProgress(1.0f);

                    listeners.get(i).onComplete();
                }

                return;
            }
            currentValue = currentValue + intervalMillis;
            for (int i = 0; i < listeners.size(); i++) {
                // With start 0, end 1000 and steps of 10, the first tick runs with no delay and
                // reports 10 / 1000 = 0.01, so 0 is never reported.
                float progress = (float) (currentValue - startValue) / (endValue - startValue);
                listeners.get(i).onProgress(progress);
            }
        }
    }

    public void addListener(ProgressListener listener) {
        this.listeners.add(listener);
    }

    public synchronized void cancelTask() {
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
    }

    /**
     * Any task still running is cancelled first so two tasks never tick the same value.
     */
    public synchronized void start(long startValue, long endValue) {
        this.startValue = startValue;
        this.endValue = endValue;

        this.currentValue = startValue;
        cancelTask();

        schedule();
    }

    public synchronized void pause() {
        cancelTask();

        // Only pause writes savedValue, so resume without an earlier pause starts again from 0,
        // not from the start value.
        savedValue = currentValue;
    }

    public synchronized void stop() {
        cancelTask();
        executor.shutdown();

        // Listeners are gone after stop, so a later start or resume runs without callbacks until
        // new ones are added.
        listeners.clear();
    }

    public synchronized void resume() {
        currentValue = savedValue;

        cancelTask();

        schedule();
    }

    // A stopped timer gets a fresh executor, so start and resume work again after stop.
    private void schedule() {
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        scheduledTask = executor.scheduleAtFixedRate(ticker, 0, intervalMillis, TimeUnit.MILLISECONDS);
    }

    public interface ProgressListener {

        void onProgress(float progress);

        void onComplete();
    }
}
