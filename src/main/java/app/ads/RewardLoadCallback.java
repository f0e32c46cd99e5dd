/*
 * Logs AdMob rewarded-ad load results and, when built with a dsp, forwards AdLoadListener success
 * and failure to it. The no-argument constructor leaves dsp, params and position null, so
 * onAdLoaded and onFailed then only log, printing null for those values. The SDK callbacks
 * onRewardedAdLoaded and onRewardedAdFailedToLoad only log and never reach the dsp.
 */
package app.ads;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.cpm.CpmDsp;

import adcallback.AdLoadListener;

/**
 * A load callback that only logs. It is not abstract, so it can be passed as is. Built for a DFP
 * reward ad, it also tells that network's dsp whether the ad loaded.
 */
public class RewardLoadCallback extends RewardedAdLoadCallback implements AdLoadListener {
    private final String tag = this.getClass().getSimpleName();
    private CpmDsp dsp;
    private SyncLoadParams syncLoadParams;
    private String adPositionId;

    public RewardLoadCallback() {
    }

    public RewardLoadCallback(CpmDsp dsp, SyncLoadParams syncLoadParams, String adPositionId) {
        this.dsp = dsp;
        this.syncLoadParams = syncLoadParams;
        this.adPositionId = adPositionId;
    }

    @Override
    public void onAdLoaded() {
        Log.d(tag, "onAdLoaded: " + adPositionId);
        // The dsp is null when the no-argument constructor was used, and this check keeps that
        // logging-only path from throwing.
        if (dsp != null) {
            dsp.onDspSuccess();
        }
    }

    @Override
    public void onFailed(int code, String error) {
        Log.d(tag, "onFailed: " + adPositionId + " " + code + " " + error + " " + syncLoadParams);
        if (dsp != null) {
            // Only the numeric code reaches the dsp; the error text and syncLoadParams go only to
            // the log.
            dsp.onDspFailure(code);
        }
    }

    @Override
    public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
        super.onRewardedAdFailedToLoad(loadAdError);
        Log.d(tag, "onRewardedAdFailedToLoad: ");
        String domain = loadAdError.getDomain();
        int code = loadAdError.getCode();
        String message = loadAdError.getMessage();
        ResponseInfo responseInfo = loadAdError.getResponseInfo();
        AdError cause = loadAdError.getCause();
        // The whole error, with domain, code and cause, is logged under the fixed "Ads" tag rather
        // than the class tag.
        Log.d("Ads", loadAdError.toString());
    }

    @Override
    public void onRewardedAdLoaded() {
        super.onRewardedAdLoaded();
        Log.d(tag, "onRewardedAdLoaded: ");
    }
}
