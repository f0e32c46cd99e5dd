/*
 * Collects MessageQueue idle handlers from any thread and registers them on the engine thread's
 * queue. The first add creates the chain and posts one manager at the front of the JobEngine
 * scheduler. Later adds append to that chain until the posted run drains it and sets it back to
 * null, so the next add posts a new run.
 */
package com.renvozo.library.analytics.sdk.job;

import android.os.Looper;
import android.os.MessageQueue;

import androidx.annotation.GuardedBy;

import com.renvozo.library.analytics.sdk.utils.SingleChain;

public class IdleHandlerManager implements Runnable {
    private static final Object LOCK = new Object();
    @GuardedBy("LOCK")
    private static SingleChain<MessageQueue.IdleHandler> mChain;

    private IdleHandlerManager() {
    }

    public static void add(MessageQueue.IdleHandler handler) {
        synchronized (LOCK) {
            if (mChain == null) {
                mChain = SingleChain.with(handler);
                JobEngine.scheduler().postAtFront(new IdleHandlerManager());
                return;
            }
            mChain.append(handler);
        }
    }

    // Runs on the engine thread and registers all pending handlers with its message queue.
    public void run() {
        synchronized (LOCK) {
            if (mChain == null) {
                return;
            }
            for (SingleChain<MessageQueue.IdleHandler> node = mChain; node != null; node = node.next()) {
                // Looper.myQueue() is the queue of the thread executing run, which is the engine
                // thread because this runnable only reaches run through the JobEngine scheduler.
                Looper.myQueue().addIdleHandler(node.mNode);
            }
            mChain = null;
        }
    }
}
