/*
 * Stores the current time under "key.time.reward.ad.showed" whenever a rewarded ad opens;
 * subclasses supply the remaining callbacks.
 */
package app.ads;

import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import prefs.Prefs;

public abstract class RewardOpenCallback extends RewardedAdCallback {

    @Override
    public void onRewardedAdOpened() {
        super.onRewardedAdOpened();
        long timeMillis = System.currentTimeMillis();
        Prefs.putLong("key.time.reward.ad.showed", timeMillis);
    }
}
