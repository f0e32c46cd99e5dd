/*
 * Requests one Admob native content ad for a unit id and wires its callbacks into image caching,
 * analytics and click reporting. load initializes MobileAds with the request's app id when it has
 * one, then builds an AdLoader with two listeners: the content listener hands the loaded ad to
 * AdmobDataManager for image download and reports success, while the ad listener reports failures
 * and turns onAdOpened into a click report. Each listener records the time it was built so
 * reportCpm2 can measure the request duration. The pageId field, taken from the request's ad
 * position id, is what both listeners receive as adPositionId.
 */
package app.admob;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.renvozo.business.ads.admob.AdmobRequest;
import com.renvozo.business.ads.analytics.common.MtbAnalyticConstants;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.dsp.DspRequest;

import ads.analytics.AdAnalytics;
import ads.analytics.AdReporter;
import app.ads.listener.AdLoadCallback2;
import adcallback.AdLoadListener;
import app.ads.sdk.SdkResponseInfo;

import logging.Logger2;

/**
 * admob广告加载类
 */
public final class AdmobNativeLoader {

    private static final boolean DEBUG = Logger2.DEBUG;
    /**
     * Must actually be an AdmobRequest: load casts it, and on any other type the
     * ClassCastException is caught and logged and nothing is requested.
     */
    private        DspRequest   adDsp;
    private MtbClickCallback    callback; // 内部的点击回传
    private final SyncLoadParams    params;
    /**
     * The "-1" default is always replaced in the constructor, which also means dsp must not be
     * null.
     */
    private String pageId = "-1";

    public AdmobNativeLoader(DspRequest dsp, SyncLoadParams params, MtbClickCallback mtbClickCallback) {
        this.pageId = dsp.getAdPositionId();
        this.adDsp = dsp;
        this.params = params;
        this.callback = mtbClickCallback;
    }

    /**
     * admobNative监听回调
     *
     * @return AdListener
     */
    @NonNull
    private AdListener createAdListener(String unitId, String adPositionId, AdLoadCallback2 downloadCallback, AdLoadListener loadlistener) {
        // Captured when the listener is built, just before loadAd, so the reported timing runs
        // from request to callback.
        final long start = System.currentTimeMillis();
        return new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (DEBUG)
                    Logger2.i("MtbAdmobNetwork", "[admobNativeAdListener] AdListener onAdFailedToLoad" + "\n"
                            + "unitId = " + unitId + "\n"
                            + "error code = " + errorCode);
                // downloadCallback and loadlistener are called without null checks, so both must
                // be non-null whenever a load can fail.
                downloadCallback.onError(errorCode, "", System.currentTimeMillis());
                loadlistener.onFailed(errorCode, "");

                SdkResponseInfo info = new SdkResponseInfo();
                // The SDK error code travels to reportCpm2 inside SdkResponseInfo.
                info.sdk_code = errorCode;
                com.renvozo.business.ads.analytics.common.MtbAnalyticConstants.MtbReportAdActionEnum actionEnum = MtbAnalyticConstants.MtbReportAdActionEnum.DSP;
                AdReporter.reportCpm2(actionEnum, "admob", start, adPositionId, 21012, null, info, params);
            }

            @Override
            public void onAdLoaded() {
                // Only logs; the ad itself arrives through the content listener built below.
                super.onAdLoaded();
                if (DEBUG)
                    Logger2.i("MtbAdmobNetwork", "[admobNativeAdListener] AdListener onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                if (DEBUG)
                    Logger2.i("MtbAdmobNetwork", "[admobNativeAdListener] AdListener onAdOpened" + " unitId = " + unitId);
                // When no application is set nothing is reported and onAdClicked is not called
                // either.
                if (GlobalAdConfig.getApplication() != null) {
                    // Reads the page id cached by unit id; when none is cached, neither the click
                    // report nor the internal callback fires, but loadlistener.onAdClicked still
                    // does.
                    String pageId = AdmobDataManager.getPageId(unitId);
                    if (!TextUtils.isEmpty(pageId)) {
                        if (adDsp != null) {
                            // Arguments map positionally: the cached page id becomes the click's
                            // page id and this loader's adPositionId becomes its ad position id,
                            // with page type "1" and the load type derived from adDsp.
                            AdmobDataManager.reportClick(pageId, "1", adPositionId, AdAnalytics.getLoadTypeName(adDsp), adDsp,
                                    params);
                        } else {
                            // Without adDsp the load type falls back to "realtime".
                            AdmobDataManager.reportClick(pageId, "1", adPositionId, "realtime",
                                    null, params);
                        }

                        // 内部回传点击
                        if (callback != null) {
                            if (DEBUG)
                                Logger2.d("MtbAdmobNetwork", "onAdOpened() called with mMtbClickCallback != null" + " adPositionId = [" + adPositionId
                                        + "]" + " unitId = [" + unitId + "]");
                            callback.onAdClick(adPositionId, "admob", "");
                        }
                    }
                    loadlistener.onAdClicked();
                }

                // The superclass is notified only after all reporting above has run.
                super.onAdOpened();
            }
        };
    }

    @NonNull
    private NativeContentAd.OnContentAdLoadedListener createContentAdListener(final String adPositionId, final AdLoadCallback2 downloadCallback) {
        final long start = System.currentTimeMillis();
        return new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                if (DEBUG)
                    Logger2.i("MtbAdmobNetwork", "[requestAdmobNativeAd] request admob success! ready to save in memory and download image.");
                // Image download is started before success is reported; its own result reaches
                // downloadCallback later.
                AdmobDataManager.cacheImage(adPositionId, params, nativeContentAd, downloadCallback);
                com.renvozo.business.ads.analytics.common.MtbAnalyticConstants.MtbReportAdActionEnum actionEnum = MtbAnalyticConstants.MtbReportAdActionEnum.DSP;
                AdReporter.reportCpm2(actionEnum, "admob", start, adPositionId, 20000, null, null, params);

            }
        };
    }

    /**
     * 生成AdmobRequest请求并在发起广告加载
     */
    public void load(String unitId, AdLoadCallback2 mAdLoadCallback2, AdLoadListener loadlistener) {
        if (DEBUG) Logger2.i("MtbAdmobNetwork", "load unitId=" + unitId +", adPositionId" +pageId);
        // Returns without loading, and without calling any callback, when unitId is empty or
        // GlobalAdConfig.isInitialized() is true.
        if (TextUtils.isEmpty(unitId) || GlobalAdConfig.isInitialized()) {
            if( DEBUG) Logger2.i("MtbAdmobNetwork", "load: unitId is empty or MtbGlobalAdConfig.isClose()");
            return;
        }
        try {
            String appId = ((AdmobRequest) adDsp).getAdAppId();
            if (DEBUG)
                Logger2.d("MtbAdmobNetwork", "loadAdmobNativeAd() called with: appId = [" + appId + "]");
            if (!TextUtils.isEmpty(appId)) {
                // Runs on every load with a non-empty app id, before the AdLoader is built.
                MobileAds.initialize(GlobalAdConfig.getApplication(), appId);
            }
            // This request is built only to carry the unit id and supply the AdRequest passed to
            // loadAd.
            AdmobRequest request = new AdmobRequest.AdmobRequestBuilder().setAdUnitId(unitId).build();
            // Image assets are returned as URLs rather than downloaded by the SDK, and only one
            // image is requested; AdmobImageUtils does the downloading.
            new AdLoader.Builder(GlobalAdConfig.getApplication(), unitId)
                    .forContentAd(createContentAdListener(pageId, mAdLoadCallback2))
                    .withAdListener(createAdListener(unitId, pageId, mAdLoadCallback2, loadlistener))
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setReturnUrlsForImageAssets(true)
                            .setRequestMultipleImages(false).build())
                    .build()
                    .loadAd(request.getAdRequest());
        } catch (Exception e) {
            // Both Exception and Error are caught and logged, so a failure here leaves every
            // callback uncalled.
            if (DEBUG)
                Logger2.i("MtbAdmobNetwork", "load" + " unitId = [" + unitId + "]" + ", adPositionId = [" + pageId
                        + "]" + ", exception = [" + e.getMessage() + "]");
            Logger2.e(e);
        } catch (Error e) {
            if (DEBUG)
                Logger2.i("MtbAdmobNetwork", "load" + " unitId = [" + unitId + "]" + ", adPositionId = [" + pageId + "]" + ", Error = ["
                        + e.getMessage() + "]");
            Logger2.e(e);
        }
    }
}
