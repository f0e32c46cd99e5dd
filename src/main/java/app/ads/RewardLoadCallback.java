package app.ads;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * A load callback that only logs. It is not abstract, so it can be passed as is.
 */
public class RewardLoadCallback extends RewardedAdLoadCallback {
    private final String tag = this.getClass().getSimpleName();

    @Override
    public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
        super.onRewardedAdFailedToLoad(loadAdError);
        Log.d(tag, "onRewardedAdFailedToLoad: ");
        String domain = loadAdError.getDomain();
        int code = loadAdError.getCode();
        String message = loadAdError.getMessage();
        ResponseInfo responseInfo = loadAdError.getResponseInfo();
        AdError cause = loadAdError.getCause();
        // The whole error goes to the shared "Ads" tag, not this class's tag.
        Log.d("Ads", loadAdError.toString());
    }

    @Override
    public void onRewardedAdLoaded() {
        super.onRewardedAdLoaded();
        Log.d(tag, "onRewardedAdLoaded: ");
    }
}
