/*
 * Loads and shows app-open ads when the whole app returns to the foreground. init registers this
 * single shared instance for activity callbacks, which track the activity to show on, and for
 * process lifecycle events, whose ON_START calls showAdIfAvailable. An ad is shown only if one was
 * loaded within four hours, none is already showing, and the cooldowns, the open-count check and
 * AdManager all allow it; otherwise, when no usable ad exists, a new load starts. Dismissing a
 * shown ad clears it and starts the next load, so at most one loaded ad is held at a time.
 */
package com.renvozo.toolcollection.videoeditor.admob.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

import app.ads.AdManager;
import prefs.Prefs;

/**
 * Prefetches App Open Ads.
 */
public class AppOpenManager implements
        LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Static so every path sees one flag; set when an ad appears on screen and cleared when it is
     * dismissed.
     */
    private static boolean isShowingAd = false;

    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final String tag = this.getClass().getSimpleName();

    /**
     * Activity the ad is shown over; updated on start and resume, and cleared when any activity is
     * destroyed.
     */
    private Activity currentActivity;


    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile AppOpenManager instance = null;
    private Application application;



    private AppOpenManager() {
    }


    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }


    public static AppOpenManager getInstance() {
        if (instance == null) {
            synchronized (AppOpenManager.class) {
                if (instance == null) {
                    instance = new AppOpenManager();
                }
            }
        }
        return instance;
    }

    /**
     * Check if at least 6 minutes have passed since the last app open ad.
     */
    private boolean isOpenAdCooldownOver() {
        // Integer division floors the minutes: shown 5 min 59 s ago gives 359 s, which becomes 5,
        // so false; 7 min ago gives 420 s, which becomes 7, so true.
        long timeSinceLast = Prefs.getLong("key.time.open.ad.showed");
        long time = (System.currentTimeMillis() - timeSinceLast) / 1000 / 60;
        return time >= 6;
    }

    private boolean isFrequentUser() {
        // A missing key reads as 0, so the user must have at least 4 recorded opens.
        int timeUserOpenApp = Prefs.getInt("key.times.user.open.app", 0);
        return timeUserOpenApp > 3;
    }

    /**
     * Check if at least 5 minutes have passed since the last reward ad.
     */
    private boolean isRewardAdCooldownOver() {
        long timeSinceLast = Prefs.getLong("key.time.reward.ad.showed");
        long time = (System.currentTimeMillis() - timeSinceLast) / 1000 / 60;
        return time >= 5;
    }


    /**
     * Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
     */
    private long loadTime = 0;
    private final boolean debugMode = false;

    /**
     * Utility method to check if ad was loaded within the last n hours.
     */
    private boolean wasLoadedWithinHours(long numHours) {
        // Zero means no ad has loaded yet, so nothing is fresh.
        if (this.loadTime == 0) {
            return false;
        }

        long dateDifference = (new Date()).getTime() - this.loadTime;
        // With debugMode false, 4 hours gives 4 × 3,600,000 = 14,400,000 ms; in debug mode each
        // "hour" is only 10 minutes.
        long numMilliSecondsPerHour = debugMode ? 600000 : 3600000;
        return dateDifference < (numMilliSecondsPerHour * numHours);
    }

    /**
     * Returns early when a fresh ad is held, so a valid ad is not replaced; init must run first
     * because the load uses the stored application.
     */
    public void loadAd() {
        if (isAdAvailable()) {
            return;
        }


        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAppOpenAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                // The load time stamped here is what wasLoadedWithinHours measures the four-hour
                // window against.
                loadTime = (new Date()).getTime();

                Log.d(tag, "onAppOpenAdLoaded: " + ad.getResponseInfo().toString());
            }

            @Override
            public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                Log.d(tag, "onAppOpenAdFailedToLoad: ");
            }
        };

        AdRequest request = createAdRequest();

        AppOpenAd.load(
                application, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public void init(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Check if app open ad is available to show.
     */
    public boolean isAdAvailable() {

        Log.d(tag, "isAdAvailable: isShowingAd : " + isShowingAd);
        Log.d(tag, "isAdAvailable: mAppOpenAd = " + appOpenAd);
        Log.d(tag, "isAdAvailable: wasLoadTimeLessThanNHoursAgo : " + wasLoadedWithinHours(4));


        // The showing flag is only logged here; showAdIfAvailable checks it separately.
        return appOpenAd != null && wasLoadedWithinHours(4);
    }

    /**
     * Show the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            // When any gate below fails, the loaded ad is kept for a later foreground event rather
            // than reloaded.
            if (!isOpenAdCooldownOver()) {
                return;
            }
            if (!isFrequentUser()) {
                return;
            }

            if (!isRewardAdCooldownOver()) {
                return;
            }

            AdManager adManager = AdManager.getInstance();
            if (!adManager.canShowAd()) {
                return;
            }

            Log.d(tag, "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowingAd = false;

                            loadAd();
                            Log.d(tag, "onAdDismissedFullScreenContent: ");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.d(tag, "onAdFailedToShowFullScreenContent: code: " + adError.getCode());

                            Log.d(tag, "onAdFailedToShowFullScreenContent: domain: " + adError.getDomain());

                            Log.d(tag, "onAdFailedToShowFullScreenContent: mess: " + adError.getMessage());
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                            Log.d(tag, "onAdShowedFullScreenContent: ");
                            // This timestamp feeds isOpenAdCooldownOver, starting the six-minute
                            // wait before the next app-open ad.
                            Prefs.putLong("key.time.open.ad.showed", System.currentTimeMillis());

                        }
                    };
            appOpenAd.show(currentActivity, fullScreenContentCallback);

        } else {
            // No usable ad, or one is already showing, so a load starts for the next foreground
            // event.
            Log.d(tag, "Can not show ad.");
            loadAd();
        }
    }

    //------------------------------------------------------------------------------------------
    // Activity LifeCycle
    //------------------------------------------------------------------------------------------


    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        this.currentActivity = null;
    }

    //------------------------------------------------------------------------------------------
    // Lifecycle
    //------------------------------------------------------------------------------------------

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Fired by ProcessLifecycleOwner when the app as a whole moves to the foreground, not on
        // each activity start.
        showAdIfAvailable();
        Log.d(tag, "onStart");
    }


}
