/*
 * Process-wide singleton that passes camera lifecycle events to registered listeners. Adding,
 * removing and dispatching all synchronize on the one instance, so registration never interleaves
 * with a dispatch.
 */
package com.renvozo.app.meitucamera.event;

import java.util.HashSet;
import java.util.Set;

import controller.CameraEventListener;

public class CameraEventDispatcher {
    private static volatile CameraEventDispatcher instance;
    private Set<CameraEventListener> listeners = new HashSet<>();

    private CameraEventDispatcher() {
    }

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to threads
     * that skip the lock.
     */
    public static CameraEventDispatcher getInstance() {
        if (instance == null) {
            synchronized (CameraEventDispatcher.class) {
                if (instance == null) {
                    instance = new CameraEventDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Null is ignored, and adding a listener already in the set has no effect.
     */
    public synchronized void addListener(CameraEventListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    public synchronized void dispatchEvent(CameraEvent event) {
        // Iterates over a copy, so a listener that adds or removes listeners inside its callback
        // causes no ConcurrentModificationException. Order among listeners is unspecified.
        for (CameraEventListener l : new HashSet<>(listeners)) {
            if (l != null) {
                l.onCameraEvent(event);
            }
        }
    }

    public synchronized void removeListener(CameraEventListener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }
}
