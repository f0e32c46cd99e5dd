/*
 * HandlerThread with priority 10 that lets callers wait for its looper and register callbacks that
 * run once it is prepared. One lock object guards both the prepared flag and the listener list.
 * getLooper waits on it. onLooperPrepared sets the flag, wakes the waiters, and runs and drops the
 * pending listeners. A listener registered after that point runs at once on the registering
 * thread.
 */
package com.renvozo.library.analytics.sdk.job;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

class PreloadHandlerThread extends HandlerThread {
    private final Object mLocker;
    private boolean mPrepared;
    private List<PrepareListener> mPrepareListeners;

    public interface PrepareListener {
        void onLooperPrepared(HandlerThread bubblesLoaded);
    }

    PreloadHandlerThread(String name) {
        super(name, 10);
        this.mPrepared = false;
        this.mLocker = new Object();
    }

    // Blocks until the looper has been prepared.
    public Looper getLooper() {
        // The unlocked check is a fast path. The flag is checked again under the lock so a
        // notifyAll between the two checks cannot be missed. If the wait is interrupted, the stack
        // trace is printed and super.getLooper() is still called.
        if (!this.mPrepared) {
            synchronized (this.mLocker) {
                if (!this.mPrepared) {
                    try {
                        this.mLocker.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return super.getLooper();
    }

    protected void onLooperPrepared() {
        super.onLooperPrepared();
        synchronized (this.mLocker) {
            this.mPrepared = true;
            this.mLocker.notifyAll();
            // The list is detached before it is iterated, so each pending listener runs exactly
            // once. The listeners run on this thread while the lock is held.
            List<PrepareListener> listenerList = this.mPrepareListeners;
            if (listenerList != null) {
                this.mPrepareListeners = null;
                for (PrepareListener listener : listenerList) {
                    listener.onLooperPrepared(this);
                }
            }
        }
    }

    void registerPrepareListener(PrepareListener listener) {
        synchronized (this.mLocker) {
            if (this.mPrepared) {
                listener.onLooperPrepared(this);
                return;
            }
            List<PrepareListener> listenerList = this.mPrepareListeners;
            if (listenerList == null) {
                listenerList = new ArrayList();
            }
            // A listener equal to one already pending is not added again, so registering it twice
            // before preparation still calls it only once.
            if (!listenerList.contains(listener)) {
                listenerList.add(listener);
            }
            this.mPrepareListeners = listenerList;
        }
    }
}
