/*
 * Runs the splash ad for a cold or hot app start through one process-wide instance.
 * startAdActivity records the launching activity, position, default class and host callback, then
 * starts a load whose outcome arrives in onLoadTaskSuccess or onLoadTaskFail. Both outcomes go
 * through startupFinish2, which waits on the main thread for the rest of the delay and then takes
 * the success or failure path. The success path hands off to the top view, jumps with a webp
 * animation bundle or starts AdActivity, using the launching activity if it is still valid and the
 * application otherwise. The failure path opens the default class or tells the host, and clearData
 * then resets the per-load ad data.
 */
package com.renvozo.business.ads.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;

import com.renvozo.business.ads.core.activity.AdActivity;
import com.renvozo.business.ads.core.agent.AdSessionPool;
import com.renvozo.business.ads.core.agent.AdsFilterTask;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadSession;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.callback.MtbDefaultCallback;
import com.renvozo.business.ads.core.callback.MtbShareCallback;
import com.renvozo.business.ads.core.callback.MtbStartupAdCallback;
import com.renvozo.business.ads.core.callback.backgroundcallback.MtbAdDataStartGetCallback;
import com.renvozo.business.ads.core.callback.kitlibcallback.ClearNativeCallback;
import com.renvozo.business.ads.core.dsp.adconfig.StartupLanvaLinNode;
import com.renvozo.business.ads.core.feature.openscreen.presenter.MtbWebpAnimOpenScreenHelper;
import com.renvozo.business.ads.core.utils.ActivityUtils2;
import com.renvozo.business.ads.core.utils.SplashImageHelper;
import com.renvozo.business.ads.core.view.CountDownCallback;

import mtb.widget.MtbWidgetHelper;
import mtb.widget.PendingJumpParams;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import leak.LeakData;
import leak.LeakManager;
import openscreen.WebpAnimOpenScreenState;
import app.settings.SettingsManager;
import app.topview.HotshotBackgroundInfo;
import app.topview.TopView;
import app.topview.TopViewOption;
import com.renvozo.util.ActivityUtils;
import utils.CollectionUtils;
import logging.Logger2;
import util.StartupBundleHelper;
import utils.ThreadUtils;

/**
 * 开屏广告客户端
 * 数据：存放需要广告 Activity 显示的逻辑所需要的数据
 * 回调：客户端对广告控制的结果返回给外面
 */
public class StartupAdClient {
    static final boolean DEBUG = Logger2.isEnabled;
    private static final String TAG = "MtbStartupAdClient";
    /**
     * Static so it outlives a single load. Each startAdActivity call copies it from the launching
     * activity, and setLanguageWithMtxx2 writes it back into the application configuration before
     * the host callback is told the outcome.
     */
    private static Locale appLocale;

    /**
     * 启动开屏广告的 Activity
     */
    private SoftReference<Activity> activityRef;
    /**
     * Soft so the singleton does not pin the ad page. setAdActivity only replaces it with a
     * non-null page, so the only way to drop it is clearAdActivity.
     */
    private SoftReference<AdActivity> adActivityRef;
    private SoftReference<ClearNativeCallback> clearNativeCallbackRef;
    private MtbClickCallback clickCallback;
    private CountDownCallback adView;
    private MtbDefaultCallback defaultCallback;
    private MtbShareCallback shareCallback;
    private boolean hotStartupEnabled;
    private boolean preloadFetchSuccess;
    private int sourceType;
    private String positionId;
    // 代表冷启动
    private volatile boolean coldStartup;
    /**
     * 开屏广告的事件回调
     */
    private MtbStartupAdCallback startupAdCallback;
    /**
     * 命中后，保存广告数据
     */
    AdDataBean adDataBean;
    /**
     * 广告请求的参数
     */
    SyncLoadParams adLoadParams;
    /**
     * 广告数据开始获取的回调，冷启动时只触发一次
     */
    private MtbAdDataStartGetCallback adDataStartGetCallback;

    /**
     * 保存请求 loadTask、Splash 任务的 Handler
     */
    private Handler mainHandler;
    // 弹出 topview 参数
    /**
     * Activity 的引用，用于对广告弹出框的管理
     */
    private WeakReference<Activity> topViewActivityRef;
    /**
     * openDplinkDialog needs this flag and dplinkParams, both set from outside. It clears the flag
     * when it opens the dialog, so each setNeedDplinkBlock(true) allows at most one dialog.
     */
    private boolean needDplinkBlock;
    private PendingJumpParams dplinkParams;
    // 超时机制关键变量
    private boolean startupBlocked;
    /**
     * Least time, in milliseconds from startActivityTime, before an outcome is delivered.
     * getCallbackDelayTime posts the outcome only after whatever is left of it.
     */
    private long delayDuration;
    private long startActivityTime;
    private StartupLanvaLinNode lanvaLinNode = new StartupLanvaLinNode();
    /**
     * 开屏使用的 dsp 名称，清理数据时重置
     */
    String startupDspName = "";
    String startupCacheDspName = "";
    /**
     * Activity class that jumpToDefClass starts by name. An empty value skips the start, and the
     * launching activity is still finished.
     */
    private String defJumpClassName;
    // 标记是否通过安全上下文启动了广告 Activity
    private boolean isSecureContextLaunch;
    /**
     * Goes through the same fail path as a real load failure. Once it has run, taskFailSign makes
     * a late onLoadTaskSuccess do nothing.
     */
    private final Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) {
                Logger2.warn(TAG, "[loadtimeout] splash delay timeout!");
            }
            onLoadTaskFail();
        }
    };
    /**
     * 任务超时标记，避免超时失败回调后又收到加载成功的回调
     */
    volatile boolean taskFailSign = false;
    /**
     * Used when the load succeeds. Both methods pick the same way between top view, webp animation
     * and AdActivity, and differ only in which context starts AdActivity.
     */
    private final StartupFinishCallback successCallback = new StartupFinishCallback() {
        @NonNull
        private Bundle buildBundle() {
            // Packs the cold flag, both dsp names, the ad data and the load params. It is built
            // inside the posted runnable before clearData nulls these fields, which is why
            // clearData must run after onStartupFinish.
            Bundle bundle = new Bundle();
            if (DEBUG) {
                Logger2.debug(TAG, "getBundle(): isColdStartup = " + coldStartup + ", mAdLoadParams = " + adLoadParams + ", mDspName = " + startupDspName);
            }
            bundle.putBoolean("bundle_cold_start_up", coldStartup);
            bundle.putString("startup_dsp_name", startupDspName);
            bundle.putString("startup_cache_dsp_name", startupCacheDspName);
            bundle.putSerializable("startup_ad_data", adDataBean);
            bundle.putSerializable("startup_ad_params", adLoadParams);
            return bundle;
        }

        @Override
        public void onFinishSecureContextForUI() {
            // 上下文为 Activity，直接 startActivity
            if (DEBUG) {
                Logger2.debug(TAG, "mStartupSuccessCallback onFinishSecureContextForUI");
            }
            // isTopView2 is checked first because it also fires the one-shot data-start callback,
            // including the hotshot case for pass_through_type 3 and 4.
            if (isTopView2()) {
                isSecureContextLaunch = false;
                jumpToTopView2();
            } else {
                if (MtbWebpAnimOpenScreenHelper.isWebpAnimOpenScreen(adDataBean)) {
                    isSecureContextLaunch = false;
                    jumpWithBundle(buildBundle());
                } else {
                    // True only when AdActivity itself is started. That lets openDplinkDialog skip
                    // the webp gate and use the context it is given straight away.
                    isSecureContextLaunch = true;
                    ActivityUtils2.startAdActivityFromActivity(getActivity2(), buildBundle());
                }
            }
            // Runs after every branch, so the host callback or the finish of the launching
            // activity follows the hand-off.
            onStartupAdStartSuccess();
        }

        @Override
        public void onFinishUnSecureContextForUI() {
            if (DEBUG) {
                Logger2.debug(TAG, "onFinishUnSecureContextForUI: className = " + AdActivity.class.getName() + ", isColdStartup = " + coldStartup);
            }
            // 上下文非 Activity，不支持直接 startActivity
            if (isTopView2()) {
                isSecureContextLaunch = false;
                jumpToTopView2();
            } else {
                if (MtbWebpAnimOpenScreenHelper.isWebpAnimOpenScreen(adDataBean)) {
                    isSecureContextLaunch = false;
                    Log.e(TAG, "onFinishSecureContextForUI: \u5ef6\u65f6\u5f00\u5c4f\u7279\u6548\u70ed\u542f\u52a8");
                    jumpWithBundle(buildBundle());
                } else {
                    isSecureContextLaunch = true;
                    // The launching activity is gone or invalid here, so the ad page is started
                    // from the application context.
                    ActivityUtils2.startAdActivityFromApplication(GlobalAdConfig.getApplication(), buildBundle());
                }
            }
            onStartupAdStartSuccess();
        }
    };
    /**
     * Both contexts take the same failure path, because nothing has to be started from an
     * activity.
     */
    private StartupFinishCallback failureCallback = new StartupFinishCallback() {
        @Override
        public void onFinishSecureContextForUI() {
            if (DEBUG) {
                Logger2.debug(TAG, "onFinishSecureContextForUI isColdStartup = " + coldStartup);
            }
            onStartupAdStartFail();
        }

        @Override
        public void onFinishUnSecureContextForUI() {
            if (DEBUG) {
                Logger2.debug(TAG, "onFinishUnSecureContextForUI isColdStartup = " + coldStartup);
            }
            onStartupAdStartFail();
        }
    };

    /**
     * Private so that InstanceHolder creates the only instance.
     */
    private StartupAdClient() {
        this.taskFailSign = false;
    }

    public static StartupAdClient getInstance() {
        return StartupAdClient.InstanceHolder.instance;
    }

    /**
     * Starts the splash ad of a cold or hot start over the launching activity: the position's ad
     * loads on the session pool and StartupAdLoadCallback ends the load in onLoadTaskSuccess or
     * onLoadTaskFail, which open the ad page or tell the host callback.
     */
    public void startAdActivity(Activity activity, String positionId, String defJumpClassName, boolean coldStartup,
            MtbStartupAdCallback callback) {
        // Held softly so a launching activity the system discards is not kept alive. getActivity2
        // then returns null and the unsecure path is taken.
        activityRef = new SoftReference<>(activity);
        this.positionId = positionId;
        this.defJumpClassName = defJumpClassName;
        this.coldStartup = coldStartup;
        startupAdCallback = callback;
        appLocale = activity.getResources().getConfiguration().locale;
        // Resets the flag so a failure from an earlier load does not block this one's success.
        taskFailSign = false;
        // Starting point for getCallbackDelayTime. Each new load restarts the delay window.
        startActivityTime = System.currentTimeMillis();
        // Passes clickCallback as it is at this moment. The callback object is given this client,
        // and through it the load reports its success or failure.
        AdSessionPool.runLoad(positionId, new SyncLoadSession(new SyncLoadConfig(positionId, false, true, 0, 0, 0, 0),
                new StartupAdLoadCallback(this), clickCallback));
    }

    /**
     * Returns delayDuration minus the time since startActivityTime, never below zero. For example,
     * a 3000 ms duration with 1200 ms gone gives 1800 ms; with 3500 ms gone it gives 0, so the
     * outcome is posted at once.
     */
    private long getCallbackDelayTime() {
        final long curTime = System.currentTimeMillis();
        long delayTime = delayDuration - (curTime - startActivityTime);
        if (DEBUG) {
            Logger2.debug(TAG, "getCallbackDelayTime delayTime = " + delayTime + " mDelayDuration " + delayDuration + " mStartActivityTime " + startActivityTime);
        }
        if (delayTime <= 0) {
            delayTime = 0;
        }
        return delayTime;
    }

    public Activity getActivity2() {
        if (DEBUG) {
            Logger2.debug(TAG, "getActivity() called");
        }
        // Null both when no load has started and when the soft reference has been cleared.
        return activityRef != null
            ? activityRef.get()
            : null;
    }

    private void ensureHandler2() {
        if (DEBUG) {
            Logger2.debug(TAG, "ensureHandler() called");
        }
        // Created lazily on the main looper, so the outcome runnable always runs on the UI thread,
        // whatever thread reported the load result.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public boolean isHotStartupEnabled() {
        return hotStartupEnabled;
    }

    public void openHotStartup() {
        if (DEBUG) {
            Logger2.debug(TAG, "openHotStartup");
        }
        hotStartupEnabled = true;
    }

    public void closeHotStartup() {
        if (DEBUG) {
            Logger2.debug(TAG, "closeHotStartup");
        }
        hotStartupEnabled = false;
    }

    /**
     * 设置Activity
     */
    public void setAdActivity(AdActivity adActivity) {
        if (DEBUG) {
            Logger2.debug(TAG, "setAdActivity adActivity = " + adActivity);
        }
        // A null argument is ignored rather than clearing the reference. clearAdActivity is the
        // way to drop it.
        if (adActivity != null) {
            adActivityRef = new SoftReference<AdActivity>(adActivity);
        }
    }

    public void setClearNativeCallback(ClearNativeCallback clearNativeCallback) {
        // Kept behind a soft reference so the singleton does not keep the callback's owner alive.
        this.clearNativeCallbackRef = new SoftReference<>(clearNativeCallback);
    }

    public MtbClickCallback getClickCallback() {
        return clickCallback;
    }

    public CountDownCallback getAdView() {
        return adView;
    }

    public MtbDefaultCallback getDefaultCallback() {
        return defaultCallback;
    }

    public MtbShareCallback getShareCallback() {
        return shareCallback;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getPositionId() {
        return positionId;
    }

    public StartupLanvaLinNode getLanvaLinNode() {
        return lanvaLinNode;
    }

    public boolean isStartupBlocked() {
        return startupBlocked;
    }

    /**
     * True after any load failure, a timeout or otherwise, until the next startAdActivity resets
     * it.
     */
    public boolean isNetTimeout() {
        if (DEBUG) {
            Logger2.debug(TAG, "[loadtimeout]isNetTimeout fail = " + taskFailSign);
        }
        return taskFailSign;
    }

    public boolean isPreloadFetchSuccess() {
        return preloadFetchSuccess;
    }

    public void setPreloadFetchSuccess(boolean preloadFetchSuccess) {
        if (DEBUG) {
            Logger2.debug(TAG, "setPreloadFetchSuccess");
        }
        this.preloadFetchSuccess = preloadFetchSuccess;
    }

    public void setLanguageWithMtxx2() {
        if (DEBUG) {
            Logger2.debug(TAG, "setLanguageWithMtxx() locale " + appLocale);
        }
        try {
            Configuration configuration = GlobalAdConfig.getApplication().getResources().getConfiguration();
            // Compares by reference, so an equal but different Locale object is still written
            // back.
            if (configuration.locale == appLocale) { //本来的语言和现在使用的语言相同。
                return;
            }
            configuration.locale = appLocale;
            DisplayMetrics metrics = GlobalAdConfig.getApplication().getResources().getDisplayMetrics();
            // Applies the restored locale to the application resources, so later string lookups
            // use the language of the launching activity.
            GlobalAdConfig.getApplication().getResources().updateConfiguration(configuration, metrics);
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.debug(TAG, "setLanguageWithMtxx() e :" + e.toString());
            }
        }
    }

    public void setAdView(CountDownCallback adView) {
        this.adView = adView;
    }

    public void setDplinkParams(PendingJumpParams dplinkParams) {
        this.dplinkParams = dplinkParams;
    }

    public void setNeedDplinkBlock(boolean needDplinkBlock) {
        this.needDplinkBlock = needDplinkBlock;
    }

    public void clearAdView() {
        this.adView = null;
    }

    /**
     * 弹出 dplink 对话框，条件未满足时先保存 Activity 的引用
     */
    public void openDplinkDialog(WeakReference<Activity> contextRef) {
        if (DEBUG) {
            Logger2.debug(TAG, "openDplinkDialog() called with: context = [" + contextRef + "], mNeedDplinkBlock = " + needDplinkBlock
                + ", mTopviewMainActivityContext = " + topViewActivityRef);
        }
        // On the top view or webp paths the dialog waits for WebpAnimOpenScreenState to allow it.
        // Without that permission, a given context is only stored, and a later call with null
        // reuses the stored one.
        if (!isSecureContextLaunch) {
            // The permission is consumed, so each grant lets exactly one call through.
            if (WebpAnimOpenScreenState.getInstance().isDplinkDialogAllowed()) {
                WebpAnimOpenScreenState.getInstance().setDplinkDialogAllowed(false);
            } else {
                if (contextRef != null) {
                    // The caller's context is parked and the method returns without showing
                    // anything.
                    topViewActivityRef = contextRef;
                    return;
                }
                // A null argument means the caller wants the parked context, if one exists.
                if (topViewActivityRef != null) {
                    contextRef = topViewActivityRef;
                }
            }
        }
        try {
            // All three are needed. If dplinkParams is null or the block flag is off, nothing
            // happens and the flag stays as it is.
            if (contextRef != null && needDplinkBlock && dplinkParams != null) {
                // Cleared before opening, so repeated calls do not stack dialogs.
                needDplinkBlock = false;
                Log.e(TAG, "openDplinkDialog: " + String.valueOf(contextRef.get()));
                // The dialog has to be opened on the main thread. Off it, the call is posted there
                // with the same weak context, and dplinkParams is read only when the posted call
                // runs.
                if (!ThreadUtils.isMainThread()) {
                    final WeakReference<Activity> dialogContextRef = contextRef;
                    ActivityUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialogContextRef != null) {
                                MtbWidgetHelper.openDeeplinkInterceptDialogWithCallbacks(dialogContextRef.get(), dplinkParams.uri,
                                    dplinkParams.params, positionId, dplinkParams.getReportInfo());
                            }
                        }
                    });
                } else {
                    // On the main thread the params are copied to a local before use.
                    PendingJumpParams params = dplinkParams;
                    MtbWidgetHelper.openDeeplinkInterceptDialogWithCallbacks(contextRef.get(), params.uri, params.params, positionId,
                        params.getReportInfo());
                }
            }
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.debug(TAG, "openDplinkDialog() called with: e = [" + e.toString() + "]");
            }
        }
    }

    /**
     * 开屏广告启动成功后调用
     */
    private void onStartupAdStartSuccess() {
        if (DEBUG) {
            Logger2.debug(TAG, "onStartupAdStartSuccess mAdCallback == null = " + (startupAdCallback == null));
        }
        // The settings and ads filter are fetched only on cold start, after the outcome is known
        // and on success or failure alike.
        if (coldStartup) {
            if (DEBUG) {
                Logger2.debug(TAG, "onStartupAdStartSuccess isColdStartup fetchSettingColdStart");
            }
            SettingsManager.fetchSettingColdStart();
            AdsFilterTask.fetchAdsFilter2();
        }
        // With a host callback, the locale is restored first and then the host is told. Without
        // one, the client finishes the launching activity itself.
        if (startupAdCallback != null) {
            // 屏幕配置变更
            setLanguageWithMtxx2();
            startupAdCallback.onStartupAdStartSuccess();
        } else {
            Activity activity = getActivity2();
            if (ActivityUtils.isActivityValid(activity)) {
                activity.finish();
            }
        }
    }

    /**
     * 开屏广告启动失败后调用
     */
    private void onStartupAdStartFail() {
        if (DEBUG) {
            Logger2.debug(TAG, "onStartupAdStartFail mAdCallback == null = " + (startupAdCallback == null));
        }
        if (coldStartup) {
            if (DEBUG) {
                Logger2.debug(TAG, "onStartupAdStartFail isColdStartup fetchSettingColdStart");
            }
            SettingsManager.fetchSettingColdStart();
            AdsFilterTask.fetchAdsFilter2();
        }
        if (startupAdCallback != null) {
            // 屏幕配置变更
            setLanguageWithMtxx2();
            startupAdCallback.onStartupAdStartFail();
        } else {
            jumpToDefClass();
        }
    }

    public boolean isSamePositionId(String positionId) {
        // A null argument never matches, and neither does any argument when no position has been
        // recorded.
        if (positionId == null) {
            return false;
        }
        return positionId.equals(this.positionId);
    }

    final void onLoadTaskSuccess() {
        if (DEBUG) {
            Logger2.debug(TAG, "[loadtimeout]onLoadTaskSuccess mTaskFailSign = " + taskFailSign);
        }
        // A success after a failure, including a timeout, is dropped, so only one outcome is
        // posted per failure.
        if (!taskFailSign) {
            startupFinish2(true);
        }
    }

    public void onLoadTaskFail() {
        if (DEBUG) {
            Logger2.debug(TAG, "[loadtimeout]onLoadTaskFail mTaskFailSign = " + !taskFailSign);
        }
        // Called before the duplicate check, so a cold start with no data still fires the
        // data-start callback once.
        triggerHotshotCallback(false);
        if (!taskFailSign) {
            // Set before posting, so a second failure, such as the timeout after a real failure,
            // posts nothing.
            taskFailSign = true;
            if (DEBUG) {
                Logger2.debug(TAG, "[loadtimeout]onLoadTaskFail mTaskFailSign = " + taskFailSign);
            }
            startupFinish2(false);
        }
    }

    /**
     * Never reset in this class, so the data-start callback fires at most once for the life of the
     * instance.
     */
    private volatile boolean hotshotCallbackCalled = false;

    /**
     * 冷启动时回调一次广告数据开始获取，回调后置空
     *
     * @param hotshot 是否命中热启动背景信息
     */
    private void triggerHotshotCallback(boolean hotshot) {
        if (DEBUG) {
            Logger2.debug(TAG, "isHotshotCallback() called with: isHotshot = [" + hotshot + "]");
        }
        if (DEBUG) {
            Logger2.debug(TAG, "isHotshotCallback() called hotshotCallbackCalled: " + hotshotCallbackCalled + ", mMtbAdDataStartGetCallback:" + adDataStartGetCallback);
        }
        // Needs a cold start, no earlier call and a registered callback. The callback is nulled
        // after firing, so later calls with true or false do nothing.
        if (coldStartup && !hotshotCallbackCalled && adDataStartGetCallback != null) {
            hotshotCallbackCalled = true;
            adDataStartGetCallback.adDataStartGet(hotshot);
            adDataStartGetCallback = null;
        }
    }

    /**
     * 解析pass_through_param字段
     *
     * @param info 广告数据
     * @return 是否解析成功
     */
    private boolean setHotshotBackgroundInfo2(AdDataBean info) {
        if (DEBUG) {
            Logger2.debug(TAG, "setHotshotBackgroundInfo() called with: mAdDataBean = [" + info + "]");
        }
        //如果未设置热启动透传的posId，直接返回false
        if (info != null && !TextUtils.isEmpty(info.pass_through_param)) {
            List<String> acceptablePosIds = GlobalAdConfig.getBackgroundPositionIds();
            if (CollectionUtils.isEmpty(acceptablePosIds) || TextUtils.isEmpty(acceptablePosIds.get(0))) {
                return false;
            }
            String targetPosId = acceptablePosIds.get(0);
            HotshotBackgroundInfo hotshotBackgroundInfo = new HotshotBackgroundInfo();
            // The value is split on double quotes, so each key is followed by a separator and then
            // its value. For example, {"ad_id":"7","relative_pos_id":"99"} splits into {, ad_id,
            // :, 7, ",", relative_pos_id, :, 99, }, so ad_id at index 1 gives 7 at index 3.
            String[] paramArray = info.pass_through_param.split("\"");
            for (int i = 0; i < paramArray.length; i++) {
                if ("ad_id".equals(paramArray[i])) {
                    if (i + 2 >= paramArray.length) {
                        break;
                    } else {
                        hotshotBackgroundInfo.adId = paramArray[i + 2];
                    }
                } else if ("relative_creative_id".equals(paramArray[i])) {
                    if (i + 2 >= paramArray.length) {
                        break;
                    } else {
                        hotshotBackgroundInfo.relativeCreativeId = paramArray[i + 2];
                    }
                } else if ("relative_pos_id".equals(paramArray[i])) {
                    if (i + 2 >= paramArray.length) {
                        break;
                    } else {
                        // A relative_pos_id that differs from the target stops the scan, so keys
                        // after it are not read and relativePosId stays unset.
                        if (targetPosId.equals(paramArray[i + 2])) {
                            hotshotBackgroundInfo.relativePosId = paramArray[i + 2];
                        } else {
                            break;
                        }
                    }
                }
            }
            if (DEBUG) {
                Logger2.debug(TAG, "setHotshotBackgroundInfo() called with: hotshotBackgroundInfo = [" + hotshotBackgroundInfo + "]");
            }
            // Only info that HotshotBackgroundInfo.isValid accepts is handed to TopView, and the
            // same answer is returned.
            boolean hotshotBackgroundInfoValid = hotshotBackgroundInfo.isValid();
            if (hotshotBackgroundInfoValid) {
                TopView.getInstance().setHotshotBackgroundInfo(hotshotBackgroundInfo);
            }
            return hotshotBackgroundInfoValid;
        } else {
            return false;
        }
    }

    /**
     * 通过topview判定条件，确定是否启动topview
     *
     * @return 是否启动topview
     */
    private boolean isTopView2() {
        boolean containsVideo = false;
        if (DEBUG) {
            Logger2.debug(TAG, "isTopView() called isColdStartup: " + coldStartup);
            Logger2.debug(TAG, "isTopView() called pass_through_type: " + (adLoadParams != null && adLoadParams.getAdIdxBean() != null
                ? Integer.valueOf(adLoadParams.getAdIdxBean().pass_through_type)
                : null));
        }
        // Only cold starts with ad index data can use the top view. Hot starts and other
        // pass_through_type values return false.
        if (coldStartup && adLoadParams != null && adLoadParams.getAdIdxBean() != null) {
            int pass_through_type = adLoadParams.getAdIdxBean().pass_through_type;
            switch (pass_through_type) {
                // Type 1 also needs non-empty pass-through data. Type 2 needs only the ad data.
                case 1:
                    if (adDataBean != null && !TextUtils.isEmpty(adDataBean.pass_through_param)) {
                        containsVideo = AdDataBean.isContainsVideo(adDataBean);
                        if (DEBUG) {
                            Logger2.debug(TAG, "isTopView() called containsVideo: " + containsVideo);
                        }
                    }
                    break;

                case 2:
                    if (adDataBean != null) {
                        containsVideo = AdDataBean.isContainsVideo(adDataBean);
                        if (DEBUG) {
                            Logger2.debug(TAG, "isTopView() called containsVideo: " + containsVideo);
                        }
                    }
                    break;
                // Types 3 and 4 also try the hotshot background. The data-start callback fires
                // with true only when the ad has video and the pass-through data parses into valid
                // info.
                case 3:
                case 4:
                    if (adDataBean != null) {
                        containsVideo = AdDataBean.isContainsVideo(adDataBean);
                        if (DEBUG) {
                            Logger2.debug(TAG, "isTopView() called containsVideo: " + containsVideo);
                        }
                        if (containsVideo && setHotshotBackgroundInfo2(adDataBean)) {
                            triggerHotshotCallback(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Fires false for every other case. If true already fired above, this call does nothing.
        triggerHotshotCallback(false);
        return containsVideo;
    }

    /**
     * The launching activity's validity decides the context: a valid activity takes the secure
     * path and anything else the unsecure one.
     */
    private void onStartupFinish(StartupFinishCallback callback) {
        if (callback == null) {
            if (DEBUG) {
                Logger2.debug(TAG, "onStartupFinish callback == null");
            }
            return;
        }
        if (DEBUG) {
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), positionId,
                "remove_window_start", GlobalAdConfig.getApplication().getString(R.string.mtb_remove_window_start)));
        }
        final Activity activity = getActivity2();

        if (ActivityUtils.isActivityValid(activity)) {
            if (DEBUG) {
                Logger2.debug(TAG, "[onStartupFinish] secure");
            }
            callback.onFinishSecureContextForUI();
        } else {
            if (DEBUG) {
                Logger2.debug(TAG, "[onStartupFinish] unsecure");
            }
            callback.onFinishUnSecureContextForUI();
        }
    }

    private void jumpWithBundle(Bundle bundle) {
        // The shared animation state records that the webp opening has started and whether it is a
        // cold start. openDplinkDialog later checks its permission.
        WebpAnimOpenScreenState.getInstance().setWebpAnimStarted(true).setColdStartup(coldStartup);
        if (coldStartup) {
            // On cold start the bundle is kept in StartupBundleHelper and the default class opens,
            // so no separate ad activity is started.
            StartupBundleHelper.getInstance().setBundle(bundle);
            jumpToDefClass();
        } else {
            // On hot start a dedicated animation ad activity is started from the application with
            // the bundle.
            ActivityUtils2.startWebpAnimAdActivity(GlobalAdConfig.getApplication(), bundle);
        }
    }

    private void jumpToDefClass() {
        if (DEBUG) {
            Logger2.debug(TAG, "jumpToDefClass mDefJumpClassName isEmpty = " + TextUtils.isEmpty(defJumpClassName));
        }
        // Starts the default class first and then finishes the launching activity if it is still
        // valid.
        if (!TextUtils.isEmpty(defJumpClassName)) {
            ActivityUtils2.startActivityByClassName(GlobalAdConfig.getApplication(), defJumpClassName);
        }
        Activity activity = getActivity2();
        if (ActivityUtils.isActivityValid(activity)) {
            activity.finish();
        }
    }

    private void jumpToTopView2() {
        if (DEBUG)
            Logger2.debug(TAG, "jumpToTopView() called");
        // TopView takes the ad data and params now, before the posted runnable's clearData nulls
        // them.
        TopViewOption option = new TopViewOption(adDataBean, adLoadParams);
        TopView.getInstance().initData(option);
        jumpToDefClass();
    }

    /**
     * @param isStartupSuccess 开屏任务是否成功
     */
    private void startupFinish2(final boolean isStartupSuccess) {
        if (DEBUG) {
            Logger2.debug(TAG, "startupFinish() called with isStartupSuccess = [" + isStartupSuccess + "]");
        }
        // On failure the splash image helper is cleared before the delayed outcome is posted.
        if (!isStartupSuccess) {
            SplashImageHelper.getInstance().clear();
        }
        long delayTime = getCallbackDelayTime();
        if (DEBUG) {
            Logger2.debug(TAG, "startupFinish delayTime = " + delayTime);
        }
        ensureHandler2();
        // The outcome and clearData run together in one posted runnable, so the per-load data
        // stays readable until the success callback has used it.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Logger2.debug(TAG, "[loadtimeout]startupFinish isStartupSuccess = " + isStartupSuccess);
                }
                onStartupFinish(isStartupSuccess
                    ? successCallback
                    : failureCallback);
                clearData();
            }
        }, delayTime);
    }

    /**
     * 清理广告数据及请求参数
     */
    private void clearData() {
        if (DEBUG) {
            Logger2.debug(TAG, "clearData");
        }
        // The dsp names go back to empty strings rather than null, so a later bundle still carries
        // strings.
        adDataBean = null;
        adLoadParams = null;
        startupDspName = "";
        startupCacheDspName = "";
    }

    public void clearAdActivity() {
        if (DEBUG) {
            Logger2.debug(TAG, "clearAdActivity");
        }
        // The soft reference is cleared as well as nulled, and the countdown view is dropped with
        // it.
        if (adActivityRef != null) {
            adActivityRef.clear();
            adActivityRef = null;
        }
        clearAdView();
    }

    /**
     * Secure means the launching activity is still valid and can start activities. Unsecure means
     * the application context has to be used.
     */
    public interface StartupFinishCallback {
        void onFinishSecureContextForUI();

        void onFinishUnSecureContextForUI();

    }

    /**
     * The holder class is loaded on the first getInstance call, and class initialization creates
     * the instance exactly once without explicit locking.
     */
    private static class InstanceHolder {
        private static StartupAdClient instance = new StartupAdClient();
    }
}
