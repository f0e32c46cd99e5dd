package util;

import android.os.Bundle;

/** Holds the arguments of a rewarded video ad from its manager until the player activity reads them. */
public final class StateBundleCache {
    private static final StateBundleCache INSTANCE = new StateBundleCache();
    private Bundle data;

    private StateBundleCache() {
    }

    public static StateBundleCache getInstance() {
        return INSTANCE;
    }

    public synchronized void setData(Bundle data) {
        this.data = data;
    }

    public synchronized Bundle getData() {
        return data;
    }

    public synchronized Bundle getBundle() {
        return data;
    }

    public synchronized void clear() {
        data = null;
    }
}
