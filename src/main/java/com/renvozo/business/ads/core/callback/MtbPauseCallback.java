package com.renvozo.business.ads.core.callback;

/** Told when the ad view pauses. */
public interface MtbPauseCallback {
    void onPause();
}
