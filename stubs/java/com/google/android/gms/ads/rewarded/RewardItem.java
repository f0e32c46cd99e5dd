package com.google.android.gms.ads.rewarded;

/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central). Ad networks are not
 * rebuilt here: every request ends with no fill, so the app's own ad code runs its fallback path.
 */
public interface RewardItem {
    String getType();

    int getAmount();
}
