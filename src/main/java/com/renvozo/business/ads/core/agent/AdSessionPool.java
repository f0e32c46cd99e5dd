/*
 * Tracks ad loading work per ad position id on two executors: runLoad replaces any earlier load
 * for the same id, while runPrefetch starts a new prefetch only when none is pending for that id.
 * hasDone reports on the load side only. shutDown2 stops the load executor and forgets its
 * futures, and the next runLoad then builds a new executor.
 */
package com.renvozo.business.ads.core.agent;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadSession;
import com.renvozo.business.ads.utils.asyn.ThreadPoolManager;

import logging.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 广告请求池
 */
public class AdSessionPool {
    public static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Not final because runLoad swaps in a fresh executor after shutDown2 has shut this one down.
     */
    private static ExecutorService loadExecutor = ThreadPoolManager.createLoadExecutor();
    private static final ExecutorService prefetchExecutor = ThreadPoolManager.createPrefetchExecutor();

    private static final Map<String, Future<?>> loadFutures = new HashMap<>();
    private static final Map<String, Future<?>> prefetchFutures = new HashMap<>();

    /**
     * True when no load is recorded for the id (never started, or cleared by shutDown2) or when
     * the recorded future has finished, which includes being cancelled.
     */
    public static boolean hasDone(String adPositionId) {
        if (DEBUG) {
            Logger2.debug("AdSessionPool", "hasDone  adPositionId: [" + adPositionId + "]");
        }
        Future<?> f = loadFutures.get(adPositionId);
        return f == null || f.isDone();
    }

    public static void runLoad(String adPositionId, SyncLoadSession session) {
        if (DEBUG) {
            Logger2.debug("AdSessionPool", "runLoad  adPositionId: " + adPositionId + " mLoadExecutorService  =" + loadExecutor + " map = " + loadFutures.toString());
        }
        // A second load for the same id cancels the first, interrupting its thread if it is
        // running, so at most one tracked load exists per id.
        Future<?> previousFuture = loadFutures.get(adPositionId);
        if (previousFuture != null) {
            loadFutures.remove(adPositionId);
            previousFuture.cancel(true);
            if (DEBUG) {
                Logger2.debug("AdSessionPool", "runLoad  adPositionId: " + adPositionId + " delete =" + previousFuture);
            }
        }

        //关闭的时候 置空处理
        if (loadExecutor.isShutdown()) {
            loadExecutor = null;
            loadExecutor = ThreadPoolManager.createLoadExecutor();
        }
        if (DEBUG) {
            Logger2.debug("AdSessionPool", "runLoad  adPositionId: " + adPositionId + "  mLoadExecutorService.submit(session) " + loadExecutor);
        }
        Future<?> future = loadExecutor.submit(session);
        if (DEBUG) {
            Logger2.debug("AdSessionPool", "runLoad  adPositionId: " + adPositionId + " put f=" + future);
        }
        loadFutures.put(adPositionId, future);
    }

    public static void runPrefetch(String adPositionId, SyncLoadSession session) {
        if (DEBUG) {
            Logger2.debug("AdSessionPool", "runPrefetch  adPositionId: " + adPositionId + "mLoadExecutorService  =" + loadExecutor + " map = " + prefetchFutures.toString());
        }
        Future<?> future = prefetchFutures.get(adPositionId);
        // A prefetch still in progress makes this call a no-op, so the passed session is never
        // run; finished or cancelled prefetches are replaced by a new submission.
        if (future == null || future.isDone() || future.isCancelled()) {
            future = prefetchExecutor.submit(session);
            prefetchFutures.put(adPositionId, future);
            if (DEBUG) {
                Logger2.debug("AdSessionPool", "runPrefetch  adPositionId: " + adPositionId + " put f=" + future);
            }
        }
    }

    public static void shutDown2() {
        if (DEBUG) {
            Logger2.debug("AdSessionPool", "shutDown() called mLoadExecutorService=" + loadExecutor + " isShutdown = " + loadExecutor.isShutdown() + " isTerminated = " + loadExecutor.isTerminated());
        }
        // Only the load executor is shut down, and the prefetch executor and prefetchFutures stay
        // as they are. shutdown() lets tasks that were already submitted finish.
        loadExecutor.shutdown();
        loadFutures.clear();
    }
}
