package com.renvozo.mtmvcore.backend.android;

/**
 * Stand-in for the video engine's lifecycle listener type (the engine is not part of this
 * build): what a host activity or fragment forwards its lifecycle to.
 */
public interface AndroidLifecycleListener {
    /** The host (an ApplicationLifecycleAdapter) went to the background; the engine (not in this
     * build) has nothing to pause. */
    default void onPause(Object host) {
    }

    /** The host came back; nothing to resume without the engine. */
    default void onResume(Object host) {
    }

    /** The host is gone; nothing to release without the engine. */
    default void onDestroy(Object host) {
    }
}
