/*
 * Wraps one Google Mobile Ads rewarded video for a single placement and turns the SDK's callbacks
 * into the app's AdLoadListener and AdShowCallback. loadRewardVideoAd2 stores the load listener
 * and creates a fresh RewardedAd on the main thread. showRewardVideoAd2 stores the show callback
 * and plays the ad only once the SDK reports it as loaded. The private helpers send load and show
 * outcomes to whichever callbacks are currently stored. The showSuccess flag decides at close time
 * whether a skip is also reported.
 */
package app.dfp.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;

import com.renvozo.util.ActivityUtils;
import logging.Logger2;

import adcallback.AdLoadListener;
import listener.AdShowCallback;

import app.ads.reward.CallbackUtil;

import ads.analytics.AdAnalytics;

public class DfpRewardVideoAd {
    private static final boolean DEBUG = Logger2.DEBUG;
    private static final String TAG = "DfpRewardVideoAd";

    /**
     * Replaced on each load, so a later load discards the earlier ad, and show plays only the most
     * recent one.
     */
    private RewardedAd rewardedAd;
    private AdLoadListener adLoadCallback;
    private AdShowCallback showCallback;
    private Context context;
    private SyncLoadParams syncLoadParams;
    /**
     * Reset at the start of each show and set only when the reward is earned, so at close time it
     * separates a completed view from a skipped one.
     */
    private boolean showSuccess;


    public DfpRewardVideoAd(Context context, SyncLoadParams syncLoadParams) {
        this.context = context;
        this.syncLoadParams = syncLoadParams;
    }

    private void onAdClosed2(){
        if (DEBUG) Logger2.log(TAG, "onAdClosed() called mRewardAdShowCallback: " +
                showCallback + ", mShowSuccess: " + showSuccess);
        // Without a stored show callback a close is only logged. With one, a close without a
        // reward reports onSkippedVideo first, and onAdClosed comes last in both branches.
        if (showCallback != null) {
            if (DEBUG) Logger2.log(TAG, "onAdClosed() called");
            if (showSuccess) {
                showCallback.onAdClosed();
            } else {
                showCallback.onSkippedVideo();
                showCallback.onAdClosed();
            }
        }
    }

    private void onLoadFailure2(int reasonCode,String msg){
        if (DEBUG) Logger2.log(TAG, "onLoadFailure() called with: errorCode = [" + reasonCode + "], msg = [" + msg + "], mAdLoadCallback = [" + adLoadCallback + "]");
        // SDK load errors arrive with their numeric code and a null message; a local exception
        // arrives as -1005 with its text.
        CallbackUtil.notifyFailure(adLoadCallback, reasonCode, msg);
    }

    private void onAdLoadSuccess2(){
        if (DEBUG) Logger2.log(TAG, "onAdLoadSuccess() called mAdLoadCallback: " + adLoadCallback);
        if (adLoadCallback != null) {
            adLoadCallback.onAdLoaded();
        }
    }

    private void onShowFailure2(int code,String msg){
        if (DEBUG) Logger2.log(TAG, "onShowFailure() called mRewardAdShowCallback:"  + showCallback
                + ", code = [" + code + "], message = [" + msg + "]");
        CallbackUtil.notifyFailure(showCallback, code, msg);
    }

    private void onShowSuccess2(){
        if (DEBUG) Logger2.log(TAG, "onShowSuccess() called mAdShowCallback:"  + showCallback);
        showSuccess = true;
        if (showCallback != null) {
            if (DEBUG) Logger2.log(TAG, "onShowSuccess() called");
            showCallback.onShowSuccess();
        }
    }

    /**
     * 加载激励视频
     *
     * @param posId           广告位ID
     * @param appID           媒体ID
     */
    public void loadRewardVideoAd2(final String posId,String appID, AdLoadListener loadCallback) {
        if (DEBUG) Logger2.log(TAG, "loadRewardVideoAd() called with: posId = [" + posId + "], appID = [" + appID + "], loadCallback = [" + loadCallback + "]");
        // Arguments are checked before anything is stored, so a rejected call keeps the previous
        // listener and ad; the -1002 failure goes through CallbackUtil even when the listener
        // itself is null.
        if (TextUtils.isEmpty(posId) || loadCallback == null) {
            if (DEBUG) Logger2.log(TAG, "loadRewardVideoAd() called with: posId is null or loadCallback is null");
            CallbackUtil.notifyFailure(loadCallback, -1002, "load params is null");
            return;
        }

        // Stored before loading starts because SDK callbacks reach the listener only through this
        // field; a newer load replaces it, so results of an earlier pending load go to the newer
        // listener.
        this.adLoadCallback = loadCallback;
        try {
            if (DEBUG) Logger2.log(TAG, "loadRewardVideoAd() called runnable start");
            ActivityUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) Logger2.log(TAG, "loadRewardVideoAd() called runnable end");
                    rewardedAd = new RewardedAd(context, posId);
                    rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onRewardedAdLoaded() {
                            if (DEBUG) Logger2.log(TAG, "onRewardedAdLoaded() called");
                            onAdLoadSuccess2();
                        }

                        @Override
                        public void onRewardedAdFailedToLoad(int i) {
                            if (DEBUG) Logger2.log(TAG, "onRewardedAdFailedToLoad() called with: i = [" + i + "]");
                            onLoadFailure2(i, null);
                        }
                    });
                 }
            });
        } catch (Throwable e) {
            if (DEBUG) Logger2.log(TAG, "loadRewardVideoAd() called with: e = [" + e.toString() + "]");
            onLoadFailure2(-1005, e.toString());
        }
    }


    /**
     * 播放激励视频
     */
    public void showRewardVideoAd2(Activity activity, AdShowCallback showCallback) {
        if (DEBUG) Logger2.log(TAG, "showRewardVideoAd() called with: activity = [" + activity + "], showCallback = [" + showCallback + "]");
        if (activity == null || showCallback == null) {
            if (DEBUG) Logger2.log(TAG, "showRewardVideoAd() called with: activity cannot is null");
            CallbackUtil.notifyFailure(showCallback, -1002, "show params is null");
            return;
        }

        // Cleared before the new callback is stored, so a reward earned in an earlier show cannot
        // mark this one as completed.
        showSuccess = false;
        this.showCallback = showCallback;
        try {
            // Show needs a prior load that the SDK has marked as loaded; otherwise the callback
            // gets -1003 at once and nothing is displayed.
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                rewardedAd.show(activity, new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        if (DEBUG) Logger2.log(TAG, "onRewardedAdOpened() called");
                        // The impression is logged when the ad opens, not when the reward is
                        // earned, so a skipped video still counts.
                        AdAnalytics.logImpression2(syncLoadParams,null);
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        if (DEBUG) Logger2.log(TAG, "onRewardedAdClosed() called");
                        onAdClosed2();
                    }

                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        if (DEBUG) Logger2.log(TAG, "onUserEarnedReward() called with: rewardItem = [" + rewardItem + "]");
                        onShowSuccess2();
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int i) {
                        if (DEBUG) Logger2.log(TAG, "onRewardedAdFailedToShow() called with: i = [" + i + "]");
                        onShowFailure2(i,null);
                    }
                });
            } else {
                if (DEBUG) Logger2.log(TAG, "showRewardVideoAd() called with: mRewardVideoAd is null or not loaded");
                onShowFailure2(-1003,"reward not load");
            }
        } catch (Throwable e) {
            if (DEBUG) Logger2.log(TAG, "showRewardVideoAd() called with: e = [" + e.toString() + "]");
            // Any exception from checking or showing is reported as -1006 with its text, and by
            // this point the new show callback is already stored.
            onShowFailure2(-1006,e.toString());
        }

    }
}
