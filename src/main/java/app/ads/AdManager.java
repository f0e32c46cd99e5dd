/*
 * Gates and drives AdMob rewarded ads through a lazily created singleton. canShowAd combines a
 * stored ad-config switch with the VIP status. Both loadRewardedAd and showRewardedAd check it
 * first, and when it fails they report a synthetic AdError with code -1 to the caller's callback
 * without touching the SDK. The RewardedAd returned by loadRewardedAd is what showRewardedAd takes
 * later, and it is shown only once the SDK reports it loaded.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.renvozo.toolcollection.videoeditor.admob.ad.AppOpenManager;

import app.utils.VipChecker;
import prefs.Prefs;

public class AdManager {

    private final String tag = this.getClass().getSimpleName();
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AdManager instance;

    private AdManager() {

    }

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    public boolean canShowAd() {
        // adConfig is open && not Vip
        boolean adConfigIsOpen = !Prefs.getBoolean("key.is.ad.close", false);
        boolean notVip = !VipChecker.isVip();
        Log.d(tag, "canShowAd: adConfigIsOpen = " + adConfigIsOpen + ", notVip = " + notVip);
        return adConfigIsOpen && notVip;
    }

    /**
     * 加载AdMob激励广告
     */
    public RewardedAd loadRewardedAd(Application context, RewardLoadCallback rewardLoadCallback) {
        if (!canShowAd()) {
            AdError adError = new AdError(-1, "ad config is close", "mine domain");
            // Wrapping the error as a LoadAdError with no response info lets the config block
            // arrive through the same failure callback as SDK load errors.
            LoadAdError loadAdError = new LoadAdError(adError.getCode(), adError.getMessage(), adError.getDomain(), adError, null);
            rewardLoadCallback.onRewardedAdFailedToLoad(loadAdError);
            Log.d(tag, "showRewardedAd: adConfig can not show Ad");
            // Callers get null here and may pass it on to showRewardedAd, which then only logs.
            return null;
        }
        RewardedAd rewardedAd = new RewardedAd(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Loading is asynchronous, so the returned ad is usually not loaded yet, which is why
        // showRewardedAd checks isLoaded.
        rewardedAd.loadAd(new AdRequest.Builder().build(), rewardLoadCallback);
        return rewardedAd;
    }

    /**
     * 初始化AdMob广告
     */
    public void initAdMob(Application application) {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(application);
        // The request is built only to check and log whether this device counts as a test device.
        boolean testDevice = new AdRequest.Builder().build().isTestDevice(application);
        Log.d(tag, "initAdMob: " + testDevice);
        AppOpenManager.getInstance().init(application);
    }

    /**
     * 展示AdMob激励广告
     */
    public void showRewardedAd(RewardedAd rewardedAd, Activity activity, RewardOpenCallback rewardOpenCallback) {
        if (!canShowAd()) {
            AdError adError = new AdError(-1, "ad config is close", "mine domain");
            rewardOpenCallback.onRewardedAdFailedToShow(adError);
            Log.d(tag, "showRewardedAd: adConfig can not show Ad");
            return;
        }
        if (rewardedAd == null) {
            Log.d(tag, "showRewardedAd: rewardedAd == null");
            // A null ad returns without calling rewardOpenCallback, so the caller gets no failure
            // notice.
            return;
        }
        if (rewardedAd.isLoaded()) {
            rewardedAd.show(activity, rewardOpenCallback);
        } else {
            // As with a null ad, no callback fires here, so a caller waiting on rewardOpenCallback
            // hears nothing.
            Log.d(tag, "displayRewardedVideoAd: rewardedAd haven't been loaded");
        }
    }


}
