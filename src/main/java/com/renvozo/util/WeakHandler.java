/*
 * Dispatches messages to a target held only through a weak reference, so a queued message does not
 * keep that object alive. Subclasses implement onMessage, which runs only while the target still
 * exists.
 */
package com.renvozo.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> reference;

    public WeakHandler(T t) {
        this.reference = new WeakReference<>(t);
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the target has been collected, incoming messages are silently dropped.
        T mOuter = reference.get();
        if (mOuter != null) {
            onMessage(mOuter, msg);
        }
    }

    public abstract void onMessage(T t, Message msg);
}
