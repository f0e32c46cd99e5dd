package com.renvozo.ibon.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The print module's background threads.
 */
public class ThreadPoolUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void runAsync(Runnable task) {
        EXECUTOR.execute(task);
    }

    /** Runs the task in the background; the future lets the caller cancel it. */
    public static Future<?> runAsync2(Runnable task) {
        return EXECUTOR.submit(task);
    }
}
