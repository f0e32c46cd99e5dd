package com.google.android.gms.ads;

/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central). Ad networks are not
 * rebuilt here: every request ends with no fill, so the app's own ad code runs its fallback path.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
        onAdFailedToLoad(error.getCode());
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }
}
