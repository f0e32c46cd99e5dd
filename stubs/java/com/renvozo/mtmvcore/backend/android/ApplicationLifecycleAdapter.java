package com.renvozo.mtmvcore.backend.android;

/**
 * Stand-in for the video engine's host contract (the engine is not part of this build): an
 * activity or fragment that hands its lifecycle to the engine's listener.
 */
public interface ApplicationLifecycleAdapter {
    AndroidLifecycleListener getLifecycleListener();

    void setLifecycleListener(AndroidLifecycleListener listener);
}
