package com.renvozo.meitupic.meltenor.core.downloadservice;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks queued items and runs each one on a fixed thread pool.
 * Subclasses are notified when items are enqueued, executed, completed or cancelled.
 *
 * @see DownloadQueue.QueuedTask
 * @see DownloadQueue#add
 */

public abstract class DownloadQueue<E> {

    /**
     * Created on first enqueue, and created again after reset has shut it down.
     */
    private ExecutorService  executor;
    /**
     * Priorities count down from 0. Each enqueue takes the current value and then decrements it,
     * so later items get lower numbers.
     */
    private AtomicInteger    counter = new AtomicInteger(0); // the priority number.

    protected final List<E> items   = new LinkedList<>(); // all being executed & waiting-to-be-executed tasks.

    protected DownloadQueue() {
    }

    /**
     * Tracks and submits the item, or re-queues its waiting task with a new priority
     * if the item is already tracked.
     *
     * @return true if the item was submitted or re-queued.
     */
    private boolean enqueue(@NonNull E e, int priority) {
        // The pool is rebuilt here after the last tracked item finishes and reset shuts it down.
        if (executor == null || executor.isShutdown()) {
            executor = createExecutor(getProcessorCount());
        }
        QueuedTask task = new QueuedTask(e, priority);
        // not tracked yet: track it and submit it.
        if (!items.contains(e)) {
            items.add(e);
            executor.execute(task);
            return true;
        }
        // already tracked: only a task still waiting in the executor can be re-queued.
        BlockingQueue<Runnable> queued = ((ThreadPoolExecutor) executor).getQueue();
        // The queue lookup uses QueuedTask.equals, which compares only items. A new task therefore
        // matches the waiting one. An item that is already running is not in the queue, so this
        // returns false and no hook is called.
        if (!queued.contains(task)) {
            return false;
        }
        try {
            if (queued.remove(task)) {
                // The waiting task is replaced by the new one, which gets a fresh, lower number.
                task.priority = counter.getAndDecrement(); // update the priority.
                queued.offer(task);                        // re-queue the task.
                return true;
            }
            return false;
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the stored instance rather than the argument, so onCancel receives the tracked
     * objects. Returns null if the item is not tracked.
     */
    private E remove(@NonNull E e) {
        for (int i = 0; i < items.size(); i++) {
            E existed = items.get(i);
            if (existed.equals(e)) {
                items.remove(i);
                return existed;
            }
        }
        return null;
    }

    private ThreadPoolExecutor newPool(int processorCount) {
        return new ThreadPoolExecutor(processorCount, processorCount, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>());
    }

    /**
     * When the manager is busy, the caller's list is reversed in place and returned. When it is
     * idle and there are more items than processors, the first processorCount items keep their
     * order. The rest of the list is then read from the end back to index processorCount.
     */
    private List<E> trimBatch(@NonNull List<E> items) {
        // if not idle, reverse the entire list.
        if (!MaterialDownloadManager.getInstance().isIdle()) {
            Collections.reverse(items);
            return items;
        }
        int processorCount = MaterialDownloadManager.getInstance().getProcessorCount();
        int originSize = items.size();
        // if do not need to trim
        if (originSize <= processorCount) {
            return items;
        }
        List<E> trimmed = new ArrayList<>();
        for (int i = 0; i < processorCount; i++) {
            trimmed.add(items.get(i));
        }
        for (int i = originSize - 1; i > processorCount - 1; i--) {
            trimmed.add(items.get(i));
        }
        return trimmed;
    }

    /**
     * shutdown lets tasks that were already submitted finish. Setting the counter back to 0
     * restarts priorities for the next batch.
     */
    private void reset() {
        if (executor != null) {
            executor.shutdown();
        }
        counter.set(0);
    }

    /**
     * enqueue an item
     *
     * @param e item
     * @return the item which actually be enqueued.
     */
    public E add(@NonNull E e) {
        // The tracked list and the executor are only touched under this lock. onEnqueue also runs
        // while the lock is held.
        synchronized (items) {
            if (enqueue(e, counter.get())) {
                List<E> enqueueList = new ArrayList<>();
                enqueueList.add(e);
                // Decremented only when the item was actually enqueued.
                counter.decrementAndGet();
                onEnqueue(enqueueList);
                return e;
            } else {
                return null;
            }
        }
    }

    /**
     * enqueue all items
     *
     * @return the items which actually be enqueued.
     */
    public List<E> addAll(@NonNull List<E> items) {
        synchronized (this.items) {
            List<E> trimmedItems = trimBatch(items);
            List<E> enqueueList = null;
            // Priorities follow position in the batch. With the counter at 0 and 3 items, the
            // items get 0, -1 and -2, and the counter ends at -3 even if some items were not
            // enqueued.
            final int initialPriority = counter.get();
            for (int i = 0, len = trimmedItems.size(); i < len; i++) {
                E e = trimmedItems.get(i);
                if (enqueue(e, initialPriority - i)) {
                    if (enqueueList == null) {
                        enqueueList = new ArrayList<>();
                    }
                    enqueueList.add(e);
                }
            }
            counter.addAndGet(-trimmedItems.size());
            if (enqueueList != null) {
                onEnqueue(enqueueList);
            }
            // Null, not an empty list, when nothing was enqueued.
            return enqueueList;
        }
    }

    /**
     * Untracked items are ignored. A cancelled task that is still waiting finds its item gone and
     * exits without onComplete. A running one skips onComplete when it finishes.
     */
    public void cancel(@NonNull List<E> items) {
        synchronized(this.items) {
            List<E> cancelList = null;
            for (E e : items) {
                E removed = remove(e);
                if (removed != null) {
                    if (cancelList == null) {
                        cancelList = new ArrayList<>();
                    }
                    cancelList.add(removed);
                }
            }
            if (cancelList != null) {
                onCancel(cancelList);
            }
        }
    }

    protected abstract void onCancel(@NonNull List<E> items);

    protected abstract void onEnqueue(@NonNull List<E> items);

    protected abstract void onComplete(E e);

    protected abstract void onExecute(E e);

    protected abstract boolean shouldExecute(E e);

    public ThreadPoolExecutor createExecutor(int processorCount) {
        return newPool(processorCount);
    }

    public int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Counts only waiting tasks; running ones are not included.
     */
    public boolean isIdle() {
        // case 1 : never new executor
        if (executor == null) {
            return true;
        }
        // case 2: idle
        return ((ThreadPoolExecutor) executor).getQueue().isEmpty();
    }

    private class QueuedTask implements Runnable, Comparable<QueuedTask> {

        E item;
        int priority;

        QueuedTask(E item, int priority) {
            this.item = item;
            this.priority = priority;
        }

        @Override
        public int compareTo(@NonNull QueuedTask another) {
            // Lower numbers sort first.
            int anotherPriority = another.priority;
            if (priority > anotherPriority) {
                return 1;
            } else if (priority < anotherPriority) {
                return -1;
            }
            return 0;
        }

        /**
         * Two tasks are equal when their items are equal.
         *
         * @return true if 2 items are same.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (item != null) {
                try {
                    return item.equals(((QueuedTask) obj).item);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        public void run() {
            // onComplete is skipped if the item was cancelled before or during execution.
            boolean shouldComplete = true;
            try {
                // not exist anymore
                synchronized (items) {
                    if (!items.contains(item)) {
                        shouldComplete = false;
                        return;
                    }
                }
                // Runs outside the lock, so slow work does not block add or cancel.
                if (shouldExecute(item)) {
                    onExecute(item);
                }
                // remove self from the list
                synchronized(items) {
                    if (items.contains(item)) {
                        items.remove(item);
                    } else {
                        shouldComplete = false;
                    }
                    // Removing the last tracked item shuts down the pool from inside one of its
                    // own threads. shutdown does not interrupt this task.
                    if (items.size() <= 0) {
                        reset();
                    }
                }
            } finally {
                // call complete
                if (shouldComplete) {
                    onComplete(item);
                }
            }
        }
    }
}
