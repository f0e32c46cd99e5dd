package com.renvozo.business.ads.core.view;

/** Told when the ad's countdown starts, with its length in milliseconds. */
public interface CountDownCallback {
    void onCountDown(long time);
}
