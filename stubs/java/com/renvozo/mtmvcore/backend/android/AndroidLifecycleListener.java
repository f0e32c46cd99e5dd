package com.renvozo.mtmvcore.backend.android;

/**
 * Stand-in for the video engine's lifecycle listener type (the engine is not part of this
 * build): what a host activity or fragment forwards its lifecycle to.
 *
 * @param <T> the host type
 */
public interface AndroidLifecycleListener<T> {
    void onResume(T host);

    void onPause(T host);

    void onDestroy(T host);
}
