/*
 * Lifecycle observer that writes one Logger2 entry for each of six lifecycle events of the owner
 * it is added to: create, start, resume, pause, stop and destroy.
 */
package com.renvozo.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import logging.Logger2;

@Deprecated
public class LoggerLife implements LifecycleObserver {
    private String tag;

    /**
     * The log tag is "【LoggerLife】【tag】" and the message is the event name wrapped in rows of
     * asterisks, so entries stand out in the log.
     */
    private void logEvent(String event) {
        Logger2.log("【LoggerLife】【" + tag + "】", " ********************* " + event + " ********************* ");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onCreate() {
        logEvent("onCreate");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        logEvent("onDestroy");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        logEvent("onPause");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        logEvent("onResume");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        logEvent("onStart");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        logEvent("onStop");
    }
}
