/*
 * Lazily creates one process-wide executor for timeline creation, using double-checked locking on
 * a volatile field so concurrent first calls share one instance.
 */
package app.player.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TimelineExecutor {
    private static volatile ExecutorService executor;
    public static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (TimelineExecutor.class) {
                if (executor == null) {
                    // Zero core threads, at most one thread and an unbounded queue: tasks run one
                    // at a time in submission order, and the single thread exits after 60 seconds
                    // idle.
                    executor = new ThreadPoolExecutor(
                            0,
                            1,
                            60L,
                            TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(),
                            new NamedThreadFactory("MVEditor-createTimeline"));
                }
            }
        }
        return executor;
    }
}
