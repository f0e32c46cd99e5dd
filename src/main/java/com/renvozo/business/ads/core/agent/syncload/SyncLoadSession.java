/*
 * Runs one synchronous ad load for a single ad position and relays its outcome to an outer
 * callback. run() first checks that the position is open and logs a pre-impression. A splash load
 * then starts a countdown timer and loads at once; any other load waits for AdConfigAgent.init to
 * succeed first. refreshAd() hands the work to a processor chosen by network state, and that
 * processor reports back through this object's own SyncLoadSessionCallback methods. Those methods
 * drop results according to the cancel flag, the destroy flag or thread interruption, cancel the
 * splash timer on success, and post the rest to the main thread through mSessionCallback, which
 * destroy() clears.
 */
package com.renvozo.business.ads.core.agent.syncload;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.agent.SyncLoadSessionCallback;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.cpm.CpmAgent;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.dsp.adconfig.CompletionListener;
import com.renvozo.business.ads.core.utils.FeatureSwitch;
import com.renvozo.business.ads.core.utils.StartupCountDownUtils;
import com.renvozo.immersive.ad.MTImmersiveAD;

import ads.analytics.AdAnalytics;
import asyncload.AsyncLoadManager;
import app.analytics2.DeviceInfo;
import app.settings.SettingsManager;
import u8.CustomTimerTask;
import com.renvozo.util.ActivityUtils;
import utils.CollectionUtils;
import logging.Logger2;
import utils.ThreadUtils;

import java.util.List;

/**
 * The class is both the task that starts a load and the callback its processors report to, so
 * every result passes through the checks here before it reaches the outer callback.
 */
public class SyncLoadSession implements Runnable, SyncLoadSessionCallback {

    private static final boolean DEBUG = Logger2.isEnabled;
    private static final String TAG = "SyncLoadSession";
    /**
     * A splash delay below 100 ms starts no countdown timer; postStartupAdTimeDelay returns before
     * creating one.
     */
    private static final long MIN_SPLASH_DELAY = 100L;
    private static final long HOT_START_UP_TIMEOUT = 1000L;
    /**
     * Volatile because destroy() may run on another thread while loader threads read the flag in
     * the callbacks.
     */
    private volatile boolean mIsDestroyed;
    private SyncLoadParams mParams;
    /**
     * Read inside runnables posted to the main thread, so a destroy() that lands between the post
     * and its run makes the result vanish silently.
     */
    private SyncLoadSessionCallback mSessionCallback = null;
    private boolean isColdStartup;
    private MtbClickCallback mClickCallback = null;
    /**
     * Volatile for the same reason as mIsDestroyed; cancel() only sets it and never stops work
     * already running.
     */
    private volatile boolean isCanceled = false;

    public SyncLoadSession(SyncLoadConfig loadOption,
            SyncLoadSessionCallback callback,
            MtbClickCallback mtbClickCallback) {
        if (DEBUG) {
            Logger2.d(TAG, "SyncLoadSession loadOption=" + loadOption);
        }
        // With a null option mParams stays null, and run() then returns without loading or
        // reporting anything.
        if (loadOption != null) {
            mParams = new SyncLoadParams()
                    .setLoadOption(loadOption);
        }
        isColdStartup = loadOption != null && loadOption.isEnabled();
        mClickCallback = mtbClickCallback;
        mSessionCallback = callback;
    }

    @Override
    public void run() {
        if (DEBUG) {
            Logger2.d(TAG, "run");
        }
        if (mParams == null) {
            return;
        }
        if (isCanceled()) {
            return;
        }

        // A closed position is reported as failure code 71003 with isAdDataFailure false, and no
        // load is started.
        if (!SettingsManager.isAdOpen(mParams.getAdPositionId())) {
            if (DEBUG) {
                Logger2.d(TAG, "run 广告位未开启adPositionId = " + mParams.getAdPositionId());
            }
            onLoadFailed(mParams, false, 71003);
            return;
        }

        if (DEBUG) {
            Logger2.d(TAG, "refreshAd() called    mParams.getAdPositionId() = " + mParams.getAdPositionId() + " mParams.isPrefetch()=" + mParams.isPrefetch());
        }
        // The sale type for the pre-impression log is "share" for SDK ads, otherwise the report
        // bean's sale_type, and an empty string when that bean is null.
        String saleType = "";
        if (mParams.getIsSdkAd()) {
            saleType = "share";
        } else {
            if (mParams.getReportInfoBean() != null) {
                saleType = mParams.getReportInfoBean().sale_type;
            }
        }
        AdAnalytics.logPreImpression2(mParams.getAdPositionId(), "", mParams.isPrefetch(), mParams.getSupplyQuantityTimes(), mParams.getWakeType(), saleType, mParams);
        // For splash ads the timer starts before refreshAd, so the countdown covers the whole
        // load, and config init is not awaited.
        if (mParams.isSplash()) { // 开屏广告
            if (DEBUG) {
                Logger2.d(TAG, "run() called with mLoadOption.isSplash() = " + mParams.isSplash());
            }
            Logger2.log("--- 开始计时 ---");
            // 启动定时器。
            postStartupAdTimeDelay();
            refreshAd();
        } else {
            // Other ads load only after config init succeeds; a failed init is reported as code
            // 71004 instead.
            AdConfigAgent.init(new CompletionListener() {
                @Override
                public void onCompleted(boolean isSuccess) {
                    if (DEBUG) {
                        Logger2.d(TAG, "run onCompleted isSuccess = " + isSuccess);
                    }
                    if (isSuccess) {
                        if (DEBUG) {
                            Logger2.d(TAG, "refreshAd run AdConfigAgent.init succeed, adPositionId = " + mParams.getAdPositionId());
                        }
                        refreshAd();
                    } else {
                        if (DEBUG) {
                            Logger2.d(TAG, "refreshAd run AdConfigAgent.init failed, adPositionId = " + mParams.getAdPositionId());
                        }
                        onLoadFailed(mParams, false, 71004);
                    }
                }
            });

        }
    }

    /**
     * Starts a new thread on every call, so parsing the deeplink never blocks the caller; it runs
     * for prefetched and canceled loads alike.
     */
    private void prefetchImersiveAd(AdDataBean adDataBean) {
        if (DEBUG)
            Logger2.d(TAG, "prefetchImersiveAd() called with: adDataBean = [" + adDataBean + "]");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != adDataBean && null != adDataBean.render_info && !CollectionUtils.isEmpty(adDataBean.render_info.elements)) {
                    String deeplinkUrl = null;
                    List<AdDataBean.ElementsBean> list = adDataBean.render_info.elements;
                    // Only the first element with a non-empty link_instructions is used; later
                    // elements are ignored even if the first link does not qualify.
                    for (AdDataBean.ElementsBean bean : list) {
                        if (null != bean && !TextUtils.isEmpty(bean.link_instructions)) {
                            deeplinkUrl = bean.link_instructions;
                            break;
                        }
                    }
                    if (TextUtils.isEmpty(deeplinkUrl)) {
                        return;
                    }
                    Uri uri = Uri.parse(deeplinkUrl);
                    String service = uri.getQueryParameter("type_v3");
                    String immersive_id = uri.getQueryParameter("immersive_id");
                    // Prefetch happens only when the link has a non-empty immersive_id and type_v3
                    // equal to "9", e.g. a link ending in "?type_v3=9&immersive_id=abc" prefetches
                    // "abc".
                    if (!TextUtils.isEmpty(immersive_id) && !TextUtils.isEmpty(service) && "9".equals(service)) {
                        // Throwable is caught so that any failure in the immersive prefetch ends
                        // only this background thread quietly.
                        try {
                            MTImmersiveAD.prefetchImmersiveAdData(immersive_id);
                        } catch (Throwable e) {
                            if (DEBUG)
                                Logger2.d(TAG, "MTImmersiveAD.prefetchImmersiveAdData e:" + e.toString());
                        }
                    }
                }
            }

        }).start();
    }

    /**
     * 广告位开启定时器
     */
    private void postStartupAdTimeDelay() {
        // 存储当前adPositionId对应的timerTask。
        String adPositionId = mParams.getAdPositionId();

        // 打开定时器前把原有的任务关掉。
        CustomTimerTask oldTask = GlobalAdConfig.getTimerTask(adPositionId);
        // Timers are stored per position id in GlobalAdConfig, so the previous one is cancelled
        // first to keep at most one counting down for this position.
        if (oldTask != null) {
            if (DEBUG) {
                Logger2.d(TAG, "postStartupAdTimeDelay() called killed the old startup customTimerTask.");
            }
            oldTask.cancel();
        }
        // The timer counts milliseconds: getSplashDelay turns the settings' seconds into them.
        long splashDelay = StartupCountDownUtils.getSplashDelay();
        if (DEBUG) {
            Logger2.d(TAG, "postStartupAdTimeDelay() called is cold start up. splashDelay:" + splashDelay);
        }
        // The old task is already cancelled at this point, so a short delay leaves no timer at
        // all, e.g. 50 ms returns here while 3000 ms arms a 3000 ms timer.
        if (splashDelay < MIN_SPLASH_DELAY) {
            return;
        }
        // An empty id cannot serve as the key under which the task is stored, so no timer is
        // started.
        if (TextUtils.isEmpty(adPositionId)) {
            return;
        }
        CustomTimerTask customTimerTask = new CustomTimerTask();
        customTimerTask.setDelay(splashDelay);
        customTimerTask.setPositionId(adPositionId);
        // 启动定时器。
        if (DEBUG) {
            Logger2.d(TAG, "start up ad start timer.");
        }
        customTimerTask.start();
        // Stored so that removeStartupTimer and later splash sessions for the same position can
        // find and cancel it.
        GlobalAdConfig.setTimerTask(adPositionId, customTimerTask);
    }

    /**
     * Cancels the stored timer only for splash loads; the entry stays in GlobalAdConfig, and the
     * next postStartupAdTimeDelay cancels it again harmlessly.
     */
    private void removeStartupTimer() {
        if (mParams == null) {
            return;
        }
        boolean isSplash = mParams.isSplash();
        if (isSplash) {
            if (!TextUtils.isEmpty(mParams.getAdPositionId())) {
                CustomTimerTask customTimerTask = GlobalAdConfig.getTimerTask(mParams.getAdPositionId());
                // 移除
                if (customTimerTask != null) {
                    if (DEBUG) {
                        Logger2.d(TAG, "startup ad remove timer. isSplash : " + true + ". customTimerTask :" + customTimerTask);
                    }
                    customTimerTask.cancel();
                }
            }
            Logger2.log("--- 移除定时器 ---");
        }
    }

    private void refreshAd() {

        if (DEBUG) {
            Logger2.d(TAG, "refreshAd");
        }

        // Both processors receive this session as their callback, so their results pass through
        // the checks below whether or not the network is up.
        boolean isConnected = DeviceInfo.isNetworkConnected(GlobalAdConfig.getApplication());
        (isConnected ? new NetConnectedAdProcessor(mParams, this, mClickCallback)
                : new NetDisconnectionAdProcessor(mParams, this, mClickCallback)).process();
    }

    public void cancel() {
        isCanceled = true;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * 清理资源。
     */
    public void destroy(boolean isHasDone) {
        // isHasDone appears only in this log; the callback is cleared before the flag is set, so
        // pending main-thread runnables already find it null.
        if (DEBUG) {
            Logger2.d(TAG, "destroy adPositionId = [" + mParams.getAdPositionId() + "], runnable hasDone = [" + isHasDone + "]");
        }
        // 处理同步加载过程中的资源释放
        mSessionCallback = null;
        // 处理cpm资源释放
        destroyCpm();
        // 标识广告任务已经销毁，在同步加载流程中多次判断进行处理
        mIsDestroyed = true;
    }

    public void destroyCpm() {
    }

    @Override
    public void onStartToLoadNetAd(final SyncLoadParams adLoadParams) {
        // Forwarded without checking the cancel or destroy flags.
        ActivityUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSessionCallback != null) {
                    mSessionCallback.onStartToLoadNetAd(adLoadParams);
                }
            }
        });
    }

    @Override
    public void onLoadFailed(final SyncLoadParams adLoadParams, final boolean isAdDataFailure, final int errorCode) {
        if (DEBUG) {
            Logger2.d(TAG, "onLoadFailed() called with: adLoadParams = [" + adLoadParams + "], isAdDataFailure = [" + isAdDataFailure + "], errorCode = [" + errorCode + "]");
        }
        // The result is also dropped when the feature switch is on for this position and the
        // startup client reports a network timeout.
        boolean isStartupDestroyed = FeatureSwitch.isEnabled(adLoadParams.getAdPositionId()) && StartupAdClient.getInstance().isNetTimeout();
        if (isCanceled() || mIsDestroyed || isStartupDestroyed) {
            if (DEBUG) {
                Logger2.d(TAG, "[AdSessionPool] onLoadFailed mIsDestroyed mIsDestroyed = [" + mIsDestroyed + "], isStartupDestroyed = [" + isStartupDestroyed + "]");
            }
            return;
        }
        // An interrupted loader thread means the result is abandoned; isInterrupted() reads the
        // flag without clearing it.
        if (Thread.currentThread().isInterrupted()) {
            if (DEBUG) {
                Logger2.e(TAG, "[AdSessionPool] onLoadFailed interrupted thread name=" + Thread.currentThread().getName());
            }
            return;
        }
        // The outer callback runs on the main thread; the null check sits inside the runnable
        // because destroy() may clear it before the runnable runs.
        ActivityUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSessionCallback != null) {
                    mSessionCallback.onLoadFailed(adLoadParams, isAdDataFailure, errorCode);
                }
            }
        });
    }

    @Override
    public void onAdLoadSuccess(final SyncLoadParams adLoadParams, final AdDataBean adDataBean) {
        if (DEBUG) {
            Logger2.d(TAG, "[AdSessionPool] onAdLoadSuccess, adPositionId = [" + adLoadParams.getAdPositionId() + "], thread name = [" + Thread.currentThread().getName() + "]");
        }
        boolean isStartupDestroyed = FeatureSwitch.isEnabled(adLoadParams.getAdPositionId()) && StartupAdClient.getInstance().isNetTimeout();
        prefetchImersiveAd(adDataBean);
        // A prefetch result is only cached and never reaches the outer callback or the timer, so a
        // splash countdown keeps running.
        if (adLoadParams.isPrefetch()) {
            // 预拉取时缓存到本地
            AdsPrefetchCache.saveMtDspPrefetchInfo(adLoadParams, adDataBean);
            return;
        }
        // 判断广告任务状态，如果被关闭或销毁，回调广告失败，直接返回不在执行渲染流程
        if (isCanceled() || mIsDestroyed || isStartupDestroyed) {
            if (DEBUG) {
                Logger2.d(TAG, "[AdSessionPool] onAdLoadSuccess mIsDestroyed = [" + mIsDestroyed + "], isStartupDestroyed = [" + isStartupDestroyed + "]");
            }
            AdAnalytics.logAdFailed2(adLoadParams, 21023);
            return;
        }
        if (Thread.currentThread().isInterrupted()) {
            if (DEBUG) {
                Logger2.d(TAG, "[AdSessionPool] onAdLoadSuccess interrupted thread name=" + Thread.currentThread().getName());
            }
            return;
        }
        // The ad's idea id and ad id are copied onto the params before they are handed to the
        // outer callback.
        if (adDataBean != null) {
            adLoadParams.setAdIdeaId(adDataBean.idea_id);
            adLoadParams.setAdId(adDataBean.ad_id);
        }
        // 移除定时器。
        if (!StartupAdClient.getInstance().isNetTimeout() && adDataBean != null && adDataBean.render_info != null) {
            removeStartupTimer();
        }
        // 切换主线程同步渲染广告
        ActivityUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSessionCallback != null) {
                    mSessionCallback.onAdLoadSuccess(adLoadParams, adDataBean);
                }
            }
        });
    }

    /** The ad's data arrived before its materials: handed on as it is, on the main thread. */
    @Override
    public void onAdDataLoadSuccess(final SyncLoadParams adLoadParams, final AdDataBean adDataBean) {
        // Unlike onAdLoadSuccess, this skips the startup-timeout and interruption checks and
        // leaves the timer untouched.
        if (isCanceled() || mIsDestroyed) {
            return;
        }
        ActivityUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSessionCallback != null) {
                    mSessionCallback.onAdDataLoadSuccess(adLoadParams, adDataBean);
                }
            }
        });
    }

    @Override
    public void onLoadCpmSuccess(final SyncLoadParams adLoadParams, @Nullable final CpmAgent cpmAgent, final String dspName) {
        if (DEBUG) {
            Logger2.d(TAG, "onLoadCpmSuccess() called with: adLoadParams = [" + adLoadParams + "], cpmAgent = [" + cpmAgent + "], dspName = [" + dspName + "]");
        }
        // 判断广告任务状态，如果被关闭或销毁，直接返回不在执行后续流程
        if (isCanceled() || mIsDestroyed) {
            if (DEBUG) {
                Logger2.d(TAG, "[AdSessionPool] onAdLoadSuccess mIsDestroyed = [" + mIsDestroyed + "]");
            }
            return;
        }
        if (Thread.currentThread().isInterrupted()) {
            if (DEBUG) {
                Logger2.d(TAG, "[AdSessionPool] onAdLoadSuccess interrupted thread name=" + Thread.currentThread().getName());
            }
            return;
        }
        // 移除定时器。
        if (!StartupAdClient.getInstance().isNetTimeout()) {
            removeStartupTimer();
        }
        // 切换主线程同步渲染广告
        ActivityUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSessionCallback != null) {
                    mSessionCallback.onLoadCpmSuccess(adLoadParams, cpmAgent, dspName);
                }
            }
        });

    }

    @Override
    public void onCpmCacheHitSuccess(final SyncLoadParams adLoadParams, final int hitType, final String dspName, final String idea_Id, final MtbClickCallback clickCallback, final ICpmListener iCpmListener) {
        if (DEBUG) {
            Logger2.d(TAG, "[AdSessionPool] onCpmCacheHitSuccess, adPositionId = " + adLoadParams.getAdPositionId());
        }
        // Only interruption is checked here, not the cancel or destroy flags. For a non-prefetch
        // load, an interrupted cache hit passes the position to AsyncLoadManager instead.
        if (ThreadUtils.isCurrentThreadInterrupted()) {
            if (DEBUG) {
                Logger2.d(TAG, "[AdSessionPool] onCpmCacheHitSuccess interrupted，mIsDestroyed = ");
            }
            if (!adLoadParams.isPrefetch()) {
                AsyncLoadManager.fetchAsyncLoad2(adLoadParams.getAdPositionId());
            }
            return;
        }
        // 移除定时器。
        if (!StartupAdClient.getInstance().isNetTimeout()) {
            removeStartupTimer();
        }
        // 切换主线程同步渲染广告
        ActivityUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSessionCallback != null) {
                    mSessionCallback.onCpmCacheHitSuccess(adLoadParams, hitType, dspName, idea_Id, clickCallback, iCpmListener);
                }
            }
        });
    }

    @Override
    public void onCpmRenderFailed(final SyncLoadParams adLoadParams) {
        if (DEBUG) {
            Logger2.d(TAG, "[AdSessionPool] onCpmRenderFailed");
        }
        // A render failure leaves the splash timer running; only interruption keeps it from
        // reaching the outer callback.
        if (ThreadUtils.isCurrentThreadInterrupted()) {
            if (DEBUG) {
                Logger2.d(TAG, "[AdSessionPool] onCpmRenderFailed interrupted");
            }
            return;
        }
        ActivityUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSessionCallback != null) {
                    mSessionCallback.onCpmRenderFailed(adLoadParams);
                }
            }
        });
    }

    @Override
    public void onCustomAd(final SyncLoadParams adLoadParams) {
        if (DEBUG) {
            Logger2.d(TAG, "onCustomAd() called with: adLoadParams = [" + adLoadParams + "]");
        }
        // As with render failures, neither the cancel nor the destroy flag is checked here, and
        // the timer is not touched.
        if (ThreadUtils.isCurrentThreadInterrupted()) {
            if (DEBUG) {
                Logger2.d(TAG, "onCustomAd() called with: ThreadUtils.isCurrentThreadInterrupted() adLoadParams = [" + adLoadParams + "]");
            }
            return;
        }
        // 切换主线程同步渲染广告
        ActivityUtils.runOnMainThread(new Runnable() {
            
            @Override
            public void run() {
                if (mSessionCallback != null) {
                    mSessionCallback.onCustomAd(adLoadParams);
                }
            }
        });
    }
}
