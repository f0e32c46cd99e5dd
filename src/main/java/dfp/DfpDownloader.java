/*
 * Loads one DFP banner through the Google Mobile Ads AdView and relays the outcome. The
 * constructor copies the position, unit, app and DSP names from the DfpRequest and keeps the
 * config's sync-load params for reporting. load runs on the main thread: it fails at once through
 * the listener when the unit id is empty; otherwise it initializes MobileAds when an app id is
 * present, creates an AdView sized by the request's UI type and starts the load. The AdListener
 * hands the loaded view to the load listener, reports load results and failures with the start
 * time, and reports clicks when the ad opens. destroy releases the request and the AdView and
 * drops the listener, so a late onAdLoaded no longer reaches it.
 */
package dfp;

import android.text.TextUtils;

import androidx.annotation.MainThread;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.renvozo.business.ads.analytics.common.MtbAnalyticConstants;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.dfp.DFP;
import com.renvozo.business.ads.dfp.DfpRequest;

import adcallback.AdLoadListener;
import ads.analytics.AdReporter;
import app.ads.sdk.SdkResponseInfo;
import com.renvozo.debug.Logger;
import report.ClickReporter;

/**
 * DfpDownloader: 用于执行dfp的请求
 * <p>
 * [1]dfp获取
 * [2]onLoaded
 */
public class DfpDownloader {

    private static final boolean DEBUG = Logger.DEBUG;

    // dfp ad
    private DFP dfp;
    /**
     * Used for click reporting and released in destroy; load reads its UI type, or that of a
     * freshly built request when this one or its AdRequest is null.
     */
    private DfpRequest dfpRequest;
    private String adPositionId;
    private String unitId;
    private String appId;
    private String dspName;
    private AdLoadListener loadListener;
    private MtbClickCallback clickCallback;

    /**
     * Taken from the config at construction and used for every load report, while syncLoadParams
     * below drives click reporting and can be replaced through setSyncLoadParams.
     */
    private SyncLoadParams configSyncLoadParams;
    /**
     * Created by load and kept so destroy can release it; it stays null until load gets past the
     * unit id check.
     */
    private AdView adView;
    private SyncLoadParams syncLoadParams;

    public DfpDownloader(ConfigInfo.Config config, DFP dfp, DfpRequest dfpRequest, AdLoadListener loadListener, MtbClickCallback clickCallback, SyncLoadParams syncLoadParams) {
        this.dfp = dfp;
        this.dfpRequest = dfpRequest;
        // dfpRequest and config are both dereferenced in the constructor, so neither may be null.
        this.adPositionId = dfpRequest.getAdPositionId();
        this.unitId = dfpRequest.getUnitId();
        this.appId = dfpRequest.getAppId();
        this.dspName = dfpRequest.getDspName();
        this.loadListener = loadListener;
        this.syncLoadParams = syncLoadParams;
        this.clickCallback = clickCallback;
        configSyncLoadParams = config.getSyncLoadParams();
    }

    /**
     * 资源回收
     */
    public void destroy() {

        if (dfpRequest != null) {
            dfpRequest.release();
        }
        if (adView != null) {
            // SDK errors on destroy are logged in debug builds only and otherwise swallowed.
            try {
                adView.destroy();
            }catch (Throwable e){
                if (DEBUG) Logger.d("DfpDownloader", "destroy() called e:" +e.toString() );
            }
        }
        loadListener = null;
    }

    /**
     * dfp开始请求广告
     */
    @MainThread
    public void load() {
        if (DEBUG) {
            Logger.d("DfpDownloader", "dfp DfpDownloader load" + ", mAdPositionId : " + adPositionId + ", mUnitId : " + unitId + ", mDfpRequest:" + dfpRequest + ", mAppId:" + appId);
        }
        // A null or empty unit id fails with code 4 before any SDK call, and nothing is sent to
        // AdReporter.
        if (TextUtils.isEmpty(unitId)) {
            if (DEBUG) {
                Logger.w("DfpDownloader", "dfp DfpDownloader load" + ", mAdPositionId : " + adPositionId + ", mUnitId 为空！");
            }
            if (loadListener != null) {
                loadListener.onFailed(4, "mUnitId 为空！");
            }
            return;
        }
        // The fallback built from the unit id only supplies the UI type; the AdRequest handed to
        // the SDK is always built fresh below.
        DfpRequest request = (dfpRequest == null || dfpRequest.getAdRequest() == null) ?
                new DfpRequest.DfpRequestBuilder().setDfpUnitId(unitId).build() : dfpRequest;
        // Captured once, so both the success and the failure report measure from this point,
        // including SDK initialization.
        long startTime = System.currentTimeMillis();
        try {
            if (!TextUtils.isEmpty(appId)) {
                MobileAds.initialize(GlobalAdConfig.getApplication(), appId);
            }
            adView = new AdView(GlobalAdConfig.getApplication());
            //设置AdSize
            switch (request.getDfpUiType() == null ? "" : request.getDfpUiType()) {
                case "ui_type_gallery":
                    //图集
                    adView.setAdSize(AdSize.SMART_BANNER);
                    break;
                case "ui_type_banner":
                    //banner
                    adView.setAdSize(new AdSize(300, 250));
                    break;
                case "ui_type_splash":
                    //闪屏
                    adView.setAdSize(AdSize.SMART_BANNER);
                    break;
                default:
                    if (DEBUG) {
                        Logger.d("DfpDownloader", "load() called default ad size.");
                    }
                    adView.setAdSize(AdSize.SMART_BANNER);
                    break;

            }
            adView.setAdUnitId(unitId);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    if (DEBUG) {
                        Logger.d("DfpDownloader", "onAdClicked() called");
                    }
                    // The same tap also fires onAdOpened, which reports the click.
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (DEBUG) {
                        Logger.d("DfpDownloader", "onAdClosed() called");
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (DEBUG) {
                        Logger.d("DfpDownloader", "onAdFailedToLoad() called with: i = [" + i + "]");
                    }
                    SdkResponseInfo sdkResponseInfo = new SdkResponseInfo();
                    sdkResponseInfo.sdk_code = i;
                    // The SDK error code travels in sdk_code; this path reports only to
                    // AdReporter, and loadListener is not called.
                    AdReporter.reportCpm2(MtbAnalyticConstants.MtbReportAdActionEnum.DSP, dspName, startTime, adPositionId,
                            21012, null, sdkResponseInfo, configSyncLoadParams);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    if (DEBUG) {
                        Logger.d("DfpDownloader", "onAdImpression() called");
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    if (DEBUG) {
                        Logger.d("DfpDownloader", "onAdLeftApplication() called");
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (DEBUG) {
                        Logger.d("DfpDownloader", "onAdLoaded() called");
                    }
                    if (loadListener != null) {
                        loadListener.onAdReady(adView);
                    }
                    // The ad is handed over even when dfp reports a timeout; only the reported
                    // code changes, 21021 instead of 20000.
                    boolean isTimeOut = dfp.isTimeout();
                    AdReporter.reportCpm2(MtbAnalyticConstants.MtbReportAdActionEnum.DSP, dspName, startTime, adPositionId,
                            isTimeOut ? 21021 : 20000, null, null, configSyncLoadParams);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (DEBUG) {
                        Logger.d("DfpDownloader", "onAdOpened() called");
                    }
                    if (GlobalAdConfig.getApplication() != null) {
                        //点击上报
                        if (dfpRequest != null) {
                            if (DEBUG) {
                                Logger.d("DfpDownloader", "[onAdOpened] request not null, 开始上报点击. mAdPositionId : " + adPositionId);
                            }
                            ClickReporter.reportClick(dfpRequest, syncLoadParams);
                        }
                        // 点击回调
                        if (clickCallback != null) {
                            if (DEBUG) {
                                Logger.d("DfpDownloader", "onAdOpened() called with mMtbClickCallback != null mAdPositionId = [" + adPositionId + "] unitId = [" + unitId + "]");
                            }
                            // Shadows the outer dspName: the click callback gets the sync-load DSP
                            // name, or the unit id when there are no params.
                            String dspName = syncLoadParams != null ? syncLoadParams.getDspName() : unitId;
                            clickCallback.onAdClick(adPositionId, dspName, "");
                        }
                    }
                }
            });
            adView.loadAd(adRequest);
        } catch (Throwable e) {
            // Setup errors are only logged in debug builds, after which load returns normally.
            if (DEBUG) Logger.d("DfpDownloader", "load() called e:" + e.toString());
        }
    }

   /**
    * Changes the params used for click reporting and the click callback's DSP name; the
    * load-report params keep their constructor value.
    */
   public void setSyncLoadParams(SyncLoadParams syncLoadParams) {
       this.syncLoadParams=syncLoadParams;
    }

}
