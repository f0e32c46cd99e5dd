package com.renvozo.business.ads.core.callback.backgroundcallback;

/** Told that the splash starts getting its ad, and whether it is the background hot-start one. */
public interface MtbAdDataStartGetCallback {
    void adDataStartGet(boolean hotshot);
}
