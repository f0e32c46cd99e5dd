/*
 * Provides one lazily built, process-wide thread pool and a null-tolerant execute helper. The pool
 * uses an unbounded queue and a factory that gives threads readable names and resets their daemon
 * and priority settings.
 */
package app.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {

    /**
     * Sized from the processor count; on 8 processors the core size is 8 and the maximum is 17.
     */
    private static final int corePoolSize = Runtime.getRuntime().availableProcessors();
    private static final int maximumPoolSize = corePoolSize * 2 + 1;
    private static ThreadPoolExecutor executor;
    private static NamedThreadFactory threadFactory = new NamedThreadFactory();

    /**
     * Synchronized so that concurrent first calls build only one executor; idle threads beyond the
     * core size end after 30 seconds.
     */
    public static synchronized ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            if (threadFactory == null) {
                threadFactory = new NamedThreadFactory();
            }
            executor = new ThreadPoolExecutor(
                    corePoolSize,
                    maximumPoolSize,
                    30,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    threadFactory);
        }
        return executor;
    }

    /**
     * A null task is ignored, and failures from execute, such as a rejected task, are printed
     * rather than thrown.
     */
    public static void execute(final Runnable runnable) {
        if (runnable == null) {
            return;
        }
        ThreadPoolExecutor executor = getExecutor();
        if (executor != null) {
            try {
                executor.execute(runnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so each thread created increments it as well as threadNumber. The first two
         * threads are named ThreadManager-1-thread-1 and ThreadManager-2-thread-2.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public NamedThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the group
            // of the thread creating the factory.
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable r) {
            StringBuffer namePrefix = new StringBuffer()
                    .append("ThreadManager-")
                    .append(String.valueOf(poolNumber.getAndIncrement()))
                    .append("-thread-");
            // A stack size of 0 lets the runtime choose its default.
            Thread t = new Thread(group, r, namePrefix.toString() + String.valueOf(threadNumber.getAndIncrement()), 0);
            // New threads inherit daemon status and priority from the creating thread, so both are
            // reset to non-daemon and normal priority.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

}
