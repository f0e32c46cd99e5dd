package events;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import crash.nativebridge.Logger2;

/**
 * Logs an event and waits, up to the timeout, until the analytics service echoes the app
 * exception event ("_ae") back to the crash reporter's origin, so a crash event is sent before the
 * process goes on. One event is waited for at a time.
 */
public class DelayedEventForwarder implements EventForwarder, EventCallback {
    private final AnalyticsEventAdapter adapter;
    private final int timeout;
    private final TimeUnit timeUnit;
    private final Object lock = new Object();
    private CountDownLatch echoed;

    public DelayedEventForwarder(@NonNull AnalyticsEventAdapter adapter, int timeout, TimeUnit timeUnit) {
        this.adapter = adapter;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        synchronized (lock) {
            echoed = new CountDownLatch(1);
            adapter.logEvent(name, params);
            try {
                if (echoed.await(timeout, timeUnit)) {
                    Logger2.getLogger().verbose("App exception callback received from Analytics listener.");
                } else {
                    Logger2.getLogger().warn("Timeout exceeded while awaiting app exception callback from Analytics listener.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            echoed = null;
        }
    }

    @Override
    public void onEvent(@NonNull String name, @NonNull Bundle params) {
        CountDownLatch latch = echoed;
        if (latch != null && "_ae".equals(name)) {
            latch.countDown();
        }
    }
}
