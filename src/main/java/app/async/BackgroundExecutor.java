/*
 * Holds the process-wide thread pools as static fields: an unbounded cached pool for general work,
 * a second cached pool for I/O, a fixed pool for computation, a single thread that runs tasks in
 * submission order, and a main-thread Handler created on first use. Most public methods are
 * aliases that forward to one of these. The instance from getInstance or getMainThread is needed
 * only to reach the handler.
 */
package app.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared thread pools: a general pool for background work, a pool for I/O, a pool sized
 * to the CPUs for computation, one serial thread for work that must keep its order, and the main
 * thread's handler for results.
 */
public final class BackgroundExecutor {

    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(factory("bg"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(factory("io"));
    /**
     * At least two threads: a one-CPU device still gets 2, and an eight-core one gets 8.
     */
    private static final ExecutorService COMPUTE = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), factory("compute"));
    /**
     * A single thread, so tasks run one at a time in the order they were submitted.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(factory("serial"));
    private static Handler mainHandler;

    private BackgroundExecutor() {
    }

    private static ThreadFactory factory(final String name) {
        // Each factory has its own counter, so threads are numbered per pool, as in
        // "BackgroundExecutor-io-1" and then "BackgroundExecutor-io-2".
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, "BackgroundExecutor-" + name + "-" + count.incrementAndGet());
            // Daemon threads don't keep the JVM from exiting while they wait for work.
            thread.setDaemon(true);
            return thread;
        };
    }

    public static BackgroundExecutor getInstance() {
        return INSTANCE;
    }

    public static BackgroundExecutor getMainThread() {
        return INSTANCE;
    }

    /** The main thread's handler. */
    public synchronized Handler getHandler() {
        // Created on first use; the method is synchronized, so two threads asking at once get the
        // same Handler.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public Handler getMainHandler() {
        return getHandler();
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }

    public static ExecutorService getDefaultExecutor() {
        return EXECUTOR;
    }

    public static ExecutorService executor() {
        return EXECUTOR;
    }

    public static ExecutorService ioExecutor() {
        return IO;
    }

    public static ExecutorService computeExecutor() {
        return COMPUTE;
    }

    public static ExecutorService getSerialExecutor() {
        return SERIAL;
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void executeAsync(Runnable runnable) {
        execute(runnable);
    }

    public static void runAsync(Runnable runnable) {
        execute(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        execute(runnable);
    }

    public static void runOnBackground(Runnable runnable) {
        execute(runnable);
    }

    public static Future<?> submit(Runnable runnable) {
        // Unlike execute, an exception thrown by the task is kept in the returned Future instead
        // of reaching the thread's uncaught-exception handler.
        return EXECUTOR.submit(runnable);
    }

    public static void executeIo(Runnable runnable) {
        IO.execute(runnable);
    }

    public static void runOnIoThread(Runnable runnable) {
        executeIo(runnable);
    }

    public static void executeSerial(Runnable runnable) {
        SERIAL.execute(runnable);
    }

    public static void executeOnSerial(Runnable runnable) {
        executeSerial(runnable);
    }

    public static void runSerially(Runnable runnable) {
        executeSerial(runnable);
    }

    /** Posts to the main thread, even when called on it. */
    public static void post(Runnable runnable) {
        // Always queued, so the runnable runs after whatever is already waiting on the main
        // looper.
        INSTANCE.getHandler().post(runnable);
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs inline, before this method returns, so it can
        // overtake work that post queued earlier.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void runOnMain(Runnable runnable) {
        runOnMainThread(runnable);
    }
}
