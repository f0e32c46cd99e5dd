/*
 * The shared executor is made once, lazily, by double-checked locking on a volatile field, and is
 * then kept for the process. The load and prefetch methods return a new pool on each call, which
 * the caller owns.
 */
package com.renvozo.business.ads.utils.asyn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Executors of the ad SDK: one shared pool for small jobs, and pools for ad loading and prefetching. */
public final class ThreadPoolManager {
    private static volatile ExecutorService executor;

    private ThreadPoolManager() {
    }

    public static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (ThreadPoolManager.class) {
                if (executor == null) {
                    // Cached pool: threads are made as needed, with no upper bound, and reused
                    // while idle.
                    executor = Executors.newCachedThreadPool(factory("mtb-async"));
                }
            }
        }
        return executor;
    }

    public static ExecutorService createLoadExecutor() {
        return Executors.newFixedThreadPool(4, factory("mtb-load"));
    }

    public static ExecutorService createPrefetchExecutor() {
        return Executors.newSingleThreadExecutor(factory("mtb-prefetch"));
    }

    private static ThreadFactory factory(final String prefix) {
        // Each factory has its own counter, so names run mtb-load-1, mtb-load-2 within one pool;
        // daemon threads do not keep the JVM alive.
        final AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
