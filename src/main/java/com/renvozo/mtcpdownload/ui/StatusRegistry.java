/*
 * Routes status updates to callbacks grouped under a string key. addListener registers a callback
 * for a key and removeListener drops it. dispatchStatus passes an AppInfo to each callback for
 * that key, in registration order. The map and lists are plain collections accessed without
 * locking.
 */
package com.renvozo.mtcpdownload.ui;

import com.renvozo.mtcpdownload.entity.AppInfo;
import com.renvozo.mtcpdownload.ui.callback.StatusCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class StatusRegistry {

    private static volatile StatusRegistry instance;
    /**
     * A key's list stays in the map after its last callback is removed; dispatchStatus then finds
     * it empty and returns.
     */
    private HashMap<String, ArrayList<StatusCallback>> listenersByKey = new HashMap<>();

    private StatusRegistry() {

    }

    public static StatusRegistry getInstance() {
        if (instance == null) {
            synchronized (StatusRegistry.class) {
                if (instance == null) {
                    instance = new StatusRegistry();
                }
            }
        }
        return instance;
    }

    public void dispatchStatus(String key, AppInfo info) {
        ArrayList<StatusCallback> listeners = listenersByKey.get(key);
        if (listeners == null
                || listeners.size() <= 0) {
            return;
        }
        // Callbacks run synchronously on the thread that called dispatchStatus.
        for (StatusCallback listener : listeners) {
            listener.onStatusChange(info);
        }
    }

    public void addListener(String key, StatusCallback listener) {
        ArrayList<StatusCallback> listeners = listenersByKey.get(key);
        if (listeners == null) {
            listeners = new ArrayList<>();
            listenersByKey.put(key, listeners);
        }
        // A duplicate registration is ignored, matched by equals, so each callback is notified
        // once per dispatch.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    public void removeListener(String key, StatusCallback listener) {
        ArrayList<StatusCallback> lists = listenersByKey.get(key);
        if (lists == null || lists.size() <= 0) {
            return;
        }
        lists.remove(listener);
    }


}
