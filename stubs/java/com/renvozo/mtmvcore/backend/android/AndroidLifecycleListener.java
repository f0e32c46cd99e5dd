package com.renvozo.mtmvcore.backend.android;

/**
 * Stand-in for the video engine's lifecycle listener type (the engine is not part of this
 * build): what a host activity or fragment forwards its lifecycle to.
 */
public interface AndroidLifecycleListener {
}
