/*
 * Creates named threads for executors and forces each one to be non-daemon with normal priority,
 * because a new Thread otherwise inherits both settings from the thread that creates it.
 */
package app.player.util;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    /**
     * Static, so it advances on each thread made by any factory, not once per factory. If no other
     * factory has made a thread, the first two threads from a new factory "A" are named
     * "A1-thread-1" and "A2-thread-2".
     */
    private static final AtomicInteger poolNumber = new AtomicInteger(1);
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private String namePrefix;

    public NamedThreadFactory(@NonNull String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        String name = namePrefix + String.valueOf(poolNumber.getAndIncrement()) + "-thread-" + String.valueOf(threadNumber.getAndIncrement());
        Thread thread = new Thread(r, name);
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }

        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            //优先级默认设置正常。
            thread.setPriority(Thread.NORM_PRIORITY);
        }

        return thread;
    }
}
