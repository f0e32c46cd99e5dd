/*
 * Makes thread factories that name each new thread after a given prefix and a counter that belongs
 * to that factory alone.
 */
package util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread helpers.
 */
public final class Threads {
    private Threads() {
    }

    /** Threads named name-1, name-2, ...; daemon or not as given. */
    public static ThreadFactory threadFactory(final String name, final boolean daemon) {
        // Atomic, so threads created concurrently still get distinct numbers; the first thread
        // built gets 1.
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(daemon);
            return thread;
        };
    }
}
