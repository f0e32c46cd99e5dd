package com.renvozo.business.ads.core.view;

/** Told when the ad's countdown starts, with its length in milliseconds. */
public interface CountDownCallback {
    void onCountDown(long time);

    /**
     * Ends the ad after delayMills (0: at once), going on to the app as the countdown's end does.
     * Only the shown ad's own callback (StartupAdClient.getAdView) has an ad to end.
     */
    default void dismiss(long delayMills) {
    }
}
