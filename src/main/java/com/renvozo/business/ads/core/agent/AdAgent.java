/*
 * Drives one ad layout through a refresh: refresh2 checks global switches, initialises ad
 * configuration, arms an expiry timer and starts a SyncLoadSession. The session's callbacks send
 * each outcome to display2 for own ad data, to displayCpm or displayCpmCache for bidding agents,
 * to loadCustomAd, or to onRenderFailed. Most result callbacks first record their params, then
 * drop out if timedOut is set, and otherwise cancel the timer before acting, so a result arriving
 * after the timeout is ignored. Failures converge on onRenderFailed, which notifies listeners,
 * clears the layout and offers the default UI. setAdJson and setAlwaysRender decide needRenderNew,
 * and destroy2 and destroyCpm release the DSP agent, session and CPM agents this object holds.
 */
package com.renvozo.business.ads.core.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadConfig;
import com.renvozo.business.ads.core.agent.syncload.AdsPrefetchCache;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadSession;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.callback.AdLoadCallback;
import com.renvozo.business.ads.core.callback.DspRenderCallback;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.callback.MtbDefaultCallback;
import com.renvozo.business.ads.core.cpm.CpmAgent;
import com.renvozo.business.ads.core.cpm.CpmCacheAgent;
import com.renvozo.business.ads.core.cpm.CpmManager;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import com.renvozo.business.ads.core.cpm.custom.Custom;
import com.renvozo.business.ads.core.dsp.Dsp;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.dsp.adconfig.CompletionListener;
import com.renvozo.business.ads.core.dsp.adconfig.ConfigDspAgent;
import com.renvozo.business.ads.core.dsp.adconfig.DefaultDspAdConfig;
import com.renvozo.business.ads.core.dsp.adconfig.DspAdConfig;
import com.renvozo.business.ads.core.utils.FeatureSwitch;
import com.renvozo.business.ads.core.utils.ActivityUtils2;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import listener.DspRenderListener;

import ads.analytics.AdAnalytics;
import ads.analytics.AdReporter;
import app.analytics2.DeviceInfo;
import app.ads.reward.RewardVideoAdManager;
import leak.LeakData;
import leak.LeakManager;
import app.settings.SettingsManager;
import events.EventCenter;
import utils.CollectionUtils;
import com.renvozo.debug.Logger;
import utils.ThreadUtils;

import java.util.List;

/**
 * 广告Agent
 */
public final class AdAgent {

    private static final boolean DEBUG = Logger.DEBUG;

    /**
     * Last non-empty ad JSON accepted by setAdJson; it is compared with the next value to decide
     * whether a new ad must be rendered. The "native_page" value is never stored here.
     */
    private String adJson;

    /**
     * Created lazily by getDspAgent as a ConfigDspAgent when nothing was set, so callers of
     * getDspAgent always get a non-null value.
     */
    private DspAdConfig dspAgent;

    /**
     * The layout this agent renders into. Every view operation and listener notification goes
     * through it, and most uses check it for null first.
     */
    private MtbBaseLayout adBaseLayout;


    /**
     * 是否需要渲染新广告
     */
    private boolean needRenderNew = true;

    /**
     * 是否一直渲染 ，一直刷新新单
     */
    private boolean alwaysRender;

    /**
     * Params of the most recent session callback. Each callback writes it before checking
     * timedOut, so even a result that arrives after the timeout updates it; logViewImpression3
     * reports with it.
     */
    private SyncLoadParams syncLoadParams;

    /**
     * Session of the latest refresh2 call, kept so destroy2 and destroyCpm can shut it down.
     */
    private SyncLoadSession syncLoadSession;

    /**
     * Set by the timeout runnable and read by the session callbacks. Those may run on another
     * thread, and volatile makes the write visible to them. It is reset to false only inside
     * removeTimeoutRunnable.
     */
    private volatile boolean timedOut = false;

    public AdAgent(MtbBaseLayout view) {
        this.adBaseLayout = view;

    }

    /**
     * Pending timeout task. It stays non-null after it has fired, so the next
     * removeTimeoutRunnable call, at the latest the one inside the next postTimeoutTimer, clears
     * timedOut again.
     */
    private Runnable timeoutRunnable = null;

    /**
     * 超时后按渲染失败处理
     */
    private void postTimeoutTimer(long startTime, final long expirationTime) {
        // The timer is armed only for a positive expirationTime; zero or a negative value leaves
        // refresh without any timeout. The delay subtracts time already spent since startTime. For
        // example, expirationTime 3000 with 800 ms already elapsed gives a delay of 2200.
        if (DEBUG) {
            Logger.debug("AdAgent", "[timeout]postTimeoutTimer expirationTime = " + expirationTime
                    + " startTime = " + startTime);
        }

        // Any earlier timer is cancelled first, so only one timeout task is pending at a time.
        // Cancelling also resets timedOut for the new refresh.
        if (expirationTime > 0) {
            removeTimeoutRunnable();
            // If the elapsed time already exceeds expirationTime, the delay is negative. For
            // example, 3000 minus 3500 gives -500, which is posted as 0 and so fires as soon as
            // possible.
            final long delay = expirationTime - (DeviceInfo.currentTime() - startTime);
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) {
                        Logger.debug("AdAgent", "[timeout]TIMEOUT!! delay = " + delay + " expirationTime = "
                                + expirationTime + " startTime = " + startTime);
                    }
                    // timedOut must be set before onRenderFailed so that any session callback
                    // arriving afterwards sees the flag and drops its result.
                    timedOut = true;
                    // A null display callback means only the layout-level failure handling runs:
                    // the refresh fail callback, the render-fail event, clearing the view and the
                    // default UI.
                    onRenderFailed(null);
                }
            };
            if (DEBUG) {
                Logger.debug("AdAgent", "[timeout]postTimeoutTimer mTimeoutRunnable = " + timeoutRunnable
                        + " delay = " + delay);
            }
            ThreadUtils.postDelayed(timeoutRunnable, delay > 0 ? delay : 0);
        }
    }

    /**
     * Does nothing when no timer is recorded. That includes the case where the timeout already
     * fired and a later callback cleared it, so the flag state depends on whether a runnable
     * reference is still held.
     */
    private void removeTimeoutRunnable() {
        if (timeoutRunnable != null) {
            if (DEBUG) {
                Logger.debug("AdAgent", "[timeout]removeTimeoutRunnable postTimeoutTimer = "
                        + timeoutRunnable);
            }
            ThreadUtils.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
            // 移除了定时器就要把超时状态置为正常
            timedOut = false;
        }
    }

    /**
     * 传入的ad_json 与上次显示不同时，就需要渲染新广告。
     * 【下列情况优先级从高到低，判断优先级不能乱】
     * 【1】未设置 ad_json，就需要渲染
     * 【2】若ad_json 与上次显示不同时，就需要渲染新广告。
     * 【3】设置始终渲染新广告时，就需要渲染
     */
    public boolean isNeedRenderNew() {
        return needRenderNew;
    }

    /**
     * Shared failure path used by the timeout, load failures, SDK ads, missing DSPs and render
     * errors. The order is: refresh fail callback, then the display callback and the render-fail
     * event, then clearing the layout, then the default UI. Clearing comes before the default UI
     * so that it is not wiped by the cleanup.
     */
    private void onRenderFailed(DisplayCallback splashDisplayCallback) {
        if (DEBUG) {
            Logger.debug("AdAgent", "onRenderFailed, adPositionId : " + getDspAgent().getRequestId());
        }
        //刷新失败回调
        if (adBaseLayout != null && adBaseLayout.getRefreshCallback() != null) {
            adBaseLayout.getRefreshCallback().refreshFail();
        }
        notifyRenderFail2(splashDisplayCallback);
        // 渲染失败统一进行一次清理
        clearAdView();
        // The default UI is offered only when the DSP agent has at least one DSP whose request is
        // non-null and the layout's context resolves to an Activity. The first DSP's request
        // supplies the position id and DSP name that are passed along.
        List<Dsp> dspList = getDspAgent().getDspList();
        if (!CollectionUtils.isEmpty(dspList)) {
            DspRequest dspRequest = dspList.get(0).getRequest();
            MtbDefaultCallback callback = getDefaultCallback();
            if (dspRequest != null && callback != null) {
                if (DEBUG) {
                    Logger.debug("AdAgent", "onRenderFailed 回调showDefaultUi true, adPositionId : "
                            + dspRequest.getAdPositionId());
                }
                if (DEBUG) {
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), dspRequest.getAdPositionId(),
                            "render_end", GlobalAdConfig.getApplication().getString(
                            R.string.mtb_render_end)));
                }//调试日志
                // The true argument and the empty string and zeros are passed as fixed values on
                // this failure path.
                callback.showDefaultUi(dspRequest.getAdPositionId(), true, dspRequest.getDspName(), "", 0, 0);
            }
        }
    }

    /**
     * Success handling here only concerns the splash display callback. With a null callback,
     * nothing happens beyond the debug log.
     */
    private void onRenderSuccess2(DisplayCallback splashDisplayCallback) {
        if (DEBUG) {
            Logger.debug("AdAgent", "onRenderSuccess() called with: splashDisplayCallback = ["
                    + splashDisplayCallback + "]");
        }
        //开屏特殊处理
        if (splashDisplayCallback != null) {
            splashDisplayCallback.onDisplaySuccess();
        }
    }


    /**
     * Builds the render description shared by every display path. The CPM paths pass a null
     * request and bean, and the native page passes a null bean.
     */
    private DspRender buildRender2(MtbBaseLayout adView, DspRequest request, String dspName,
            String ideaId, SyncLoadParams params, AdDataBean bean) {
        if (DEBUG) {
            Logger.debug("AdAgent", "buildRender() called with: adView = [" + adView + "], request = ["
                    + request + "], dspName = [" + dspName + "], ideaId = [" + ideaId
                    + "], params = [" + params + "], bean = [" + bean + "]");
        }
        // When params is null, the position id stays "-1", and both the animator lookup and the
        // wait-load lookup use that value.
        String adPositionId = "-1";
        if (params != null) {
            adPositionId = params.getAdPositionId();
        }
        String adAnimatorStyle = "none";
        // For example, a position whose feature switch is on keeps the animator "none", and only
        // positions with the switch off read their animator from AdConfigAgent.
        if (!FeatureSwitch.isEnabled(adPositionId)) {
            // 仅在功能开关未开启的情况下读取配置，FeatureSwitch.isEnabled(xxx)返回true时为 none
            adAnimatorStyle = AdConfigAgent.getAnimator(adPositionId);
        }
        return new DspRender.DspRenderBuilder()
                .setAdView(adView)
                .setIdeaId(ideaId)
                .setDspRequest(request)
                .setAnimator(adAnimatorStyle)
                .setWaitLoad(AdConfigAgent.isWaitLoad(adPositionId))
                .setSyncLoadParams(params)
                .setAdDataBean(bean)
                .setDspName(dspName).build();
    }

    /**
     * Returns null when no layout is attached, and getDefaultCallback then has no Activity to work
     * with.
     */
    private Context getContext() {
        return adBaseLayout == null ? null : adBaseLayout.getContext();
    }

    /**
     * The layout is asked for its default callback only when its context resolves to an Activity.
     * Otherwise null is returned, and onRenderFailed skips the default UI.
     */
    private MtbDefaultCallback getDefaultCallback() {
        Activity activity = ActivityUtils2.getActivity(getContext());
        if (activity == null) {
            return null;
        }
        MtbDefaultCallback defaultCallback = adBaseLayout.getDefaultCallback(activity);
        return defaultCallback;
    }

    /**
     * Handles the custom-DSP branch chosen by the session. The created DSP must be a Custom; any
     * other type is caught as ClassCastException and left null, so it takes the failure path just
     * like a missing DSP.
     */
    public void loadCustomAd(SyncLoadParams syncLoadParams) {
        ConfigDspAgent configDspAgent = new ConfigDspAgent();
        Custom iDsp = null;
        try {
            iDsp = (Custom) configDspAgent
                    .createIDsp(syncLoadParams.getAdPositionId(),
                            syncLoadParams.getDspName());
        } catch (ClassCastException e) {
            Logger.printStackTrace(e);
        }
        if (iDsp == null) {
            if (DEBUG) {
                Logger.error("AdAgent", "onCustomAd iDsp == null");
            }
            onRenderFailed(null);
            return;
        }
        DspRequest request = iDsp.getRequest();
        // The custom DSP lays out with a render that has no idea id and no ad data, only the
        // session params and the DSP name.
        iDsp.layout(buildRender2(adBaseLayout, request, syncLoadParams.getDspName(), null, syncLoadParams, null));
    }

    /**
     * 刷新广告
     */
    public void refresh2(final int refreshLevel, final AdRequestParams requestParams) {
        // The start time is captured before config initialisation, so the expiry timer counts the
        // time that AdConfigAgent.init takes against the position's expire time.
        final long startTime = DeviceInfo.currentTime();
        final String adConfigId = adBaseLayout.getAdConfigId();
        if (DEBUG) {
            Logger.debug("AdAgent", "AdAgent start refresh adConfigId : " + adConfigId);
        }
        // Reward configurations reset the shared reward video manager and bind it to this layout's
        // context before any loading, so data from an earlier reward load does not carry over.
        if (AdConfigAgent.isRewardAdConfig(adConfigId)) {
            RewardVideoAdManager.getInstance().clear();
            RewardVideoAdManager.getInstance().setContext(getContext());
        }

        // CPM agents left over from a previous refresh are released before the checks below, so
        // they are released even when this refresh stops early.
        if (cpmAgent != null) {
            cpmAgent.destroy();
        }
        if (cpmCacheAgent != null) {
            cpmCacheAgent.release();
        }

        // Three gates run in order, and each reports its own code through notifyLoadAdFailure
        // before returning: 61002 when ads are not enabled, 71001 without storage permission, and
        // 71002 when GlobalAdConfig.isInitialized() returns true. No timer or session is created
        // in these cases.
        if (!GlobalAdConfig.isEnableAds()) {
            if (DEBUG) {
                Logger.debug("AdAgent", "AdAgent refresh not allow use network");
            }
            handleRewardFailureCallback2(61002, "不允许访问网络");
            return;
        }
        if (!GlobalAdConfig.hasStoragePermission()) {
            if (DEBUG) {
                Logger.debug("AdAgent", "refresh() called with: no read and write permission.");
            }
            handleRewardFailureCallback2(71001, "无读写权限");
            return;
        }
        if (GlobalAdConfig.isInitialized()) {
            if (DEBUG) {
                Logger.debug("AdAgent", "AdAgent refresh MtbGlobalAdConfig.isMtbAdsClosed().");
            }
            handleRewardFailureCallback2(71002, "广告总开关关闭");
            return;
        }
        // 初始化配置数据
        AdConfigAgent.init(new CompletionListener() {
            @Override
            public void onCompleted(boolean isSuccess) {
                if (DEBUG) {
                    Logger.debug("AdAgent", "refresh run onCompleted isSuccess : " + isSuccess
                            + ", adConfigId : " + adConfigId);
                }
                // The position id is resolved only after config initialisation completes. The
                // isSuccess value is logged but does not change the flow.
                final String adPositionId = AdConfigAgent.getAdPositionId(adConfigId);
                long time = SettingsManager.getPositionExpireTime(adPositionId);

                // The timer is armed before the position check below. So when the position
                // resolves to null or "-1", no session starts, but a positive expire time still
                // ends in the timeout failure path.
                postTimeoutTimer(startTime, time);
                if (DEBUG) {
                    Logger.debug("AdAgent", "refresh run onCompleted 解析出的 adPositionId : " + adPositionId
                            + ", adConfigId : "
                            + adConfigId);
                }
                if (adPositionId == null
                        || "-1".equals(adPositionId)) {
                    return;
                }
                boolean isWaitingUrl = FeatureSwitch.isEnabled(adPositionId);
                // The value passed as the DSP name is requestParams' getAdPositionId(), or an
                // empty string when requestParams is null.
                String dspName = requestParams == null ? "" : requestParams.getAdPositionId();
                final SyncLoadConfig loadOption = new SyncLoadConfig(adPositionId,
                        false, isWaitingUrl,
                        0, 0
                        , refreshLevel, 0, dspName);
                // The layout's click callback is given both to the load config and to the session
                // constructor below.
                loadOption.setClickCallback(adBaseLayout.getClickCallback());
                syncLoadSession = new SyncLoadSession(loadOption,
                        new SyncLoadSessionCallback() {
                            @Override
                            public void onCpmRenderFailed(SyncLoadParams params) {
                                if (DEBUG) {
                                    Logger.debug("AdAgent",
                                            "onCpmRenderFailed() called with: adLoadParams = ["
                                                    + params + "]");
                                }
                                syncLoadParams = params;
                                // The pattern repeated in these callbacks: record params, return
                                // if the timeout already fired, otherwise cancel the timer. The
                                // check must come before removeTimeoutRunnable, because that call
                                // resets timedOut, and the late result would then be treated as on
                                // time.
                                if (timedOut) {
                                    if (DEBUG) {
                                        Logger.debug("AdAgent",
                                                "[timeout]TIMEOUT!! adPositionId : "
                                                        + params
                                                        .getAdPositionId());
                                    }
                                    return;
                                }
                                removeTimeoutRunnable();
                                onRenderFailed(null);
                            }

                            @Override
                            public void onCpmCacheHitSuccess(SyncLoadParams params,
                                    int cacheCount, String adPositionId,
                                    String dspName, MtbClickCallback clickCallback,
                                    ICpmListener cpmListener) {
                                if (DEBUG) {
                                    Logger.debug("AdAgent", "[CPMTest] adLoadParams ： " + params
                                            + "onCpmCacheHitSuccess() adPositionId : "
                                            + adPositionId + ", dspName = " + dspName);
                                }
                                syncLoadParams = params;
                                if (timedOut) {
                                    if (DEBUG) {
                                        Logger.debug("AdAgent",
                                                "[timeout]TIMEOUT!! adPositionId : "
                                                        + params
                                                        .getAdPositionId());
                                    }
                                    return;
                                }
                                removeTimeoutRunnable();
                                // The cached bidding result is wrapped in a new CpmCacheAgent.
                                // displayCpmCache stores it on this object so that destroyCpm or
                                // the next refresh can release it. The null display callback means
                                // no splash handling.
                                CpmCacheAgent cacheAgent = CpmCacheAgent.create(adPositionId, params,
                                        true, cacheCount,
                                        dspName, clickCallback, cpmListener);
                                displayCpmCache(params, cacheAgent,
                                        dspName, null);
                            }

                            @Override
                            public void onLoadCpmSuccess(SyncLoadParams params,
                                    CpmAgent cpmAgent, String dspName) {
                                if (DEBUG) {
                                    Logger.debug("AdAgent",
                                            "[CPMTest] onLoadCpmSuccess() adLoadParams : "
                                                    + params
                                                    + " cpmAgent : " + cpmAgent
                                                    + ", dspName = " + dspName);
                                }
                                syncLoadParams = params;
                                if (timedOut) {
                                    if (DEBUG) {
                                        Logger.debug("AdAgent",
                                                "[timeout]TIMEOUT!! adPositionId : "
                                                        + params
                                                        .getAdPositionId());
                                    }
                                    return;
                                }
                                removeTimeoutRunnable();
                                // displayCpm keeps this agent in the cpmAgent field, replacing the
                                // reference to the one released at the start of refresh2.
                                displayCpm(params, cpmAgent,
                                        dspName, null);
                            }

                            @Override
                            public void onLoadFailed(SyncLoadParams params,
                                    boolean isAdDataLoad, int code) {
                                if (DEBUG) {
                                    Logger.debug("AdAgent", "onLoadFailed() called with: adLoadParams = ["
                                            + params + "], isAdDataFailure = [" + isAdDataLoad
                                            + "], errorCode = ["
                                            + code + "]");
                                }
                                syncLoadParams = params;
                                if (timedOut) {
                                    if (DEBUG) {
                                        Logger.debug("AdAgent",
                                                "[timeout]TIMEOUT!! adPositionId : "
                                                        + params
                                                        .getAdPositionId());
                                    }
                                    return;
                                }
                                removeTimeoutRunnable();
                                // The layout is cleared and the default UI offered first. Reward
                                // positions additionally report the session's error code to the
                                // layout, but only when the failure concerned the ad data load.
                                onRenderFailed(null);
                                if (params != null) {
                                    if (AdConfigAgent
                                            .isRewardAdByPosition(params
                                                    .getAdPositionId())) {
                                        if (adBaseLayout != null && isAdDataLoad) {
                                            adBaseLayout.notifyLoadAdFailure(code,
                                                    "请求广告失败");
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onAdDataLoadSuccess(SyncLoadParams params,
                                    AdDataBean bean) {
                                if (DEBUG) {
                                    Logger.debug("AdAgent",
                                            "onAdDataLoadSuccess() called with: loadOption = ["
                                                    + loadOption
                                                    + "] mAdBaseLayout = "
                                                    + adBaseLayout);
                                }
                                //缓存广告数据
                                if (AdConfigAgent
                                        .isRewardAdByPosition(adPositionId)) {
                                    RewardVideoAdManager
                                            .getInstance()
                                            .setAdData(params,
                                                    bean);
                                    if (adBaseLayout != null) {
                                        adBaseLayout
                                                .notifyLoadAdSuccess();
                                    }
                                }
                            }

                            @Override
                            public void onStartToLoadNetAd(SyncLoadParams params) {
                                if (DEBUG) {
                                    Logger.debug("AdAgent",
                                            "onStartToLoadNetAd() called with: adLoadParams = ["
                                                    + params + "]");
                                }
                                syncLoadParams = params;
                                if (timedOut) {
                                    if (DEBUG) {
                                        Logger.debug("AdAgent",
                                                "[timeout]TIMEOUT!! adPositionId : "
                                                        + params
                                                        .getAdPositionId());
                                    }
                                    return;
                                }
                                removeTimeoutRunnable();
                            }

                            @Override
                            public void onAdLoadSuccess(SyncLoadParams params,
                                    AdDataBean bean) {
                                if (DEBUG) {
                                    Logger.debug("AdAgent",
                                            "onAdLoadSuccess() called with: adLoadParams = ["
                                                    + params + "], adData = ["
                                                    + bean + "]");
                                }
                                syncLoadParams = params;
                                if (timedOut) {
                                    if (DEBUG) {
                                        Logger.debug("AdAgent",
                                                "[timeout]TIMEOUT!! adPositionId : "
                                                        + params
                                                        .getAdPositionId());
                                    }
                                    return;
                                }
                                removeTimeoutRunnable();
                                // Prefetch results are accepted, which cancels the timer, but
                                // nothing is rendered.
                                if (params.isPrefetch()) {
                                    //预拉取不走展示流程
                                } else {
                                    // The logo type is taken from render_info.color_index only
                                    // when both the bean and its render_info are present.
                                    // Otherwise the layout keeps its current logo type, and
                                    // display2 still runs with that bean.
                                    if (bean != null && bean.render_info != null) {
                                        if (DEBUG) {
                                            Logger.debug("AdAgent",
                                                    "onAdLoadSuccess adPositionId "
                                                            + params
                                                            .getAdPositionId()
                                                            + " color_index = "
                                                            + bean.render_info.color_index);
                                        }
                                        adBaseLayout
                                                .setLogoType(bean.render_info.color_index);
                                    } else {
                                        if (DEBUG) {
                                            Logger.debug("AdAgent", "onAdLoadSuccess not setLogoType adPositionId = "
                                                    + params.getAdPositionId()
                                                    + " adData = " + bean);
                                        }
                                    }
                                    display2(params, bean, null);
                                }
                            }

                            @Override
                            public void onCustomAd(
                                    SyncLoadParams tmpSyncLoadParams) {
                                if (DEBUG) {
                                    Logger.debug("AdAgent",
                                            "onCustomAd() called with: adLoadParams = ["
                                                    + tmpSyncLoadParams
                                                    + "]");
                                }
                                syncLoadParams = tmpSyncLoadParams;
                                if (timedOut) {
                                    if (DEBUG) {
                                        Logger.debug("AdAgent",
                                                "[timeout]TIMEOUT!! adPositionId : "
                                                        + tmpSyncLoadParams
                                                        .getAdPositionId());
                                    }
                                    return;
                                }
                                loadCustomAd(tmpSyncLoadParams);
                            }
                        }, adBaseLayout.getClickCallback());
                // The session is handed to the pool keyed by position id. destroy2 later asks the
                // same pool, through hasDone, how to destroy it.
                AdSessionPool.runLoad(adPositionId, syncLoadSession);
            }
        });
    }

    /**
     * 处理广告回调的错误信息
     *
     * @param errorCode 错误码
     * @param errorMsg  错误描述
     */
    private void handleRewardFailureCallback2(int errorCode, String errorMsg) {
        if (DEBUG) {
            Logger.debug("AdAgent", "handleRewardFailureCallback() called with: errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
        }
        if (adBaseLayout != null) {
            adBaseLayout.notifyLoadAdFailure(errorCode, errorMsg);
        }
    }

    /**
     * Renders a native page through the "meitu" DSP using the first request from the agent's
     * configs. The agent is cast to DefaultDspAdConfig, so it must be that type. The idea id falls
     * back to an empty string when loadParams is null.
     */
    public void refreshNativePage2(SyncLoadParams loadParams) {
        if (DEBUG) {
            Logger.debug("AdAgent", "refreshNativePage() called with: loadParams = [" + loadParams + "]");
        }
        Dsp mtbDsp = getDspAgent().findDsp("meitu");
        List<DspRequest> requestList = ((DefaultDspAdConfig) getDspAgent()).getConfigs();
        if (DEBUG) {
            Logger.debug("AdAgent", "[AdAgent] refreshNativePage"
                    + ", requestList not null"
                    + " \nmtbDsp         : " + mtbDsp
                    + "\nrequestList    : " + requestList);
        }
        if (!CollectionUtils.isEmpty(requestList) && requestList
                .get(0) != null) {
            DspRequest request = requestList.get(0);
            AdLoadCallback adLoadCallback = request
                    .getAdLoadCallback();
            String ideaId = (loadParams != null)
                    ? loadParams
                    .getAdIdeaId() : "";
            DspRender dspRender = buildRender2(adBaseLayout,
                    request, "meitu", ideaId, loadParams, null);
            // Auto refresh is switched off for this render, so the native page is drawn once.
            dspRender.setAutoRefresh(false);
            if (DEBUG) {
                Logger.debug("AdAgent", "[AdAgent] refreshNativePage" + ", requestList not null"
                        + " \nmtbDsp         : " + mtbDsp
                        + "\nrequestList    : " + requestList
                        + "\nadLoadCallback : " + adLoadCallback);
            }
            // Rendering happens only when the first request carries a load callback. Without one,
            // the method ends after building the render.
            if (adLoadCallback != null) {
                mtbDsp.renderNativePage(dspRender, adLoadCallback);
            }
        } else {
            if (DEBUG) {
                Logger.warn("AdAgent", "[AdAgent] refreshNativePage, request list is null!");
            }
        }

    }

    /**
     * Decides needRenderNew, with the cases in this order. An empty value forces a render and is
     * stored, resetting the comparison. "native_page" forces a render and returns without storing.
     * Any other value renders when it differs from the stored one or when alwaysRender is set. For
     * example, with stored "A", passing "A" gives false, or true when alwaysRender is on, and
     * passing "B" gives true.
     */
    public void setAdJson(String adJson) {
        if (DEBUG) {
            Logger.info("AdAgent", "[setAdJson] adJson : " + adJson + "   mAdJson : "
                    + this.adJson);
        }
        if (TextUtils.isEmpty(adJson)) {
            //重置 needRenderNew
            setNeedRenderNew(true);
        } else if ("native_page".equals(adJson)) {
            if (DEBUG) {
                Logger.info("AdAgent", "[setAdJson] 自定义页面，need render new");
            }
            setNeedRenderNew(true);
            return;
        } else {
            boolean isNeedRenderNew = !adJson.equals(this.adJson) || alwaysRender;
            setNeedRenderNew(isNeedRenderNew);
        }
        this.adJson = adJson;
        if (DEBUG) {
            Logger.info("AdAgent", "[setAdJson] isNeedRenderNew : " + needRenderNew
                    + ", adPositionId : " + getDspAgent().getRequestId());
        }
    }

    /**
     * A null argument is ignored, so the previous agent, or the lazily created default, stays in
     * place.
     */
    public void setDspAgent(DspAdConfig dspAgent) {
        if (DEBUG) {
            Logger.debug("AdAgent", "setDspAgent");
        }
        if (dspAgent != null) {
            this.dspAgent = dspAgent;
        }
    }

    public void setNeedRenderNew(boolean needRenderNew) {
        if (DEBUG) {
            Logger.info("AdAgent", "[isNeedRenderNew] b : " + needRenderNew + ", adPositionId : " + getDspAgent().getRequestId());
        }
        this.needRenderNew = needRenderNew;
    }

    /**
     * 设置始终需要渲染新单子
     */
    public void setAlwaysRender(boolean alwaysRender) {
        this.alwaysRender = alwaysRender;
    }

    /**
     * 清理广告视图
     */
    @SuppressLint("WrongConstant")
    public void clearAdView() {
        if (DEBUG) {
            Logger.debug("AdAgent", "clearAdView");
        }
        if (adBaseLayout != null) {
            if (DEBUG) {
                Logger.debug("AdAgent", "clearAdView mAdBaseLayout.getVisibility = " + adBaseLayout.getVisibility());
            }
            adBaseLayout.setAdJson("");
            adBaseLayout.removeAllViews();
            adBaseLayout.postInvalidate();
        }
    }

    /**
     * The DSP agent is destroyed first. The session is then told, through AdSessionPool.hasDone
     * for the agent's request id, whether its pooled load has finished. A session is present only
     * after refresh2 has reached config completion.
     */
    public void destroy2() {
        if (DEBUG) {
            Logger.debug("AdAgent", "destroy");
        }
        getDspAgent().destroy();
        if (syncLoadSession != null) {
            syncLoadSession.destroy(AdSessionPool.hasDone(getDspAgent().getRequestId()));
        }
    }

    private CpmCacheAgent cpmCacheAgent;

    private CpmAgent cpmAgent;

    /**
     * An empty DSP name or a missing cache agent counts as a failed prefetch. Only the splash
     * callback is told, and the layout is not cleared. Otherwise the agent is stored for later
     * release and displays with a request-less render.
     */
    public void displayCpmCache(SyncLoadParams loadParams, CpmCacheAgent cpmCacheAgent, String cpmDspNames, DisplayCallback splashDisplayCallback) {
        if (DEBUG) {
            Logger.debug("AdAgent", "getCpmCacheAgent() called with: adLoadParams = [" + loadParams + "], dspNames = [" + cpmDspNames + "]");
        }
        String dspName = cpmDspNames;
        if (DEBUG) {
            Logger.debug("AdAgent", "[AdAgent] displayCache(): mCpmCacheAgent = " + cpmCacheAgent);
        }
        if (TextUtils.isEmpty(dspName) || cpmCacheAgent == null) {
            //预取数据失败
            if (splashDisplayCallback != null) {
                splashDisplayCallback.onDisplayFailed();
            }
            return;
        }
        this.cpmCacheAgent = cpmCacheAgent;
        DspRender dspRender = buildRender2(this.adBaseLayout, null, dspName, "", loadParams, null);
        if (DEBUG) {
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), loadParams.getAdPositionId(), "render_start", GlobalAdConfig.getApplication().getString(R.string.mtb_render_start)));

        }
        cpmCacheAgent.display(dspRender, splashDisplayCallback);
    }

    /**
     * Releases both kinds of CPM agent, tells the session to drop its CPM work, and nulls both
     * fields, so a second call does nothing to the agents.
     */
    public void destroyCpm() {
        if (DEBUG) {
            Logger.debug("AdAgent", "destroyCpm");
        }
        if (cpmAgent != null) {
            cpmAgent.destroy();
        }

        if (cpmCacheAgent != null) {
            cpmCacheAgent.release();
        }
        if (syncLoadSession != null) {
            syncLoadSession.destroyCpm();
        }
        cpmAgent = null;
        cpmCacheAgent = null;
    }


    /**
     * 展示广告数据
     */
    public void display2(final SyncLoadParams loadParams, final AdDataBean adData,
            final DisplayCallback splashDisplayCallback) {
        if (DEBUG) {
            Logger.debug("AdAgent", "display() called with: adLoadParams = ["
                    + loadParams + "], adData = [" + adData
                    + "], splashDisplayCallback = [" + splashDisplayCallback + "]");
        }
        //如果是sdk广告：直接调用回调；
        if (loadParams.getIsSdkAd()) {
            if (DEBUG) {
                Logger.debug("AdAgent", "display() called with: adLoadParams.getIsSdkAd()");
            }
            onRenderFailed(splashDisplayCallback);
            return;
        }
        if (DEBUG) {
            Logger.debug("AdAgent", "display adPositionId = " + loadParams.getAdPositionId()
                    + " adData = " + adData);
        }
        // Missing data also drops this position's CPM cache and prefetched ad data, so the next
        // load does not reuse them.
        if (adData == null) {
            if (DEBUG) {
                Logger.error("AdAgent", "display AdDataBean is null !!!");
            }
            CpmManager.getInstance().clearCache(loadParams.getAdPositionId());

            //删除广告数据缓存
            AdsPrefetchCache.remove(loadParams.getAdPositionId());
            //网络广告加载失败
            onRenderFailed(splashDisplayCallback);
            return;
        }
        //网络广告加载成功
        if (DEBUG) {
            Logger.debug("AdAgent", "display adPositionId : " + loadParams.getAdPositionId()
                    + ", ad_idea_id : " + adData.idea_id);
        }
        // Reward positions are not rendered here; the method returns without calling any callback.
        if (AdConfigAgent.isRewardAdByPosition(loadParams.getAdPositionId())) {
            return;
        }
        Dsp mtbDsp = new ConfigDspAgent()
                .createIDsp(loadParams.getAdPositionId(),
                        "meitu");
        if (mtbDsp == null) {
            if (DEBUG) {
                Logger.error("AdAgent", "display dsp == null");
            }
            onRenderFailed(splashDisplayCallback);
            return;
        }
        DspRequest request = mtbDsp.getRequest();
        // The request's DSP name is overwritten with the session's DSP name before building the
        // render, so both carry the same value.
        if (request != null) {
            request.setDspName(loadParams.getDspName());
        }
        DspRender dspRender = buildRender2(adBaseLayout, request,
                loadParams.getDspName(), adData.idea_id, loadParams, adData);
        if (DEBUG) {
            // 加入调试数据集合
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), loadParams.getAdPositionId(), "render_start", GlobalAdConfig.getApplication().getString(R.string.mtb_render_start)));
        }
        // The impression is logged only on render success. The success and failure callbacks are
        // the only places where the splash callback hears the result of a started render.
        mtbDsp.render(dspRender, new DspRenderCallback() {
            @Override
            public void onFinished() {
                if (DEBUG) {
                    Logger.debug("AdAgent", "display onFinished()"
                            + loadParams
                            .getAdPositionId()
                            + " adLoadParams.getAdId:"
                            + loadParams.getAdId()
                            + " adLoadParams.getAdIdeaId:"
                            + loadParams
                            .getAdIdeaId());
                }
            }

            @Override
            public void onRenderSuccess() {
                if (DEBUG) {
                    Logger.debug("AdAgent", "display onRenderSuccess() adPositionId : " + loadParams.getAdPositionId()
                            + " adLoadParams.getAdId:"
                            + loadParams.getAdId()
                            + " adLoadParams.getAdIdeaId:"
                            + loadParams.getAdIdeaId());
                }
                AdAnalytics.logImpression2(loadParams, adData);
                onRenderSuccess2(splashDisplayCallback);
            }

            @Override
            public void onRenderFailed() {
                if (DEBUG) {
                    Logger.debug("AdAgent", "display onRenderFailed() adPositionId : " + loadParams.getAdPositionId()
                            + " adLoadParams.getAdId:"
                            + loadParams.getAdId()
                            + " adLoadParams.getAdIdeaId:"
                            + loadParams.getAdIdeaId());
                }
                // The qualifier is required: inside this anonymous class, the name onRenderFailed
                // first resolves to its own no-argument method, which would hide the outer
                // one-argument method.
                AdAgent.this.onRenderFailed(splashDisplayCallback);
            }
        });
    }

    /**
     * The splash callback is told first, if present. The render-fail event is then dispatched with
     * the DSP agent's request id in every case.
     */
    private void notifyRenderFail2(DisplayCallback splashDisplayCallback) {
        if (splashDisplayCallback != null) {
            if (DEBUG) {
                Logger.debug("AdAgent", "notifyRenderFail() called with: splashDisplayCallback = [" + splashDisplayCallback + "]");
            }
            splashDisplayCallback.onDisplayFailed();
        }
        EventCenter.getInstance().dispatch("mtb.observer.render_fail_action",
                getDspAgent().getRequestId());
    }

    /**
     * 展示CPM广告
     */
    public void displayCpm(final SyncLoadParams loadParams, CpmAgent cpmAgent, String dspName,
            final DisplayCallback splashDisplayCallback) {
        if (DEBUG) {
            Logger.debug("AdAgent", "display dspName = " + dspName
                    + " cpmAgent = " + cpmAgent
                    + " adPositionId : " + loadParams.getAdPositionId()
                    + ",splashDisplayCallback :" + splashDisplayCallback);
        }
        if (cpmAgent == null || TextUtils.isEmpty(dspName)) {
            notifyRenderFail2(splashDisplayCallback);
            return;
        }
        this.cpmAgent = cpmAgent;
        DspRender dspRender = buildRender2(adBaseLayout, null, dspName, "", loadParams, null);
        if (DEBUG) {
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), loadParams.getAdPositionId(), "render_start", GlobalAdConfig.getApplication().getString(R.string.mtb_render_start)));
        }
        // The render and listener are handed to the agent. A CPM render success logs an impression
        // without ad data, and a CPM failure only signals render failure.
        this.cpmAgent.setDspRender(
                dspRender,
                new DspRenderListener() {

                    @Override
                    public void onCpmRenderSuccess(
                            DspScheduleInfo.DspSchedule dspSchedule) {
                        if (DEBUG) {
                            Logger.debug("AdAgent", "display onCpmRenderSuccess()");
                        }
                        AdAnalytics.logImpression2(loadParams, null);
                    }

                    @Override
                    public void onCpmRenderFailure() {
                        if (DEBUG) {
                            Logger.debug("AdAgent", "display onCpmRenderFailure()");
                        }
                        notifyRenderFail2(splashDisplayCallback);
                    }
                }
        );
        // Reward positions report load success right after the render is attached, without waiting
        // for the CPM render result.
        if (AdConfigAgent.isRewardAdByPosition(loadParams.getAdPositionId())) {
            if (adBaseLayout != null) {
                adBaseLayout.notifyLoadAdSuccess();
            }
        }
    }

    /**
     * Lazily creates a ConfigDspAgent on first use. Logging and failure paths that call this
     * before setDspAgent therefore create that default, and a later setDspAgent replaces it.
     */
    public DspAdConfig getDspAgent() {
        if (dspAgent == null) {
            dspAgent = new ConfigDspAgent();
        }
        return dspAgent;
    }

    /**
     * 上报曝光
     */
    public void logViewImpression3() {
        if (DEBUG) {
            Logger.debug("AdAgent", "logViewImpression() called");
        }
        if (adBaseLayout != null) {
            AdReporter.reportViewImpressionClose2(syncLoadParams);
        }
    }
}
