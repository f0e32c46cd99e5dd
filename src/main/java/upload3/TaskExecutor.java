/*
 * Runs tasks on one shared ThreadPoolExecutor sized from the CPU count. Tasks go to core threads
 * first, then wait in a bounded FIFO queue of 128. Only when that queue is full are extra threads
 * started, up to MAX_POOL_SIZE. Core threads may also time out, so an idle pool shrinks to zero
 * threads after 30 seconds.
 */
package upload3;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务线程池
 */
public class TaskExecutor {
    private static final int CPUCOUNT = Runtime.getRuntime().availableProcessors();
    private static final int MIN_POOL_SIZE = 2;
    private static final int MUM_POOL_RECOMMEND_SIZE = CPUCOUNT - 1;
    private static final int MAX_PAR_POOL_SIZE = 4;
    /**
     * Clamped to 2..4: with 8 CPUs, min(7, 4) = 4; with 2 CPUs, min(1, 4) = 1 is raised to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(MIN_POOL_SIZE, Math.min(MUM_POOL_RECOMMEND_SIZE, MAX_PAR_POOL_SIZE));
    /**
     * With 8 CPUs this allows 17 threads in total.
     */
    private static final int MAX_POOL_SIZE = CPUCOUNT * 2 + 1;
    //设置为非core线程的线程保活时间为30s
    private static final int KEEP_ALIVE_SECONDS = 30;
    private static final int MAX_WAIT_QUEUE_CAPACITY = 128;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    // FIFO双端阻塞队列
    private static BlockingQueue<Runnable> mWaitingQueue = new LinkedBlockingDeque<>(MAX_WAIT_QUEUE_CAPACITY);
    private static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger mThreadNumber = new AtomicInteger(1);
        public Thread newThread(@NonNull Runnable r) {
            // Threads are numbered from 1 in creation order, giving names like MTGAME-[1]-.
            return new Thread(r, "MTGAME-" + "[" + mThreadNumber.getAndIncrement() + "]-");
        }
    };
    private static final Executor executor = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, mWaitingQueue, threadFactory);

    static {
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    public static void execute(Runnable task) {
        // With the queue full and all threads busy, the executor's default policy throws
        // RejectedExecutionException to the caller.
        executor.execute(task);
    }
}
