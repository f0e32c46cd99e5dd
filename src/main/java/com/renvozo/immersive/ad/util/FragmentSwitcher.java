package com.renvozo.immersive.ad.util;

import android.os.SystemClock;

/** Lets one ad page launch through at a time: a second launch within 500 ms is dropped. */
public final class FragmentSwitcher {
    private static final long MIN_INTERVAL_MS = 500;
    private static long lastLaunch = -MIN_INTERVAL_MS;

    public static synchronized boolean canLaunch() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastLaunch < MIN_INTERVAL_MS) {
            return false;
        }
        lastLaunch = now;
        return true;
    }
}
