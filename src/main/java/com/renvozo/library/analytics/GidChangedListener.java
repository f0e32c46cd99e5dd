package com.renvozo.library.analytics;

/** Told when the device's analytics id (gid) is set or changes. */
public interface GidChangedListener {
    void onGidChanged(String gid, int status);
}
