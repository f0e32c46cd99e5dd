/*
 * Gathers static entry points for startup-page ad data: the recorded startup mode, one-shot
 * hot-start flags tied to an activity name, prefetching by position or config id, and loading the
 * launch page's background ad. MainBackgroundLoadCallback receives a load result and converts the
 * ad's render info through BackgroundChecker. It caches report info in reportInfoMap under its
 * position id and answers the caller's MtbAdDataShowCallback with either a render bean and extend
 * bean or a failure code. All state sits in static fields with no locking, so every caller shares
 * one set of flags and one report map.
 */
package com.renvozo.business.ads.core;

import android.text.TextUtils;

import com.renvozo.business.ads.core.agent.AdSessionPool;
import com.renvozo.business.ads.core.agent.SyncLoadSessionCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadSession;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.background.BackgroundExtendBean;
import com.renvozo.business.ads.core.bean.background.BackgroundRenderInfoBean;
import com.renvozo.business.ads.core.bean.background.BackgroundReportInfoBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.callback.backgroundcallback.MtbAdDataShowCallback;
import com.renvozo.business.ads.core.cpm.CpmAgent;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.dsp.adconfig.CompletionListener;
import com.renvozo.business.ads.core.utils.FeatureSwitch;

import asyncload.AsyncLoadManager;
import utils.CollectionUtils;
import com.renvozo.debug.Logger;
import app.topview.HotshotBackgroundInfo;
import app.topview.TopView;
import app.topview.TopViewDataInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 公开的所有广告业务逻辑数据相关的静态方法
 *
 */
public final class MtbDataManager {
    /**
     * Read from Logger.DEBUG once at class load; every log call in this file and its nested
     * classes is gated on it.
     */
    static final boolean DEBUG = Logger.DEBUG;

    /**
     * Answers only the key startup_page_id, with the current startup mode. Any other key,
     * including null, gives -1, because the equals call is made on the literal.
     */
    public static int getStartupIntValue(String key) {
        int result = -1;
        if ("startup_page_id".equals(key)) {
            result = HotStartupState.getStartupMode();
        }
        return result;
    }

    /**
     * 按广告位缓存的背景广告上报信息
     */
    public static Map<String, BackgroundReportInfoBean> reportInfoMap = new HashMap<>();

    /*---------------------------------------------------冷/热启动相关 开始 --------------------------------------------------*/
    public static final class HotStartupState {
        /**
         * Starts at 1 and is replaced as-is by setStartupMode, so getStartupIntValue reports 1
         * until some mode is recorded.
         */
        private static int startupMode = 1;
        /**
         * The activity class name both hot-start queries match against; it must be stored before
         * the queries can ever return true.
         */
        private static String activityName;
        /**
         * recordHotStartup sets both flags together, and each query clears only its own flag on a
         * match. After one recordHotStartup(true), each query therefore returns true at most once,
         * unless a setter runs again.
         */
        private static boolean resumeFlag = false;
        private static boolean stopFlag = false;

        /**
         * 获取启动模式
         */
        public static int getStartupMode() {
            return startupMode;
        }

        /**
         * 判断当前热启动状态是否是resume造成
         */
        public static boolean isHotStartupCausedResume(String activityClassName) {
            if (DEBUG) {
                Logger.info("MtbDataManager", "isHotStartupCausedResume \n传入的Activity : " + activityClassName + "\n记录的Activity : " + activityName + "\nisHotStartupCausedResume : " + resumeFlag);
            }
            // activityClassName is dereferenced only while the flag is set, so a null name throws
            // only then. A call with the stored name returns true once; a call with any other name
            // leaves the flag set for a later matching call.
            if (resumeFlag && activityClassName.equals(activityName)) {
                // 走过一遍判断逻辑，就设置为false
                resumeFlag = false;
                if (DEBUG) {
                    Logger.warn("MtbDataManager", "isHotStartupCausedResume 走过判断方法，设置 isHotStartupCausedResume = false");
                }
                return true;
            }
            return false;
        }

        public static boolean isHotStartupCausedStop(String activityClassName) {
            if (DEBUG) {
                Logger.info("MtbDataManager", "isHotStartupCausedStop \n传入的Activity : " + activityClassName + "\n记录的Activity : " + activityName + "\nisHotStartupCausedStop : " + stopFlag);
            }
            // The same one-shot check as the resume query, but on the independent stopFlag, so
            // answering the resume query does not use up the stop answer.
            if (stopFlag && activityClassName.equals(activityName)) {
                // 走过一遍判断逻辑，就设置为false
                stopFlag = false;
                if (DEBUG) {
                    Logger.warn("MtbDataManager", "isHotStartupCausedStop 走过判断方法，设置 isHotStartupCausedStop = false");
                }
                return true;
            }
            return false;
        }

        /**
         * Passing false cancels any pending answer from both queries. Neither query matches unless
         * setActivityName has stored the same class name.
         */
        public static void recordHotStartup(boolean isHotStartup) {
            if (DEBUG) {
                Logger.warn("MtbDataManager", "recordHotStartup isHotStartup : " + isHotStartup);
            }
            setResumeFlag(isHotStartup);
            setStopFlag(isHotStartup);
        }

        /**
         * Public, unlike the stop setter, so the resume answer alone can be re-armed or cancelled
         * from outside this class.
         */
        public static void setResumeFlag(boolean flag) {
            resumeFlag = flag;
        }

        private static void setStopFlag(boolean flag) {
            stopFlag = flag;
        }

        public static void setActivityName(String activityClassName) {
            activityName = activityClassName;
        }

        public static void setStartupMode(int startupMode) {
            HotStartupState.startupMode = startupMode;
        }

    }
    /*---------------------------------------------------冷/热启动相关 结束 --------------------------------------------------*/

    public static final class Prefetch {
        /**
         * 广告预拉取功能。
         *
         * @param posId 广告位 ID
         */
        public static void prefetchAdByPositionId(final String posId) {
            // Returns without prefetching whenever GlobalAdConfig.isInitialized() reports true; a
            // session starts only when it reports false.
            if (GlobalAdConfig.isInitialized()) {
                if (DEBUG) {
                    Logger.debug("MtbDataManager", "Prefetch prefetchAdByPositionId MtbGlobalAdConfig.isMtbAdsClosed().");
                }
                return;
            }
            if (DEBUG) {
                Logger.debug("MtbDataManager", "prefetchAdByPositionId  adPositionId : " + posId);
            }
            // The feature switch for this position id supplies the third SyncLoadConfig argument;
            // the other flag is fixed to true.
            final boolean isReleaseFlow = FeatureSwitch.isEnabled(posId);
            // Hands a new sync-load session to AdSessionPool.runPrefetch. The callback only logs
            // when DEBUG is on, so no prefetched result is handed back to the caller from here.
            AdSessionPool.runPrefetch(posId, new SyncLoadSession(new SyncLoadConfig(posId, true, isReleaseFlow,
                    0,
                    0,
                    0,
                    0),
                    new SyncLoadSessionCallback() {
                        @Override
                        public void onStartToLoadNetAd(SyncLoadParams adLoadParams) {
                            if (DEBUG) {
                                Logger.debug("MtbDataManager", "prefetchAdByPositionId onStartToLoadNetAd adPositionId : " + adLoadParams.getAdPositionId());
                            }
                        }

                        @Override
                        public void onAdLoadSuccess(SyncLoadParams adLoadParams, AdDataBean model) {
                            if (DEBUG) {
                                Logger.debug("MtbDataManager", "prefetchAdByPositionId onAdLoadSuccess adPositionId : " + adLoadParams.getAdPositionId());
                            }
                        }

                        @Override
                        public void onCpmRenderFailed(SyncLoadParams adLoadParams) {
                            if (DEBUG) {
                                Logger.debug("MtbDataManager", "prefetchAdByPositionId onCpmRenderFailed adPositionId : " + adLoadParams.getAdPositionId());
                            }
                        }

                        @Override
                        public void onCustomAd(SyncLoadParams adLoadParams) {
                            if (DEBUG) {
                                Logger.debug("MtbDataManager", "prefetchAdByPositionId onCustomAd adPositionId : " + adLoadParams.getAdPositionId());
                            }
                        }

                        @Override
                        public void onCpmCacheHitSuccess(SyncLoadParams adLoadParams, int
                                cpmCacheHit, String adPositionId, String dspName, MtbClickCallback
                                                                 mtbClickCallback, ICpmListener cpmListener) {
                            if (DEBUG) {
                                Logger.debug("MtbDataManager", "prefetchAdByPositionId onCpmCacheHitSuccess() adPositionId : " + adPositionId + ", dspName= " + dspName);
                            }
                        }

                        @Override
                        public void onLoadCpmSuccess(SyncLoadParams adLoadParams, CpmAgent cpm,
                                                     String
                                                             adSource) {
                            if (DEBUG) {
                                Logger.debug("MtbDataManager", "prefetchAdByPositionId onLoadCpmSuccess() cpmAgent : " + cpm + ", dspName = " + adSource);
                            }
                        }

                        // Left empty: unlike MainBackgroundLoadCallback, prefetching neither
                        // converts nor caches the returned ad data, nor logs it.
                        @Override
                        public void onAdDataLoadSuccess
                                (SyncLoadParams adLoadParams, AdDataBean
                                        adDataBean) {

                        }

                        @Override
                        public void onLoadFailed(SyncLoadParams adLoadParams, boolean
                                isAdDataFailed, int errorCode) {
                            if (DEBUG) {
                                Logger.debug("MtbDataManager", "onLoadFailed() called with: adLoadParams = [" + adLoadParams + "], isAdDataFailure = [" + isAdDataFailed + "], errorCode = [" + errorCode + "]");
                            }
                        }
                    }, null));
        }

        /**
         * 广告预拉取功能
         *
         * @param adConfigId 广告配置ID
         */
        public static void prefetchAdByConfigId(final String adConfigId) {
            if (DEBUG) {
                Logger.debug("MtbDataManager", "prefetchAdByConfigId  adConfigId : " + adConfigId);
            }
            if (GlobalAdConfig.isInitialized()) {
                if (DEBUG) {
                    Logger.debug("MtbDataManager", "Prefetch prefetchAdByConfigId MtbGlobalAdConfig.isMtbAdsClosed().");
                }
                return;
            }
            // Defers the prefetch until AdConfigAgent.init completes. The config id is then looked
            // up whether or not init succeeded, so a failed init can still prefetch if the lookup
            // yields an id.
            AdConfigAgent.init(new CompletionListener() {
                @Override
                public void onCompleted(boolean isSuccess) {
                    if (DEBUG) {
                        Logger.debug("MtbDataManager", "prefetchAdByConfigId run onCompleted isSuccess : " + isSuccess);
                    }
                    final String posId = AdConfigAgent.getAdPositionId(adConfigId);
                    // A null id or the string -1 skips the prefetch. Any other id goes through
                    // prefetchAdByPositionId, including its own isInitialized early return.
                    if (posId != null && !"-1".equals(posId)) {
                        prefetchAdByPositionId(posId);
                    } else if (DEBUG){
                        Logger.debug("MtbDataManager", "prefetchAdByConfigId adPositionId = -1");
                    }
                }
            });
        }
    }

    /**
     * Static helpers MainBackgroundLoadCallback uses to turn ad data into a background render
     * bean, report failures to the show callback, and decide the hotshot and oneshot flags.
     */
    public static final class BackgroundChecker {
        static boolean isRenderInfoValid(BackgroundRenderInfoBean renderInfoBean) {
            if (DEBUG) {
                Logger.debug("MtbDataManager", "backgroundRenderInfoIsValid() called with: renderInfoBean = [" + renderInfoBean + "]");
            }
            // A bean passes only when it is non-null and has a non-empty resource. Null input from
            // changeAdDataToRendInfo, or a bean whose elements never supplied a resource, fails
            // here.
            return renderInfoBean != null && !TextUtils.isEmpty(renderInfoBean.getResource());
        }

        static void handleAdDataFailure(int errorCode, String feedbackParams, MtbAdDataShowCallback
                mtbAdDataShowCallback) {
            if (DEBUG) {
                Logger.debug("MtbDataManager", "handleGetAdDataFailureCallback() called with: errorCode = [" + errorCode + "], errorMsg = [" + feedbackParams + "], callback = [" + mtbAdDataShowCallback + "]");
            }
            // 展示失败回调的出口
            if (null != mtbAdDataShowCallback) {
                // Failures reach the caller through the same method as success, with null render
                // info and a null extend bean; feedbackParams is only logged, never forwarded.
                mtbAdDataShowCallback.onAdDataReturnToShow(null, errorCode, null);
            }
        }

        /**
         * 把AdDataBean内与背景相关的字段数据转换成RenderInfoBean
         */
        static BackgroundRenderInfoBean changeAdDataToRendInfo(AdDataBean
                                                                       .RenderInfoBean renderInfo) {
            if (DEBUG) {
                Logger.debug("MtbDataManager", "changeAdDataToRendInfo() called with: renderInfo = [" + renderInfo + "]");
            }
            // Stays null when renderInfo is null or has no elements, and isRenderInfoValid then
            // rejects it.
            BackgroundRenderInfoBean renderInfoBean = null;
            if (renderInfo != null && !CollectionUtils.isEmpty(renderInfo.elements)) {
                renderInfoBean = new BackgroundRenderInfoBean();
                renderInfoBean.setLogoColor(renderInfo.color_index);
                renderInfoBean.setBackgroundColor(renderInfo.background_color);

                // Later elements overwrite earlier ones, and the first image element ends the
                // scan. For elements video, image, video, the result is the image with isVideo
                // false, but it keeps the first video's first-frame image. For image then video,
                // the video is never read, and link_instructions come from the last non-empty
                // value up to the stopping point.
                for (AdDataBean.ElementsBean elementsBean : renderInfo.elements) {
                    if (elementsBean == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(elementsBean.link_instructions)) {
                        renderInfoBean.setLinkInstructions(elementsBean.link_instructions);
                    }
                    // 1: 视频背景，2: 图片背景
                    if (elementsBean.element_type
                            == 1) {
                        renderInfoBean.setIsVideo(true);
                        renderInfoBean.setResource(elementsBean.resource);
                        renderInfoBean.setVideoFirstImage(elementsBean.video_first_img);
                    } else if (elementsBean.element_type
                            == 2) {
                        renderInfoBean.setIsVideo(false);
                        renderInfoBean.setResource(elementsBean.resource);
                        break;
                    }
                }
                if (DEBUG) {
                    Logger.debug("MtbDataManager", "changeAdDataToRendInfo() called with: renderInfoBean = [" + renderInfoBean + "]");
                }
            }
            return renderInfoBean;
        }

        static boolean checkAdDataIsHotshot2(String adId, String ideaId, String
                adPositionId, String resource, int passThroughType) {
            // True only when passThroughType is 3, the stored hotshot background info is valid and
            // matches the ad id, creative id and position id, and the top-view video URL is
            // non-empty and equals the resource about to be rendered.
            HotshotBackgroundInfo backgroundInfo = TopView.getInstance().getHotshotBackgroundInfo();
            TopViewDataInfo dataInfo = TopView.getInstance().getDataInfo();
            if (DEBUG) {
                Logger.debug("MtbDataManager", "checkAdDataIsHotshot() called with: " +
                        "adId = [" + adId + "], ideaId = [" + ideaId + "], adPositionId = [" + adPositionId + "], resource = [" + resource + "], passThroughType = [" + passThroughType + "], backgroundInfo = [" + backgroundInfo + "]");
            }
            boolean isHotshot = false;
            // The null and isValid checks come before any field is read, and equals is called on
            // the stored fields rather than on the arguments, so null arguments simply fail to
            // match.
            if (passThroughType == 3
                    && backgroundInfo != null && backgroundInfo.isValid()
                    && (backgroundInfo.adId.equals(adId))
                    && (backgroundInfo.relativeCreativeId.equals(ideaId))
                    && backgroundInfo.relativePosId.equals(adPositionId)
                    && dataInfo != null && !TextUtils.isEmpty(dataInfo.videoUrl)
                    && dataInfo.videoUrl.equals(resource)) {
                isHotshot = true;
            }
            if (DEBUG) {
                Logger.debug("MtbDataManager", "checkAdDataIsHotshot() called with: isHotshot = [" + isHotshot + "]");
            }
            return isHotshot;
        }

        static boolean checkAdDataIsOneshot2(String adId, String ideaId, String
                adPositionId, int passThroughType) {
            // The same matching as the hotshot check, but it requires passThroughType 4 and does
            // not compare the video resource.
            HotshotBackgroundInfo backgroundInfo = TopView.getInstance().getHotshotBackgroundInfo();
            TopView.getInstance().getDataInfo();
            if (DEBUG) {
                Logger.debug("MtbDataManager", "checkAdDataIsOneshot() called with: " +
                        "adId = [" + adId + "], ideaId = [" + ideaId + "], adPositionId = [" + adPositionId + "], passThroughType = [" + passThroughType + "], backgroundInfo = [" + backgroundInfo + "]");
            }
            boolean isOneshot = false;
            if (passThroughType == 4
                    && backgroundInfo != null && backgroundInfo.isValid()
                    && (backgroundInfo.adId.equals(adId))
                    && (backgroundInfo.relativeCreativeId.equals(ideaId))
                    && backgroundInfo.relativePosId.equals(adPositionId)) {
                isOneshot = true;
            }
            if (DEBUG) {
                Logger.debug("MtbDataManager", "checkAdDataIsOneshot() called with: isOneshot = [" + isOneshot + "]");
            }
            return isOneshot;
        }

    }

    /**
     * 启动页背景广告数据的加载回调。
     *
     */
    static final class MainBackgroundLoadCallback implements SyncLoadSessionCallback {
         /**
          * Fixed at construction. The show callback may be null, in which case results are only
          * logged. The position id keys reportInfoMap and is kept apart from the id inside the
          * load params. The boolean gates whether the hotshot and oneshot checks run at all.
          */
         final  MtbAdDataShowCallback  mtbAdDataShowCallback;
         final  String  adPositionId;
         final  boolean  isHotshot;

         MainBackgroundLoadCallback(MtbAdDataShowCallback callback, String adPositionId, boolean isHotshot) {
             mtbAdDataShowCallback = callback;
             this.adPositionId = adPositionId;
             this.isHotshot = isHotshot;
         }

        @Override
        public void onStartToLoadNetAd(SyncLoadParams adLoadParams) {
            if (MtbDataManager.DEBUG) {
                Logger.debug("MtbDataManager", "prefetchAdByPositionId onStartToLoadNetAd adPositionId : " + adLoadParams.getAdPositionId());
            }
        }

        @Override
        public void onAdDataLoadSuccess(SyncLoadParams adLoadParams, AdDataBean adData) {
            if (MtbDataManager.DEBUG) {
                Logger.debug("MtbDataManager", "onAdDataLoadSuccess() called with: adLoadParams = [" + adLoadParams + "], adData = [" + adData + "]");
            }
            // Every branch falls through to fetchAsyncLoad2 below, so the async load is triggered
            // whether the show callback got data, a failure code or nothing.
            if (null != mtbAdDataShowCallback) {
                // Missing data or params answers with code 20001. A render bean that fails
                // isRenderInfoValid answers with 20002. Only a valid bean answers with 20000
                // together with an extend bean.
                if (null != adData && adLoadParams != null) {
                    //广告数据处理正常，在此回调广告数据
                    BackgroundRenderInfoBean renderInfo = MtbDataManager.BackgroundChecker
                            .changeAdDataToRendInfo(adData.render_info);
                    if (MtbDataManager.BackgroundChecker.isRenderInfoValid(renderInfo)) {
                        //有效性判断通过，回调成功的数据
                        //将loadParams加入缓存
                        MtbDataManager.reportInfoMap.put(adPositionId, new BackgroundReportInfoBean(adLoadParams, adData));
                        BackgroundExtendBean extendBean = new BackgroundExtendBean();
                        // Without index data, the extend bean keeps its default values, and this
                        // callback sets neither hotshot nor oneshot.
                        if (adLoadParams.getAdIdxBean() != null) {
                            extendBean.setAdId(adLoadParams.getAdIdxBean().ad_id);
                            extendBean.setIdeaId(adLoadParams.getAdIdxBean().idea_id);
                            extendBean.setBeginTime(adLoadParams.getAdIdxBean().begin_time);
                            extendBean.setExpirationTime(adLoadParams.getAdIdxBean().expiration_time);
                            // The && short-circuits, so with isHotshot false the TopView checks
                            // are skipped and both flags stay false. With it true, each flag still
                            // needs its own passThroughType, 3 or 4, so at most one of the two can
                            // be true.
                            extendBean.setHotshot(isHotshot && MtbDataManager.BackgroundChecker.checkAdDataIsHotshot2(extendBean.getAdId(), extendBean.getIdeaId(), adPositionId, renderInfo.getResource(), adLoadParams.getAdIdxBean().pass_through_type));
                            extendBean.setOneshot(isHotshot && MtbDataManager.BackgroundChecker.checkAdDataIsOneshot2(extendBean.getAdId(), extendBean.getIdeaId(), adPositionId, adLoadParams.getAdIdxBean().pass_through_type));
                        }
                        if (MtbDataManager.DEBUG) {
                            Logger.debug("MtbDataManager", "onAdDataLoadSuccess() called with: renderInfoBean = [" + renderInfo + "], extendBean = [" + extendBean + "]");
                        }
                        mtbAdDataShowCallback.onAdDataReturnToShow(renderInfo, 20000, extendBean);
                    } else {
                        //有效性判断没有通过，直接回调错误码
                        MtbDataManager.BackgroundChecker.handleAdDataFailure(20002, null, mtbAdDataShowCallback);
                    }
                } else {
                    MtbDataManager.BackgroundChecker.handleAdDataFailure(20001, null, mtbAdDataShowCallback);
                }
            } else {
                if (MtbDataManager.DEBUG) {
                    Logger.debug("MtbDataManager", "onAdDataLoadSuccess() called with: mtbAdDataShowCallback is null");
                }
            }
            // An empty string is passed when adLoadParams is null, so the async load still runs in
            // that case.
            AsyncLoadManager.fetchAsyncLoad2(adLoadParams != null ? adLoadParams.getAdPositionId() : "");
        }

        /**
         * onAdLoadSuccess and the other callbacks down to onLoadFailed only log when DEBUG is on;
         * none of them reaches the show callback.
         */
        @Override
        public void onAdLoadSuccess(SyncLoadParams adLoadParams, AdDataBean model) {
            if (MtbDataManager.DEBUG) {
                Logger.debug("MtbDataManager", "prefetchAdByPositionId onAdLoadSuccess adPositionId : " + adLoadParams.getAdPositionId());
            }
        }

        @Override
        public void onCpmRenderFailed(SyncLoadParams adLoadParams) {
            if (MtbDataManager.DEBUG) {
                Logger.debug("MtbDataManager", "prefetchAdByPositionId onCpmRenderFailed adPositionId : " + adLoadParams.getAdPositionId());
            }
        }

        @Override
        public void onCustomAd(SyncLoadParams adLoadParams) {
            if (MtbDataManager.DEBUG) {
                Logger.debug("MtbDataManager", "prefetchAdByPositionId onCustomAd adPositionId : " + adLoadParams.getAdPositionId());
            }
        }

        @Override
        public void onCpmCacheHitSuccess(SyncLoadParams adLoadParams, int cpmCacheHit, String
                templateId, String adSource, MtbClickCallback mtbClickCallback, ICpmListener
                                                 cpmListener) {
            if (MtbDataManager.DEBUG) {
                Logger.debug("MtbDataManager", "prefetchAdByPositionId onCpmCacheHitSuccess() adPositionId : " + templateId + ", dspName= " + adSource);
            }
        }

        @Override
        public void onLoadCpmSuccess(SyncLoadParams adLoadParams, CpmAgent cpm, String
                adSource) {
            if (MtbDataManager.DEBUG) {
                Logger.debug("MtbDataManager", "prefetchAdByPositionId onLoadCpmSuccess() cpmAgent : " + cpm + ", dspName = " + adSource);
            }
        }

        @Override
        public void onLoadFailed(SyncLoadParams adLoadParams, boolean isAdDataFailed, int
                errorCode) {
            if (MtbDataManager.DEBUG) {
                Logger.debug("MtbDataManager", "onLoadFailed() called with: adLoadParams = [" + adLoadParams + "], isAdDataFailure = [" + isAdDataFailed + "], errorCode = [" + errorCode + "]");
            }
            // The load's errorCode is passed through unchanged, unlike the fixed codes chosen in
            // onAdDataLoadSuccess; isAdDataFailed is only logged, and fetchAsyncLoad2 is not
            // called on this path.
            if (null != mtbAdDataShowCallback) {
                MtbDataManager.BackgroundChecker.handleAdDataFailure(errorCode, null, mtbAdDataShowCallback);
            } else {
                if (MtbDataManager.DEBUG) {
                    Logger.debug("MtbDataManager", "onLoadFailed() called with: mtbAdDataShowCallback is null");
                }
            }
        }
    }
}
