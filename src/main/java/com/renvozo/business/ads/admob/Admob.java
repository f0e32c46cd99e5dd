/*
 * Runs one Admob native-ad slot inside the CPM flow. A request comes from the constructor's config
 * or from buildRequest. execute either reuses a cached AdmobNativeAd or preloads a new one through
 * AdmobDataManager, and layout renders the loaded ad into the container with a generator chosen by
 * ui type. cacheKey ties the loaded ad to CacheManager: onLoaded stores it, isCacheAvailable reads
 * it back, and generation and clear remove it. Each load outcome is reported through AdReporter
 * and signalled through onDspSuccess, onDspFailure or onDspRenderFailed.
 */
package com.renvozo.business.ads.admob;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.renvozo.business.ads.admob.data.AdmobNativeAd;
import com.renvozo.business.ads.admob.ui.AdmobBannerGenerator;
import com.renvozo.business.ads.admob.ui.AdmobGalleryGenerator;
import com.renvozo.business.ads.admob.ui.AdmobIconGenerator;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.callback.GeneratorCallback;
import com.renvozo.business.ads.core.cpm.CpmDsp;
import com.renvozo.business.ads.core.cpm.callback.ICpmCallback;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import com.renvozo.business.ads.core.dsp.adconfig.DspNode;
import com.renvozo.business.ads.core.dsp.adconfig.StartupLanvaLinNode;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import ads.analytics.AdReporter;

import app.ads.listener.AdLoadCallback2;
import adcallback.AdLoadListener;
import app.admob.AdmobDataManager;
import app.analytics2.DeviceInfo;

import logging.Logger2;
import util.XmlUtils;

import java.util.ArrayList;
import java.util.Collection;

import toast.ToastCompat;

import cache.CacheEntry;
import cache.CacheKey;
import cache.CacheManager;

import generator.NativeGenerator;

import org.w3c.dom.Node;

import presenter.PresenterUtils;

import nativead.NativeAdUrls;

/**
 * admob
 */
public final class Admob extends CpmDsp {
    private static final boolean DEBUG4 = Logger2.DEBUG;

    /**
     * Admob native广告
     */
    private AdmobNativeAd nativeAd;
    /**
     * Admob request
     */
    private AdmobRequest request;
    /**
     * Admob native广告生成器
     */
    private NativeGenerator generator;
    /**
     * 关联保存渲染以后view的数据
     */
    private DspRender dspData;
    /**
     * 素材信息
     */
    private ArrayList<String> materialInfo;

    /**
     * Built in the two-argument constructor from the DSP name, the ad position id and the preload
     * flag. The no-argument constructor leaves it null.
     */
    private CacheKey cacheKey;

    /**
     * 同步发送上下文
     */
    private SyncLoadParams syncLoadParams;

    /**
     * 渲染view
     *
     * @param render 渲染view关联的数据
     */
    private void renderView(DspRender render) {
        // Gets its result through a chain of guards. Each failed check calls onDspRenderFailed and
        // stops, so only a present request, network, container and loaded ad reach generation.
        if (DEBUG4) {
            Logger2.debug("AdmobTAG", "renderView render = " + render);
        }
        // Stored before any check, so destroy can still release it when rendering fails and
        // createNativeGenerator can hand it to the generator.
        dspData = render;
        if (request == null) {
            onDspRenderFailed();
            return;
        }

        // Rendering needs the network, so a loaded ad is not shown while offline.
        if (!DeviceInfo.isNetworkConnected(GlobalAdConfig.getApplication())) {
            if (DEBUG4) {
                Logger2.debug("AdmobTAG", "[renderView] [admob] network is unavailable, return");
            }
            onDspRenderFailed();
            return;
        }

        MtbBaseLayout adContainer = render.getAdContainer();
        if (adContainer == null) {
            if (DEBUG4) {
                Logger2.warn("AdmobTAG", "[renderView] [admob] adContainer is null, load admob ad failed! return.");
            }
            onDspRenderFailed();
            return;
        }

        // nativeAd is filled by onLoaded or by isCacheAvailable. A layout call before either of
        // them succeeds ends here as a render failure.
        if (nativeAd == null || nativeAd.nativeContentAd == null) {
            if (DEBUG4) {
                Logger2.warn("AdmobTAG", "[onCreateAdmobNativeGenerator] mtbAdmobNativeAd is null, try to request new ad.");
            }
            onDspRenderFailed();
        } else {
            adContainer.setAdJson("admob");
            int adType = request.getAdType();
            if (DEBUG4) {
                Logger2.debug("AdmobTAG", "[renderView] [admob] load ad type:" + adType);
            }
            // The generator reads dspData and nativeAd from the fields set above, so both must be
            // assigned before this call.
            createNativeGenerator(render, request);
            adContainer.requestLayout();
        }

    }

    /**
     * 根据Ui type创建对应的样式页面
     *
     * @param render  {@link DspRender}
     * @param request {@link AdmobRequest}
     */
    private void createNativeGenerator(
            DspRender render,
            AdmobRequest request) {
        if (DEBUG4) {
            Logger2.debug("AdmobTAG", "[onCreateAdmobNativeGenerator] START.");
        }

        // The ui_type string selects the generator. Any other value returns without a generator
        // and reports a render failure, and the toast appears only in debug builds.
        if (TextUtils.equals("ui_type_icon", request.getUiType())) {
            if (DEBUG4) {
                Logger2.debug("AdmobTAG", "[Admob] onCreateAdmobNativeGenerator(): uiType = ui_type_icon");
            }
            generator = new AdmobIconGenerator(mConfig, request, dspData, nativeAd);
        } else if (TextUtils.equals("ui_type_banner", request.getUiType())) {
            if (DEBUG4) {
                Logger2.debug("AdmobTAG", "[Admob] onCreateAdmobNativeGenerator(): uiType = ui_type_banner");
            }
            generator = new AdmobBannerGenerator(mConfig, request, dspData, nativeAd);
        } else if (TextUtils.equals("ui_type_gallery", request.getUiType())) {
            if (DEBUG4) {
                Logger2.debug("AdmobTAG", "[Admob] onCreateAdmobNativeGenerator(): uiType = ui_type_gallery");
            }
            generator = new AdmobGalleryGenerator(mConfig, request, dspData, nativeAd);
        } else {
            // 广告的ui_type错误
            if (DEBUG4) {
                ToastCompat.makeText(GlobalAdConfig.getApplication(), "广告配置的ui_type错误", Toast.LENGTH_SHORT).show();
            }
            onDspRenderFailed();
            return;
        }
        if (DEBUG4) {
            Logger2.debug("AdmobTAG", "[Admob] onCreateAdmobNativeGenerator()");
        }
        // Both callbacks remove the cache entry, so a loaded ad is not served again from cache
        // after one generation attempt. Only the failure callback also reports a render failure.
        generator.generate(new GeneratorCallback() {
            @Override
            public void onGeneratorFail() {
                if (DEBUG4) {
                    Logger2.debug("AdmobTAG", "[onCreateAdmobNativeGenerator] admob onGeneratorFail, add Observer.");
                }
                CacheManager.getInstance().remove(cacheKey);
                onDspRenderFailed();
            }

            @Override
            public void onGeneratorSuccess() {
                if (DEBUG4) {
                    Logger2.debug("AdmobTAG", "[onCreateAdmobNativeGenerator] admob onGeneratorSuccess.");
                }
                CacheManager.getInstance().remove(cacheKey);
            }
        });
        if (DEBUG4) {
            Logger2.debug("AdmobTAG", "[onCreateAdmobNativeGenerator] END.");
        }
    }

    @Override
    public AdmobRequest getStartupRequest(String positionId) {
        // Builds a fresh startup-page request from StartupAdClient and leaves the request field
        // untouched.
        StartupLanvaLinNode startupLanvaLinNode = StartupAdClient.getInstance().getLanvaLinNode();
        if (startupLanvaLinNode == null) {
            if (DEBUG4) {
                Logger2.error("AdmobTAG", "startupLanvaLinNode == null !");
            }
            // With no configured node an empty one is used, so the ui type and unit id take
            // whatever that new node returns.
            startupLanvaLinNode = new StartupLanvaLinNode();
        }
        AdmobRequest request = new AdmobRequest();
        request.setAdPositionId(StartupAdClient.getInstance().getPositionId());
        request.setPageId("startup_page_id");
        request.setRequestType("share");
        request.setClassPath("com.renvozo.business.ads.admob.Admob");
        request.setUiType(startupLanvaLinNode.getAdmobUiType());
        request.setAdUnitId(startupLanvaLinNode.getAdmobUnitId());
        return request;
    }

    /**
     * 从dspNode内解析dsp的数据
     *
     * @param adPositionId 广告位ID
     * @param pageId       广告页面ID
     * @param dspNode      广告配置结点
     */
    @Override
    public void buildRequest(String adPositionId, String pageId, DspNode dspNode) {
        if (DEBUG4) {
            Logger2.debug("AdmobTAG", "buildRequest adPositionId=" + adPositionId + ", mPageId=" + pageId);
        }

        // Keeps the first request. A non-null request already set, including one from the
        // two-argument constructor, turns this call into a no-op.
        if (request != null) {
            return;
        }

        String admobUiType = null,
                admobUnitId = null,
                admobAppId = null;
        // -4095 表示未配置广告类型
        int admobAdType = -4095;

        if (dspNode != null) {
            if (DEBUG4) {
                Logger2.debug("AdmobTAG", "dspNode:" + dspNode);
            }

            Collection<Node> dspbusis = dspNode.bundle;

            if (dspbusis != null) {
                // Nodes are read in order, and each lookup is given the value gathered from
                // earlier nodes as its fallback.
                for (Node n : dspbusis) {
                    admobUnitId = XmlUtils.getAttr(n, "admob_unit_id", admobUnitId);
                    admobAppId = XmlUtils.getAttr(n, "admob_app_id", admobAppId);
                    admobUiType = XmlUtils.getAttr(n, "ui_type", admobUiType);
                    admobAdType = XmlUtils.getInt(n, "admob_ad_type", admobAdType);
                }
            }
        }

        AdmobRequest.AdmobRequestBuilder builder = new AdmobRequest.AdmobRequestBuilder();
        builder.setAdPositionId(adPositionId);

        // Empty or absent values are skipped, so the request keeps its own null or default for
        // them.
        if (!TextUtils.isEmpty(admobUnitId)) {
            builder.setAdUnitId(admobUnitId);
        }
        if (!TextUtils.isEmpty(admobAppId)) {
            builder.setAdAppId(admobAppId);
        }
        if (!TextUtils.isEmpty(admobUiType)) {
            builder.setUiType(admobUiType);
        }
        if (!TextUtils.isEmpty(pageId)) {
            builder.setPageId(pageId);
        }
        // The sentinel means no node gave admob_ad_type. The request then keeps its default adType
        // of 0.
        if (admobAdType != -4095) {
            builder.setAdType(admobAdType);
        }
        if (DEBUG4) {
            Logger2.info("AdmobTAG", "Admob=adPositionId:" + adPositionId + ",mPageId:" + pageId
                    + ",admobUnitId:" + admobUnitId + ",admobUiType:" + admobUiType + ",admobAdType:" + admobAdType);
        }
        // build also creates the AdRequest. From here on the request field is set, and later calls
        // return early.
        request = builder.build();
    }

    @Override
    public DspRequest getRequest() {
        return request;
    }

    @Override
    public void execute() {
        super.execute();
        // isCacheAvailable also fills nativeAd from the cache, and renderView later reads that
        // field.
        if (isCacheAvailable()) {
            // On the cache path, data type 2 is set on both the config and the request, and both
            // success flags are raised before onDspSuccess, with no network call.
            this.mConfig.setDataType(2);
            this.mConfig.getAbsRequest().setDataType(2);
            this.mConfig.setNetworkSuccessFlag(true);
            this.mConfig.setMaterialSuccessFlag(true);
            onDspSuccess();
        } else {
            if (DEBUG4) {
                Logger2.info("AdmobTAG", "Admob cpm execute , config : " + mConfig);
            }

            // Reward positions are refused here with error 101 before any load starts.
            if (AdConfigAgent.isRewardAdByPosition(mConfigInfo.getAdPositionId())) {
                onDspFailure(101);
                return;
            }
            AdmobRequest admobRequest = (AdmobRequest) mConfig.getAbsRequest();
            final long startTime = System.currentTimeMillis();
            String mUnitId = admobRequest.getAdUnitId();
            // This local value is what preload receives. The AdReporter calls below use the
            // syncLoadParams field set in the constructor instead.
            SyncLoadParams syncLoadParams =
                    null != mConfig ? mConfig.getSyncLoadParams() : null;

            // Starts the load. The ad result arrives through AdLoadCallback2, and the network flag
            // arrives through AdLoadListener.
            AdmobDataManager.preload(mUnitId, admobRequest, syncLoadParams,
                    null != mConfig ? mConfig.getMtbClickCallback() : null,
                    new AdLoadCallback2() {

                        @Override
                        public void onError(int errorCode, CharSequence errorMsg, long endTime) {
                            if (DEBUG4) {
                                Logger2.debug("AdmobTAG", "onAdmobError() called with: errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "], endTime = [" + endTime + "]");
                            }
                            // A result that arrives after the task stopped running skips the
                            // failure callback. isFinished is still set and the error is still
                            // reported.
                            if (isRunning()) {
                                onDspFailure(errorCode);
                            }
                            isFinished = true;
                            // materialInfo here holds whatever an earlier onLoaded stored, or null
                            // if none has run.
                            AdReporter.reportMaterial2(
                                    "admob",
                                    mConfigInfo.getAdPositionId(),
                                    startTime,
                                    endTime,
                                    "share",
                                    null,
                                    31001,
                                    0,
                                    Admob.this.syncLoadParams,
                                    materialInfo);
                        }

                        @Override
                        public void onLoaded(NativeContentAd gNativeContentAd, boolean materialIsFromCache, long endTime) {
                            if (DEBUG4) {
                                Logger2.debug("AdmobTAG", "onAdmobComplete() called with: nativeContentAd = [" + gNativeContentAd +
                                        "], materialIsFromCache = [" + materialIsFromCache + "], endTime = [" + endTime + "]");
                            }

                            try {
                                // Only a running task caches the ad and signals success. A late
                                // result is still reported below.
                                if (isRunning()) {
                                    onDspDataSuccess();
                                    nativeAd = new AdmobNativeAd(gNativeContentAd);
                                    // The entry expires after mConfig's expire time.
                                    // isCacheAvailable reads it on a later execute.
                                    CacheEntry entry = new CacheEntry(nativeAd, mConfig.getExpireTime());
                                    CacheManager.getInstance().put(cacheKey, entry);
                                    mConfig.setMaterialSuccessFlag(true);
                                    onDspSuccess();
                                }
                                isFinished = true;
                                // Five entries are collected in order: image URL, logo URL,
                                // headline, body and call-to-action text. A null ad leaves the
                                // list empty.
                                materialInfo = new ArrayList<>();
                                if (gNativeContentAd != null) {
                                    materialInfo.add(NativeAdUrls.getImageUrl(gNativeContentAd));
                                    materialInfo.add(NativeAdUrls.getLogoUrl(gNativeContentAd));
                                    materialInfo.add(PresenterUtils.getString5(gNativeContentAd.getHeadline()));
                                    materialInfo.add(PresenterUtils.getString5(gNativeContentAd.getBody()));
                                    materialInfo.add(PresenterUtils.getString5(gNativeContentAd.getCallToAction()));
                                }
                                if (DEBUG4) {
                                    Logger2.info("AdmobTAG", "[onComplete] get().isCanceled() : " + isCancel());
                                }
                                // The status code is 21019 when cancelled and 30000 otherwise. The
                                // cache flag is 1 when the material came from cache.
                                AdReporter.reportMaterial2("admob",
                                        mConfigInfo.getAdPositionId(),
                                        startTime,
                                        endTime,
                                        "share",
                                        null,
                                        isCancel() ? 21019 : 30000,
                                        materialIsFromCache ? 1 : 0,
                                        Admob.this.syncLoadParams,
                                        materialInfo);


                            } catch (Throwable e) {
                                if (DEBUG4) {
                                    Logger2.debug("AdmobTAG", "onAdmobComplete() called with: e = [" + e.toString() + "]");
                                }
                            }
                        }
                    },
                    new AdLoadListener() {
                        @Override
                        public void onAdLoaded() {
                            // These only record whether the network stage succeeded. The slot's
                            // success or failure is decided in the AdLoadCallback2 above.
                            mConfig.setNetworkSuccessFlag(true);
                        }

                        @Override
                        public void onFailed(int code, String error) {
                            mConfig.setNetworkSuccessFlag(false);
                        }
                    });
        }
    }

    @Override
    public boolean isCacheAvailable() {
        // An entry holding an AdmobNativeAd replaces nativeAd. Otherwise nativeAd keeps its
        // previous value, and the result is simply whether nativeAd is non-null.
        CacheEntry entry = CacheManager.getInstance().get(cacheKey);
        if (entry != null && entry.getData() instanceof AdmobNativeAd) {
            nativeAd = (AdmobNativeAd) entry.getData();
        }
        if (DEBUG4) {
            Logger2.warn("AdmobTAG", "[hasCache] final hasCache : " + (nativeAd == null));
        }
        return nativeAd == null ? false : true;
    }

    @Override
    public void layout(DspRender render) {
        if (DEBUG4) {
            Logger2.info("AdmobTAG", "Admob cpm layout.");
        }
        // Rendering goes only through renderView, so an ad must have been loaded or read from
        // cache first.
        renderView(render);
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void destroy() {
        // Releases the render data, clears the request's callback and destroys the generator,
        // skipping any that are null. The cache entry and nativeAd stay.
        super.destroy();
        if (DEBUG4) {
            Logger2.debug("AdmobTAG", "destroy");
        }
        if (null != dspData) {
            dspData.destroy();
        }
        if (null != request) {
            request.release();
        }
        if (null != generator) {
            generator.destroy();
        }
    }

    @Override
    public void clear() {
        if (DEBUG4) {
            Logger2.info("AdmobTAG", "Admob cpm destroy.");
        }
        // Runs destroy before the parent clear. It then drops the cache entry, the loaded ad and
        // the callback, so isCacheAvailable returns false until another ad is cached.
        this.destroy();
        super.clear();

        CacheManager.getInstance().remove(cacheKey);
        nativeAd = null;
        mCpmCallback = null;
    }

    public Admob(@NonNull ConfigInfo.Config config, @NonNull ICpmCallback cpmCallback) {
        // getAbsRequest must return an AdmobRequest or null, otherwise the cast throws
        // ClassCastException. A non-null request set here makes buildRequest return early.
        this.mConfig = config;
        this.mConfigInfo = this.mConfig.getConfigInfo();
        request = (AdmobRequest) mConfig.getAbsRequest();
        this.mCpmCallback = cpmCallback;
        // Built after mConfigInfo is assigned, because it reads the position id and the preload
        // flag from it.
        cacheKey = new CacheKey(mConfig.getDspName(), mConfigInfo.getAdPositionId(), mConfigInfo.getUsePreload());
        syncLoadParams = config.getSyncLoadParams();
    }

    /**
     * Leaves every field null. buildRequest or getStartupRequest can then produce requests.
     */
    public Admob() {
    }

    @Override
    public void onTimeout() {
        // Only logs after the parent's timeout handling and changes no state here.
        super.onTimeout();
        if (DEBUG4) {
            Logger2.info("AdmobTAG", "onTimeOut "
                    + "\nstate : -100 "
                    + "\nconfig : " + mConfig
                    + "\nisFinished : " + isFinished);
        }
    }
}
