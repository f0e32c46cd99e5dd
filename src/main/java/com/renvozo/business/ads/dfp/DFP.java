/*
 * Connects one ad position to an ad network. buildRequest turns the scheduled node attributes into
 * a DfpRequest. execute then either loads a rewarded video or builds a DfpDownloader for a
 * banner-style load, and layout renders through a generator chosen by the request's UI type. Load
 * outcomes go to the ICpmCallback, and render outcomes go to the inherited onDspRender hooks, with
 * isFinished and isRunning() deciding whether a load result is still reported. The application
 * locale is captured in execute and written back after each load callback and generator callback.
 */
package com.renvozo.business.ads.dfp;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.renvozo.business.ads.analytics.common.MtbAnalyticConstants;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.callback.GeneratorCallback;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.cpm.CpmDsp;
import com.renvozo.business.ads.core.cpm.callback.ICpmCallback;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.dsp.adconfig.DspNode;
import com.renvozo.business.ads.dfp.data.bean.DfpInfoBean;

import app.analytics2.DeviceInfo;

import generator.DfpGenerator;
import generator.ImagePicGenerator;
import generator.ShareSaveGenerator;

import java.util.Locale;

import adcallback.AdLoadListener;

import dfp.DfpDownloader;

import org.w3c.dom.Node;

import ads.analytics.AdReporter;

import app.dfp.ads.DfpRewardVideoAd;

import listener.AdShowCallback;
import app.ads.RewardLoadCallback;

import app.ads.reward.RewardVideoAdManager;

import app.ads.sdk.SdkResponseInfo;

import dfp.util.DfpUtils;

import toast.ToastCompat;

import com.renvozo.util.ActivityUtils;
import com.renvozo.debug.Logger;
import util.XmlUtils;
import utils.ThreadUtils;

public class DFP extends CpmDsp implements GeneratorCallback {
    private static final boolean DEBUG = Logger.DEBUG;
    private static final boolean DEBUG_TOAST = Logger.DEBUG_TOAST;

    /**
     * Comes from the config in the constructor, or is built once by buildRequest. buildRequest
     * returns early when this is already set, so a request from the config is never replaced.
     */
    private DfpRequest dfpRequest;
    /**
     * Set only in onAdReady while the DSP is running. renderDfpView copies it into the
     * DfpInfoBean, so a layout that runs before onAdReady passes a null view.
     */
    public AdView mAdView;

    /**
     * Holds the generator from the latest render; clear and destroy both release it.
     */
    private DfpGenerator generator;
    private MtbClickCallback clickCallback;
    /**
     * Created in execute only for positions that are not reward positions; layout forwards its
     * sync params to it when it exists.
     */
    private DfpDownloader loader;
    /**
     * Stays null until layout runs. When execute runs first, the loader is given null sync params,
     * and layout supplies them afterwards.
     */
    private DspRender layoutInfo;

    /**
     * Created lazily by the first successful loadRewardAd and reused for later loads. showRewardAd
     * depends on it existing.
     */
    private DfpRewardVideoAd mDfpRewardVideoAd;
    private SyncLoadParams syncLoadParams;

    /**
     * Static, so every instance shares the last locale captured by any execute call.
     * setLanguageWithMtxx writes this value back into the application resources.
     */
    private static Locale mLocale;

    public DFP() {
    }

    /**
     * The cast requires the config's request to be a DfpRequest, otherwise a ClassCastException is
     * thrown. A null request leaves dfpRequest null, so buildRequest can create one later.
     */
    public DFP(ConfigInfo.Config config, ICpmCallback callback) {
        this.mConfigInfo = config.getConfigInfo();
        this.mConfig = config;
        this.clickCallback = config.getMtbClickCallback();
        this.mCpmCallback = callback;
        dfpRequest = (DfpRequest) config.getAbsRequest();
        syncLoadParams = config.getSyncLoadParams();
    }

    @Override
    public boolean isCacheAvailable() {
        return false;
    }

    @Override
    public void cancel() {

    }

    /**
     * 创建ShareSaveGenerator
     *
     * @param layoutInfo         布局信息
     * @param dfpInfoBean        dfp info bean
     */
    private void createShareSaveGenerator(DspRender layoutInfo, DfpInfoBean dfpInfoBean) {
        if (DEBUG) {
            Logger.debug("DFPTAG", "[onCreateShareSaveGenerator] START.");
        }
        // This instance is passed as the GeneratorCallback, so the generator's outcome returns
        // through onGeneratorSuccess or onGeneratorFail.
        generator = new ShareSaveGenerator(mConfig, dfpRequest, layoutInfo, dfpInfoBean, this);
        ((ShareSaveGenerator) generator).generate(this);
        if (DEBUG) {
            Logger.debug("DFPTAG", "[onCreateShareSaveGenerator] END.");
        }
    }


    /**
     * Binds the request to the render before anything else, so the render has it even on the
     * offline path.
     */
    private void renderDfpView(DspRender layoutInfo) {
        if (DEBUG) {
            Logger.debug("DFPTAG", "renderDfpView render = " + layoutInfo);
        }
        layoutInfo.bindRequest(dfpRequest);
        // Offline, the render ends at once: failed is signalled and then finished, and no
        // generator is created.
        boolean isNetworkConnected = DeviceInfo.isNetworkConnected(GlobalAdConfig.getApplication());
        if (!isNetworkConnected) {//网络不可用
            if (DEBUG) {
                Logger.error("DFPTAG", "[renderDfpView] network is unavailable, return.");
            }
            onDspRenderFailed();
            onDspRenderFinished();
            return;
        }

        final String dfpUiType = dfpRequest.getDfpUiType();
        final String unitId = dfpRequest.getUnitId();

        // Collects the request fields, plus the view from onAdReady, into the bean that the
        // generator reads.
        final DfpInfoBean dfpInfoBean = new DfpInfoBean();
        dfpInfoBean.mDfpUnitId = unitId;
        dfpInfoBean.mUiType = dfpRequest.getDfpUiType();
        dfpInfoBean.mAdPositionId = dfpRequest.getAdPositionId();

        dfpInfoBean.mAdRequest = dfpRequest.getAdRequest();

        dfpInfoBean.adLoadType = dfpRequest.getAdLoadType();

        dfpInfoBean.mDfpViewAd = mAdView;

        // Generators are always built on the main thread. From a worker thread the work is handed
        // to runOnMainThread, which is why the captured locals are final.
        if (ThreadUtils.isMainThread()) {
            if (DEBUG) {
                Logger.debug("DFPTAG", "[renderDfpView] is on main thread, generator.");
            }
            generatorDFPViewByUiType(dfpUiType, layoutInfo, dfpInfoBean);
        } else {
            if (DEBUG) {
                Logger.warn("DFPTAG", "[renderDfpView] is not on mainthread, run on mainthread.");
            }
            ActivityUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) {
                        Logger.warn("DFPTAG", "[renderDfpView] is not on mainthread, runnable run().");
                    }
                    generatorDFPViewByUiType(dfpUiType, layoutInfo, dfpInfoBean);
                }
            });
        }

    }

    /**
     * Writes mLocale into the Configuration object that getConfiguration returns, changing it in
     * place, and applies it with updateConfiguration using the current display metrics. Any
     * exception is swallowed and logged only in debug builds.
     */
    public static void setLanguageWithMtxx() {
        if (DEBUG) {
            Logger.debug("DFPTAG", "setLanguageWithMtxx() locale " + mLocale);
        }
        try {
            Resources resources = GlobalAdConfig.getApplication().getResources();
            final Configuration originalConfiguration = resources.getConfiguration();
            originalConfiguration.locale = mLocale;
            DisplayMetrics metrics =
                    GlobalAdConfig.getApplication().getResources().getDisplayMetrics();
            GlobalAdConfig.getApplication().getResources().updateConfiguration(originalConfiguration, metrics);
        } catch (Exception e) {
            if (DEBUG) {
                Logger.debug("DFPTAG", "setLanguageWithMtxx() e :" + e.toString());
            }
        }
    }

    /**
     * A null UI type is mapped to an empty string before the switch, so it cannot throw and falls
     * through to the failing default branch.
     */
    private void generatorDFPViewByUiType(final String dfpUiType, DspRender layoutInfo, final DfpInfoBean dfpInfoBean) {
        // Only the banner and gallery types render. Any other type is logged, no generator is
        // created and the render fails.
        switch (dfpUiType == null ? "" : dfpUiType) {
            case "ui_type_banner":
                if (DEBUG) {
                    Logger.debug("DFPTAG", "[DFP] generatorDFPViewByUiType(): mUiType = ui_type_banner");
                }
                createShareSaveGenerator(layoutInfo, dfpInfoBean);
                break;
            case "ui_type_gallery":
                if (DEBUG) {
                    Logger.debug("DFPTAG", "[DFP] generatorDFPViewByUiType(): mUiType = ui_type_gallery");
                }
                createImagePicGenerator(layoutInfo, dfpInfoBean);
                break;
            default:
                if (DEBUG) {
                    Logger.error("DFPTAG", "[renderDfpView] 未知UiType，无法渲染！ mUiType : " + dfpUiType);
                }
                onDspRenderFailed();
                onDspRenderFinished();
                break;
        }
    }

    /**
     * Needs both the request and RewardVideoAdManager's context. Without either one, the DSP fails
     * with code -1005 and a load report is sent with code 21012 and the SDK message.
     */
    private void loadRewardAd() {
        if (DEBUG) {
            Logger.debug("DFPTAG", "loadRewardAd() called");
        }
        // Taken before the checks, so the report's timing starts at this call.
        long timeStart = System.currentTimeMillis();
        // Read null-safely because the failure branch reports these values even when there is no
        // request.
        String dspName = dfpRequest != null ? dfpRequest.getDspName() : null;
        String adPositionId = dfpRequest != null ? dfpRequest.getAdPositionId() : null;
        if (dfpRequest != null && RewardVideoAdManager.getInstance().getContext() != null) {
            if (mDfpRewardVideoAd == null) {
                mDfpRewardVideoAd = new DfpRewardVideoAd(RewardVideoAdManager.getInstance().getContext(), syncLoadParams);
            }
            mDfpRewardVideoAd.loadRewardVideoAd2(dfpRequest.getUnitId(), dfpRequest.getAppId()
                    , new RewardLoadCallback(this, syncLoadParams, adPositionId));
        } else {
            if (DEBUG) {
                Logger.debug("DFPTAG", "loadRewardAd: 当前上下文不可用");
            }
            // The DSP failure is signalled before the report is sent.
            this.onDspFailure(-1005);
            SdkResponseInfo sdk = new SdkResponseInfo();
            sdk.sdk_code = -1005;
            sdk.sdk_msg = "当前上下文为null";
            // 加载报数
            AdReporter.reportCpm2(MtbAnalyticConstants.MtbReportAdActionEnum.DSP, dspName, timeStart, adPositionId, 21012, null, sdk, syncLoadParams);
        }
    }

    /**
     * 创建ImagePicGenerator
     *
     * @param layoutInfo         布局信息
     * @param dfpInfoBean        dfp info bean
     */
    private void createImagePicGenerator(DspRender layoutInfo, DfpInfoBean dfpInfoBean) {
        if (DEBUG) {
            Logger.debug("DFPTAG", "[onCreateImagePicGenerator] START.");
        }
        generator = new ImagePicGenerator(mConfig, dfpRequest, layoutInfo, dfpInfoBean, this);
        ((ImagePicGenerator)generator).generate(this);
        if (DEBUG) {
            Logger.debug("DFPTAG", "[onCreateImagePicGenerator] END.");
        }
    }

    /************************************ 构建Dfp请求参数**************************************************/

    /**
     * 创建通用Dsp请求，解析排期配置成dsp能识别的参数
     *
     * @param dspNode      构建dsp请求节点数据：获取到属性值
     */
    @Override
    public void buildRequest(String mAdPositionId, String pageId, DspNode dspNode) {
        if (DEBUG) {
            Logger.debug("DFPTAG", "dfp buildRequest mAdPositionId = " + mAdPositionId + ", mPageId = " + pageId);
        }
        // Keeps an existing request, so the node attributes are parsed at most once per instance.
        if (dfpRequest != null) {
            return;
        }
        String dfpUnitId = null;
        String dfpTwUnitId = null;
        String dfpMoUnitId = null;
        String dfpHkUnitId = null;
        String dfpHwUnitId = null;
        String dfpUiType = null;
        String dfpAppId = null;
        // Circle view defaults to true unless a bundle node sets it.
        boolean isCircleView = true;
        if (dspNode != null) {
            if (DEBUG) {
                Logger.debug("DFPTAG", "dspNode:" + dspNode);
            }
            if (dspNode.bundle != null) {
                // Each lookup receives the running value as its third argument, so with several
                // bundle nodes the values are carried from node to node in bundle order.
                for (Node node : dspNode.bundle) {
                    //广告单元：
                    dfpUnitId = XmlUtils.getAttr(node, "dfp_unit_id", dfpUnitId);
                    dfpAppId = XmlUtils.getAttr(node, "dfp_app_id", dfpAppId);
                    dfpUiType = XmlUtils.getAttr(node, "ui_type", dfpUiType);

                    dfpTwUnitId = XmlUtils.getAttr(node, "dfp_tw_unit_id", dfpTwUnitId);
                    dfpMoUnitId = XmlUtils.getAttr(node, "dfp_mo_unit_id", dfpMoUnitId);
                    dfpHkUnitId = XmlUtils.getAttr(node, "dfp_hk_unit_id", dfpHkUnitId);
                    dfpHwUnitId = XmlUtils.getAttr(node, "dfp_hw_unit_id", dfpHwUnitId);
                    //是否是圆形图标（占位）：
                    isCircleView = XmlUtils.getBoolean(node, "dfp_is_circle_view", isCircleView);
                }
            }
        }
        // Null or empty attributes leave the matching request field null. getUnitId therefore
        // returns null for a network whose id was not configured. The dsp name is not set here.
        DfpRequest.DfpRequestBuilder builder = new DfpRequest.DfpRequestBuilder();
        builder.setAdPositionId(mAdPositionId);            //广告位ID
        builder.setCircleView(isCircleView);               //是否是圆形图标（占位）
        if (!TextUtils.isEmpty(dfpUnitId)) {
            builder.setDfpUnitId(dfpUnitId);               //dfp通用广告位ID
        }
        if (!TextUtils.isEmpty(dfpUiType)) {
            builder.setDfpUiType(dfpUiType);               //UI类型
        }
        if (!TextUtils.isEmpty(dfpTwUnitId)) {
            builder.setDfpTwUnitId(dfpTwUnitId);           //dfp繁体中文广告位id
        }
        if (!TextUtils.isEmpty(dfpMoUnitId)) {
            builder.setDfpMoUnitId(dfpMoUnitId);           //dfp澳门广告位ID
        }
        if (!TextUtils.isEmpty(dfpHkUnitId)) {
            builder.setDfpHkUnitId(dfpHkUnitId);           //dfp香港广告位ID
        }
        if (!TextUtils.isEmpty(dfpHwUnitId)) {
            builder.setDfpHwUnitId(dfpHwUnitId);           //dfp hw广告位ID
        }
        if (!TextUtils.isEmpty(pageId)) {
            builder.setPageId(pageId);                     //页面ID，页面标识
        }
        if (!TextUtils.isEmpty(dfpAppId)) {
            builder.setAppId(dfpAppId);
        }
        if (DEBUG) {
            Logger.info("DFPTAG", "dfp buildRequest: \nmAdPositionId : " + mAdPositionId
                    + "\npageId : " + pageId
                    + "\nmDfpUnitId : " + dfpUnitId
                    + "\ndfpUiType : " + dfpUiType
                    + "\ndfpTWUnitId : " + dfpTwUnitId
                    + "\ndfpMOUnitId : " + dfpMoUnitId
                    + "\ndfpHKUnitId : " + dfpHkUnitId
                    + "\ndfpAppId : " + dfpAppId
                    + "\nisCircleView : " + isCircleView);
        }
        // build also attaches a fresh AdRequest to the request.
        dfpRequest = builder.build();
    }


    @Override
    public DspRequest getStartupRequest(String adNetworkName) {
        return DfpUtils.createDfpAd(adNetworkName);
    }

    @Override
    public DspRequest getRequest() {
        return dfpRequest;
    }

    /**
     * Runs the base clear first, then releases the generator and drops the callback. Later loader
     * callbacks then skip every mCpmCallback call.
     */
    @Override
    public void clear() {
        if (DEBUG) {
            Logger.debug("DFPTAG", "DFP clear()");
        }
        super.clear();
        if (generator != null) {
            generator.destroy();
        }
        mCpmCallback = null;
    }

    /**
     * Signals that the render finished before releasing anything. It then releases the render, the
     * request's extra data, the loader and the generator, and finally runs clear and the base
     * destroy in that order.
     */
    @Override
    public void destroy() {
        if (DEBUG) {
            Logger.debug("DFPTAG", "DFP destroy");
        }
        onDspRenderFinished();

        if (layoutInfo != null) {
            layoutInfo.destroy();
        }

        if (dfpRequest != null) {
            dfpRequest.release();
        }

        if (loader != null) {
            loader.destroy();
        }

        if (generator != null) {
            generator.destroy();
        }

        clear();

        super.destroy();
    }

    /**
     * Saves the locale before any ad work, so every later setLanguageWithMtxx call writes back
     * this value, then reapplies it before the base execute. Reward positions stop after
     * loadRewardAd. All other positions create a loader whose load call is sent through
     * ActivityUtils.post rather than made inline.
     */
    @Override
    public void execute() {
        if (DEBUG) {
            Logger.debug("DFPTAG", "excute adTag : ");
        }
        try {
            // If reading fails, mLocale keeps whatever value an earlier execute stored, since the
            // field is static.
            mLocale = GlobalAdConfig.getApplication().getResources().getConfiguration().locale;
        } catch (Exception e) {
            if (DEBUG) {
                Logger.debug("DFPTAG", "execute() mLocale e :" + e.toString());
            }
        }
        setLanguageWithMtxx();
        super.execute();

        // Requires mConfigInfo, which only the config constructor sets.
        if (AdConfigAgent.isRewardAdByPosition(mConfigInfo.getAdPositionId())) {
            loadRewardAd();
            return;
        }


        // layoutInfo is often still null at this point; layout later passes its sync params
        // through setSyncLoadParams.
        loader = new DfpDownloader(mConfig, this, dfpRequest, new AdLoadListener() {

            @Override
            public void onAdReady(AdView adView) {
                if (DEBUG) {
                    Logger.debug("DFPTAG", "onDfpComplete() called with: adView = [" + adView + "]");
                }
                // Data success is reported whenever a callback remains, without checking
                // isFinished. An exception from the callback is swallowed so the material handling
                // below still runs.
                try {
                    if (mCpmCallback != null) {
                        mCpmCallback.onAdDataSuccess(mConfig);
                        mConfig.setNetworkSuccessFlag(true);
                    }
                } catch (Exception e) {
                    if (DEBUG) {
                        Logger.debug("DFPTAG", "onDfpComplete() called with: e = [" + e.toString() + "]");
                    }
                }

                if (DEBUG) {
                    Logger.debug("DFPTAG", "[dfp][render] onDfpComplete, dfp not null, \n"
                            + "isFinished : " + isFinished + "\n"
                            + "isTimeout : " + isTimeout());
                }

                // The success below fires at most once per instance, and only while the DSP is
                // running. isFinished is set before notifying.
                if (!isFinished) {
                    if (DEBUG) {
                        Logger.debug("DFPTAG", "[dfp][render] onDfpComplete, not finished, isTimeout : " + isTimeout());
                    }
                    if (isRunning()) {
                        isFinished = true;
                        mAdView = adView;

                        // Data type 1 is stamped on the layout's sync params when present, and
                        // always on the config and the request, so all three stay in step.
                        if (layoutInfo != null && layoutInfo.getSyncLoadParams() != null) {
                            layoutInfo.getSyncLoadParams().setDataType(1);
                        }
                        mConfig.setDataType(1);
                        dfpRequest.setDataType(1);
                        mConfig.setMaterialSuccessFlag(true);
                        if (mCpmCallback != null) {
                            mCpmCallback.onSuccess(mConfig);
                        }
                    }
                }
                // Writes the saved locale back after every ready callback, whether or not it
                // reported success.
                setLanguageWithMtxx();

            }

            @Override
            public void onFailed(int adError, String msg) {
                if (DEBUG) {
                    Logger.debug("DFPTAG", "onDfpError() called with: errorCode = [" + adError + "], error = [" + msg + "]");
                }
                // Material failure is recorded even when no callback is left. The CPM failure is
                // sent only while running, and it marks the load finished.
                mConfig.setMaterialSuccessFlag(false);
                if (mCpmCallback != null) {
                    if (isRunning()) {
                        isFinished = true;
                        mCpmCallback.onFailure(mConfig, adError);
                    }
                }
                // The render is always ended as a failure here, through the same path a failing
                // generator takes.
                onGeneratorFail();
                setLanguageWithMtxx();
            }

        }, clickCallback, layoutInfo != null ? layoutInfo.getSyncLoadParams() : null);

        ActivityUtils.post(new Runnable() {
            @Override
            public void run() {
                loader.load();
            }

        });
    }

    /**
     * Does nothing for a null layoutInfo. Otherwise it keeps the render for destroy and the loader
     * callbacks, gives an existing loader the render's sync params, adopts the render's
     * ICpmListener, and renders immediately with whatever mAdView currently holds.
     */
    @Override
    public void layout(final DspRender layoutInfo) {
        if (DEBUG) {
            Logger.info("DFPTAG", "layout start.");
        }

        if (mConfig != null && dfpRequest != null) {
            if (DEBUG) Logger.debug("DFPTAG", "layout mAdPositionId : " + mConfigInfo.getAdPositionId() + ", unitId : " + dfpRequest.getUnitId());
        }
        if (layoutInfo == null) {
            return;
        }
        this.layoutInfo = layoutInfo;
        if (loader != null) {
            loader.setSyncLoadParams(layoutInfo.getSyncLoadParams());
        }
        this.mICpmListener = layoutInfo.getICpmListener();
        renderDfpView(layoutInfo);
    }

    /**
     * Blanks the ad JSON of the render's ad info to an empty string when the render has ad info.
     * It then signals render failed and then finished on the main thread and writes the saved
     * locale back.
     */
    @Override
    public void onGeneratorFail() {
        if (DEBUG) {
            Logger.debug("DFPTAG", "[dfp] [onGeneratorFail].");
        }
        if (layoutInfo != null && layoutInfo.hasAdInfo()) {
            if (DEBUG) {
                Logger.debug("DFPTAG", "[dfp] [onGeneratorFail] setAdJson(null).");
            }
            layoutInfo.getAdInfo().setAdJson("");
        }
        ActivityUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Logger.warn("DFPTAG", "[dfp] [onGeneratorFail] run mainthread, call onDspRenderFailed, onDspRenderFinished.");
                }
                onDspRenderFailed();
                onDspRenderFinished();
            }
        });
        setLanguageWithMtxx();
    }

    /**
     * Shows a debug toast only when both debug flags are on, then signals render success followed
     * by finished on the main thread.
     */
    @Override
    public void onGeneratorSuccess() {
        if (DEBUG) {
            Logger.debug("DFPTAG", "[dfp] onGeneratorSuccess.");
        }
        ActivityUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG_TOAST && DEBUG) {
                    ToastCompat.makeText(GlobalAdConfig.getApplication(),
                            "DFP展示成功\n"
                                    + "mAdPositionId   = " + dfpRequest.getAdPositionId() + "\n"
                                    + "dspName    = " + dfpRequest.getDspName() + "\n"
                                    + "unitId     = " + dfpRequest.getUnitId()
                            , Toast.LENGTH_LONG)
                            .show();
                }
                if (DEBUG) {
                    Logger.debug("DFPTAG", "[dfp] onGeneratorSuccess, run mainthread,onDspRenderSuccess onDspRenderFinished");
                }
                onDspRenderSuccess();
                onDspRenderFinished();
            }
        });
        setLanguageWithMtxx();
    }

    /**
     * After the base timeout handling runs, the render is ended only if no load result has set
     * isFinished.
     */
    @Override
    public void onTimeout() {
        super.onTimeout();
        if (DEBUG) {
            Logger.warn("DFPTAG", "[onTimeOut] DFP time out, state : -100");
        }
        if (!isFinished) {
            if (DEBUG) {
                Logger.warn("DFPTAG", "[onTimeOut] DFP time out, call onDspRenderFinished(). mDfpRequest : " + dfpRequest);
            }
            onDspRenderFinished();
        }
    }

    /**
     * Needs an earlier loadRewardAd that created the ad object. Without it, a non-null callback
     * receives -1003 and nothing is shown.
     */
    @Override
    public void showRewardAd(Activity activity, AdShowCallback callback) {
        if (DEBUG)
            Logger.debug("DFPTAG", "showRewardAd() called with: activity = [" + activity + "], callback = [" + callback + "], mDfpRewardVideoAd:" + mDfpRewardVideoAd);
        if (mDfpRewardVideoAd != null) {
            mDfpRewardVideoAd.showRewardVideoAd2(activity, callback);
        } else {
            if (callback != null) {
                callback.onAdError(-1003, "mDfpRewardVideoAd is null");
            }
        }
    }

}
