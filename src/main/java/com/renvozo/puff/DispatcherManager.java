/*
 * Routes upload contexts from every client to a TaskDispatcher that runs them on one shared thread
 * pool. getInstance lazily builds a single manager. Its constructor always creates
 * defaultDispatcher with a limit of one running task, and dispatch uses that dispatcher whenever
 * it is set, so every context goes to one queue whatever the client key, and uploads run one at a
 * time across clients.
 */
package com.renvozo.puff;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import util.Threads;

/**
 * 任务调度管理者
 */
public class DispatcherManager {
    private final HashMap<String, TaskDispatcher> dispatchers = new HashMap<>();
    /**
     * Declared volatile so that the unlocked first read in getInstance sees a fully constructed
     * manager.
     */
    private static volatile DispatcherManager instance;
    /**
     * Core size 1 with a SynchronousQueue buffers nothing: each submit goes to an idle thread or
     * starts a new one, and threads beyond the first exit after 60 idle seconds, so the
     * dispatchers, not this pool, limit concurrency.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, //采用无界线程池
            new SynchronousQueue<>(), Threads.threadFactory("Puff-thread", false));
    private SingleDispatcher defaultDispatcher;

    public DispatcherManager() {
        if (defaultDispatcher == null) {
            defaultDispatcher = new SingleDispatcher(executor, 1);
        }
    }

    public static DispatcherManager getInstance() {
        if (instance == null) {  //2次检验，减少加锁开销
            synchronized (DispatcherManager.class) {
                if (instance == null) {
                    instance = new DispatcherManager();
                }
            }
        }
        return instance;
    }

    public void dispatch(PuffContext context, String clientHashcode) {
        TaskDispatcher dispatcher;
        if (defaultDispatcher != null) {
            dispatcher = defaultDispatcher;
        } else {
            dispatcher = dispatchers.get(clientHashcode);
            if (dispatcher == null) {
                synchronized (this) {
                    dispatcher = dispatchers.get(clientHashcode);
                    if (dispatcher == null) {
                        int maxRunningTasks = context.getConfig().maxTaskSize;
                        dispatcher = new TaskDispatcher(executor, maxRunningTasks);
                        dispatchers.put(clientHashcode, dispatcher);
                    }
                }
            }
        }
        dispatcher.enqueue(context);
    }

    protected class SingleDispatcher extends TaskDispatcher {

        public SingleDispatcher(ExecutorService executor, int maxRunningTasks) {
            super(executor, maxRunningTasks);
        }
    }
}
