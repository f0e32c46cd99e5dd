/*
 * Relays pause, resume and destroy events from an androidx Lifecycle to an
 * AndroidLifecycleListener, passing along the adapter given at construction. The adapter is held
 * weakly, so once it has been collected each event is dropped without logging. While the adapter
 * lives, each event is logged and then forwarded if a listener has been set. setListener can be
 * called at any time and applies to later events.
 */
package com.renvozo.video.editor.activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.renvozo.mtmvcore.backend.android.AndroidLifecycleListener;
import com.renvozo.mtmvcore.backend.android.ApplicationLifecycleAdapter;
import com.renvozo.pug.core.PugLog;

import java.lang.ref.WeakReference;

/**
 * 监听 Activity 生命周期，并转发给 AndroidLifecycleListener
 */
public class MTMVActivityLifecycle implements LifecycleObserver {

    private boolean resumed = false;

    private AndroidLifecycleListener lifecycleListener;

    /**
     * Weak so that this observer does not keep the adapter alive.
     */
    @NonNull
    private WeakReference<ApplicationLifecycleAdapter> adapterRef;
    /**
     * Captured at construction so that log lines can name the adapter's class.
     */
    private final String className; // 用于日志输出

    public MTMVActivityLifecycle(@NonNull ApplicationLifecycleAdapter adapter) {
        this.adapterRef = new WeakReference<>(adapter);
        this.className = adapter.getClass().getName();
    }

    public AndroidLifecycleListener getListener() {
        return lifecycleListener;
    }

    public boolean isResumed() {
        return this.resumed;
    }

    public void setListener(AndroidLifecycleListener listener) {
        PugLog.recordLevel1("MTMVActivityLifecycle", "set: " + "AndroidLifecycleListener");
        this.lifecycleListener = listener;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        ApplicationLifecycleAdapter adapter = adapterRef.get();
        if (adapter != null) {
            PugLog.recordLevel1("MTMVActivityLifecycle", "onDestroy: " + className);
            if (lifecycleListener != null) {
                lifecycleListener.onDestroy(adapter);
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause() {
        ApplicationLifecycleAdapter adapter = adapterRef.get();
        if (adapter != null) {
            PugLog.recordLevel1("MTMVActivityLifecycle", "onPause: " + className);
            if (lifecycleListener != null) {
                lifecycleListener.onPause(adapter);
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        ApplicationLifecycleAdapter adapter = adapterRef.get();
        if (adapter != null) {
            PugLog.recordLevel1("MTMVActivityLifecycle", "onResume: " + className);
            if (lifecycleListener != null) {
                // Set only when a resume actually reaches a listener; a resume with no listener or
                // no adapter leaves the flag as it was.
                resumed = true;
                lifecycleListener.onResume(adapter);
            }
        }
    }
}
