/*
 * Runs the presenter for the splash-ad view. initData reads the load params, the ad data and the
 * cold-start flag from a startup bundle, records the hot-start state, and asks the view to display
 * the ad. If the ad displays successfully on a cold start, ads for configured positions are
 * prefetched in the background. Countdown ticks and skips from the view call
 * playEndingWebpAnimAfterDuration. That method uses a main-looper Handler to schedule either a
 * plain stop or an ending WebP animation with a closing stop. onStop cancels every pending timer
 * on that Handler.
 */
package com.renvozo.business.ads.core.feature.openscreen.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.business.ads.core.agent.DisplayCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.utils.ImageLoader;
import com.renvozo.business.ads.utils.asyn.AsyncExecutor;

import mvp.BasePresenter;

import utils.CollectionUtils;
import util.StartupBundleHelper;
import logging.Logger2;

import disk.cache.DiskLruCache;
import disk.cache.DiskLruManager;

import app.settings.SettingsManager;

import ads.analytics.AdAnalytics;

import contract.OpenScreenPresenter;
import contract.OpenScreenView;

import controller.ActivityPresenterController;

import java.io.File;
import java.util.List;

public class OpenScreenAdvertisePresenter extends BasePresenter<OpenScreenView> implements OpenScreenPresenter {
    private static final String TAG = "OpenScreenAdvertisePresenter";
    private static final boolean DEBUG = Logger2.isDebug;

    /**
     * Bound to the main looper so delayed steps touch the view on the UI thread. Pending work is
     * cleared with a null token, which removes every callback this presenter has posted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the ending step starts and never reset here, so later countdown calls on the splash
     * path are ignored.
     */
    private boolean isWebpAnimPlaying = false;

    private SyncLoadParams mSyncLoadParams;
    private AdDataBean     mAdDataBean;
    /**
     * False when no bundle was stored, because Bundle.EMPTY returns the default for getBoolean.
     */
    private boolean        isColdStartup;

    /**
     * Does nothing on a hot start. On a cold start, the settings read and the prefetch loop run on
     * AsyncExecutor, off the calling thread. A null or empty list ends the task, and blank ids are
     * skipped.
     */
    private void fetchMainAdsTask() {
        if (isColdStartup) {
            AsyncExecutor.execute(TAG, () -> {
                List<String> mainAdPositionList = SettingsManager.getStartupPreloadPositionIds();
                if (DEBUG) {
                    Logger2.verbose(TAG, "FetchMainAdsTask run mainAdPositionList size = " + (mainAdPositionList == null ? 0 : mainAdPositionList.size()));
                }
                if (CollectionUtils.isEmpty(mainAdPositionList)) {
                    return;
                }
                for (String adPositionId : mainAdPositionList) {
                    if (DEBUG) {
                        Logger2.debug(TAG, "FetchMainAdsTask run mainAdPositionList, adPositionId : " + adPositionId);
                    }
                    if (!TextUtils.isEmpty(adPositionId)) {
                        MtbDataManager.Prefetch.prefetchAdByPositionId(adPositionId);
                    }
                }
            });
        }
    }

    /**
     * 获取开屏webp动效缓存路径
     */
    private String getWebpImagePath() {
        String webpPath = null;
        // Reads mAdDataBean.render_info.elements directly, so it needs a non-null ad bean with
        // render info. Returns the first type-7 element whose resource is cached and resolves to a
        // non-empty path, or null if there is none.
        List<AdDataBean.ElementsBean> elements = mAdDataBean.render_info.elements;
        for (int i = 0; i < elements.size(); i++) {
            final AdDataBean.ElementsBean elementsBean = elements.get(i);
            if (elementsBean.element_type == 7) {
                if (ImageLoader.isCached(elementsBean.resource, mSyncLoadParams.getLruType())) {
                    // Uses the same LRU type from the load params as the isCached check, so both
                    // look at one cache.
                    DiskLruCache lruDiskCache = DiskLruManager.getLruDiskCache2(GlobalAdConfig.getApplication(), mSyncLoadParams.getLruType());
                    String cachedPath = DiskLruManager.getCachedFilePath(elementsBean.resource, lruDiskCache);
                    if (!TextUtils.isEmpty(cachedPath)) {
                        webpPath = cachedPath;
                        break;
                    }
                }
            }
        }
        return webpPath;
    }

    private void updateView() {
        // Both values come from the bundle; if either is missing, the view is stopped at once
        // instead of displayed.
        if (mSyncLoadParams != null && mAdDataBean != null) {
            try {
                mView.display(mSyncLoadParams, mAdDataBean, new DisplayCallback() {
                    @Override
                    public void onDisplaySuccess() {
                        if (DEBUG) {
                            Logger2.info(TAG, "onDisplaySuccess: ");
                        }
                        // Prefetching starts only after a successful display, and fetchMainAdsTask
                        // itself limits it to cold starts.
                        fetchMainAdsTask();
                    }

                    @Override
                    public void onDisplayFailed() {
                        if (DEBUG) {
                            Logger2.info(TAG, "onDisplayFailed: 失败");
                        }
                        mView.onStop();
                    }
                });
            } catch (Exception e) {
                // A throwing display also blocks any further startup showing before the view is
                // stopped.
                ActivityPresenterController.getInstance().setCanShowStartup(false);
                Logger2.exception(e);
                mView.onStop();
            }
        } else {
            mView.onStop();
        }
    }

    @Override
    public void playEndingWebpAnimAfterDuration(int durationTime) {
        // On a hot start with no splash showing, the view is just stopped after the duration, with
        // no animation. Any earlier timer is replaced.
        if (!isColdStartup && !ActivityPresenterController.getInstance().isSplashShowing()) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(() -> mView.onStop(), durationTime);
            return;
        }
        if (isWebpAnimPlaying) {
            return;
        }
        // Each call replaces the pending schedule, so only the latest duration counts. For
        // example, calls with 3000 and then 2000 start the ending step 2000 ms after the second
        // call.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> {
            isWebpAnimPlaying = true;
            if (DEBUG) {
                Logger2.debug(TAG, "playEndingWebpAnimAfterDuration : 进行中");
            }
            String webpImagePath = getWebpImagePath();
            // Falls back to stopping when the ad is not a WebP animation type or no cached file
            // path was found.
            if (!MtbWebpAnimOpenScreenHelper.isWebpAnimType(mAdDataBean) || TextUtils.isEmpty(webpImagePath)) {
                mView.onStop();
            } else {
                // The impression is logged only when the animation is actually shown.
                AdAnalytics.logSplashImpression2(mSyncLoadParams, mAdDataBean, "business_splash");
                mView.showWebpImage(new File(webpImagePath));
            }
            // Posted after either branch, so a stop follows 3000 ms later and caps how long the
            // ending step stays on screen.
            mHandler.postDelayed(() -> mView.onStop(), 3000);
        }, durationTime);
    }

    @Override
    public void initData() {
        // The bundle is cleared right after reading so the same startup data is not consumed
        // again.
        Bundle bundle = (Bundle) StartupBundleHelper.getInstance().getBundle();
        if (bundle == null) {
            // With the empty bundle, both serializables are null, so updateView stops the view.
            bundle = Bundle.EMPTY;
        }
        StartupBundleHelper.getInstance().clear();

        mSyncLoadParams = (SyncLoadParams) bundle.getSerializable("startup_ad_params");
        mAdDataBean = (AdDataBean) bundle.getSerializable("startup_ad_data");
        isColdStartup = bundle.getBoolean("bundle_cold_start_up");

        if (DEBUG) {
            Logger2.info(TAG, "initData: mSyncLoadParams = [" + mSyncLoadParams + "] mAdDataBean=[" + mAdDataBean + "] isColdStartup = [" + isColdStartup + "]");
        }

        // The hot-start state recorded is the inverse of the cold-start flag.
        MtbDataManager.HotStartupState.recordHotStartup(!isColdStartup);

        updateView();
    }

    @Override
    public void clickWebpAnim() {
        // Only logs the click with fixed arguments; it does not navigate or stop the view.
        AdAnalytics.logSplashDelayClick(mSyncLoadParams, "", "1", "business_splash", "1");
    }

    @Override
    public void onStop() {
        // Cancels the countdown, ending-animation and stop callbacks that are still pending.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
