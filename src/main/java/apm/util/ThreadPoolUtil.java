/*
 * Runs tasks on one shared, lazily built pool. getExecutor builds the pool with double-checked
 * locking on a volatile field, so concurrent first callers still get a single pool. Its threads
 * are named "apm-…-thread-…", are non-daemon and run at normal priority.
 */
package apm.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @description 在共享线程池中异步执行任务。
 */
public class ThreadPoolUtil {

    private static volatile ExecutorService executor;

    /**
     * 异步执行任务。
     */
    public static void execute(Runnable r) {
        // A null task is ignored. A rejection or other exception from the pool is logged, not
        // thrown to the caller.
        if (r == null) {
            return;
        }

        Executor executor = getExecutor();
        if (executor != null) {
            try {
                executor.execute(r);
            } catch (Exception e) {
                ApmLog.logThrowable(e);
            }
        }
    }

    public static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (ThreadPoolUtil.class) {
                if (executor == null) {
                    // A fixed pool of 3 has an unbounded queue, so it never grows past its core
                    // size. The core is then lowered to the CPU count capped at 3, so a dual-core
                    // device runs at most 2 tasks at once.
                    ThreadPoolExecutor threadPool = createThreadPool(3);

                    threadPool.setCorePoolSize(Math.min(Runtime.getRuntime().availableProcessors(), 3));
                    // The keep-alive must be positive before core-thread timeout is enabled; the
                    // fixed pool's default of 0 would make allowCoreThreadTimeOut(true) throw.
                    // Idle threads then end after 10 seconds.
                    threadPool.setKeepAliveTime(10, TimeUnit.SECONDS);
                    threadPool.allowCoreThreadTimeOut(true);

                    executor = threadPool;
                }
            }
        }

        if (executor == null) {
            ApmLog.error("apm thread pool is null");
        }

        return executor;
    }

    /**
     * @param availableProcess 线程池的线程数
     */
    public static ThreadPoolExecutor createThreadPool(int availableProcess) {
        // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor. The factory is
        // replaced before any task runs, so every thread gets an apm name.
        ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(availableProcess);

        threadPool.setThreadFactory(new NamedThreadFactory());
        return threadPool;
    }

    /**
     * 线程名加上自定义的前缀
     */
    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static and shared by all factories, and also advanced for every thread rather than once
         * per pool. So the first thread is "apm-1-thread-1" and the second is "apm-2-thread-2".
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public NamedThreadFactory() {

        }

        @Override
        public Thread newThread(Runnable r) {
            StringBuffer sb = new StringBuffer();
            sb.append("apm").append("-").append(String.valueOf(poolNumber.getAndIncrement()))
                    .append("-thread-").append(String.valueOf(threadNumber.getAndIncrement()));
            final Thread t = new Thread(r, sb.toString());
            // A new thread inherits daemon status and priority from the thread that created it, so
            // both are reset to known values.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
