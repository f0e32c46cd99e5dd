/*
 * Hosts a single ad media view and turns ad clicks into navigation. A click reaches onAdClick,
 * which first notifies the click callback using the values stored by setAdParams. It then either
 * hands the click to a download callback or routes the link through launchByUri2. launchByUri2
 * reads a jump type from the link's query string and opens an in-app browser, the system browser,
 * an app feature, a share dialog, a native page, a download, an immersive page or a mini program.
 * The media view set by the video builder is paused whenever the share dialog opens, and the
 * dialog is dismissed when this view leaves its window.
 */
package com.renvozo.business.ads.meitu.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import ads.analytics.AdAnalytics;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.utils.ActivityUtils2;
import com.renvozo.business.ads.core.utils.FeatureSwitch;
import com.renvozo.business.ads.core.view.PlayerBaseView;
import com.renvozo.business.ads.core.view.ShareDialog;
import com.renvozo.business.ads.meitu.KitRequest;
import com.renvozo.business.ads.meitu.MtbAdSetting;
import com.renvozo.business.ads.meitu.data.AdParams;
import com.renvozo.business.ads.meitu.ui.activity.NativeActivity;
import com.renvozo.immersive.ad.MTImmersiveAD;
import com.renvozo.immersive.ad.bean.AdvertisementModel;

import generator.BaseAdGenerator;
import mtb.widget.InternalJumpDispatcher;
import mtb.widget.MtbWidgetHelper;
import logging.Logger2;

import callback.DeeplinkInterceptor;
import callback.DownloadClickCallback;
import callback.MiniProgramCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtbAdSingleMediaViewGroup extends AdViewGroup implements EntranceAdViewTouchListener.OnAdClickListener {

    /**
     * 调试日志开关
     */
    private static final boolean DEBUG = Logger2.ENABLED;

    private static final String TAG = "MtbAdSingleMediaViewGroup";

    /**
     * 支持的跳转类型
     */
    public static final List<String> SUPPORTED_TYPES = Arrays.asList(new String[]{"1", "2", "3", "4", "5", "6", "8", "9", "10"});

    /**
     * Set by the video view builder and paused by the share dialog's show listener.
     */
    private PlayerBaseView adMediaView;
    private ShareDialog shareDialog;
    /**
     * Together with adRequest and adData, this is filled by setAdParams and read in onAdClick.
     * Each may still be null at click time, and onAdClick substitutes "-1", an empty idea id or
     * null report info.
     */
    private SyncLoadParams loadParams;
    private KitRequest adRequest;
    private AdDataBean adData;
    /**
     * 广告点击事件回调
     */
    private MtbClickCallback clickCallback;
    /**
     * When set, clicks go to this callback instead of launchByUri2, and onAdClick returns true.
     */
    private DownloadClickCallback downloadClickCallback;

    public MtbAdSingleMediaViewGroup(Context context) {
        super(context);
    }

    /**
     * Static entry point for clicks that arrive with AdParams instead of a view group. It copies
     * the ad ids, DSP name, sale type, join id and report info into a new SyncLoadParams. With
     * null adParams, both the load params and the report info stay null. No share dialog is
     * passed, so a type 4 link does nothing on this path.
     */
    public static void handleAdClick2(Context context, Uri linkUri, AdParams adParams, View v) {
        if (DEBUG) {
            Logger2.debug(TAG, "handleAdClick() called with: context = [" + context + "], linkUri = [" + linkUri
                    + "], params = [" + adParams + "], v = [" + v + "]");
        }
        SyncLoadParams loadParams = null;
        ReportInfoBean reportInfoBean = null;
        if (adParams != null) {
            loadParams = new SyncLoadParams();
            loadParams.setAdId(adParams.getAdId());
            loadParams.setAdPositionId(adParams.getAdPositionId());
            loadParams.setDspName(adParams.getDspName());
            loadParams.setSaleType(adParams.getSaleType());
            loadParams.setAdIdeaId(adParams.getIdeaId());
            loadParams.setUUId(adParams.getAdJoinId());
            reportInfoBean = adParams.getReportInfo();
            loadParams.setReportInfoBean(reportInfoBean);
        }

        launchByUri2(context, linkUri, loadParams, reportInfoBean, null, v);
    }

    /**
     * @param uri            点击uri
     * @param shareDialog    分享弹窗
     * @param reportInfoBean 监测信息
     */
    public static void launchByUri2(Context context, Uri uri, SyncLoadParams adLoadParams,
            ReportInfoBean reportInfoBean, ShareDialog shareDialog, View v) {
        if (DEBUG) {
            Logger2.debug(TAG, "launchByUri() called with context = [" + context + "], uri = [" + uri +
                    "], adLoadParams = [" + adLoadParams + "], reportInfoBean = [" + reportInfoBean +
                    "], shareDialog = [" + shareDialog + "]");
        }
        if (uri == null) {
            if (DEBUG) {
                Logger2.debug(TAG, "launchByUri uri null, launch fail");
            }
            return;
        }

        // Resolution order: type_v3 if it is non-empty and supported, else type_v2 under the same
        // test, else the raw type parameter with no test. Example: type_v3=7, type_v2=5, type=1
        // resolves to "5". type_v3=7 with no type_v2 and type=7 resolves to "7", which reaches the
        // default branch.
        String type = uri.getQueryParameter("type_v3");
        if (TextUtils.isEmpty(type) || !SUPPORTED_TYPES.contains(type)) {
            type = uri.getQueryParameter("type_v2");
            if (TextUtils.isEmpty(type) || !SUPPORTED_TYPES.contains(type)) {
                type = uri.getQueryParameter("type");
            }
        }

        if (DEBUG) {
            Logger2.debug(TAG, "launchByUri type:" + type);
        }
        // Only a missing type stops here. An empty or unsupported raw type goes on to the switch
        // and ends in the default branch.
        if (type == null) {
            if (DEBUG) {
                Logger2.debug(TAG, "launchByUri type null, launch fail");
            }
            return;
        }
        String eventId = uri.getQueryParameter("event_id");
        String eventType = uri.getQueryParameter("event_type");
        if (DEBUG) {
            Logger2.debug(TAG, "launchByUri event_id:" + eventId + ", event_type:" + eventType);
        }
        // The ids start empty so the in-app browser receives empty strings rather than nulls when
        // no load params are supplied.
        String uuId = "";
        String ideaId;
        String adId;
        String postionId;
        switch (type) {
            // Types 1 and 8 take the same path: the in-app browser through the web SDK. The ad ids
            // come from the load params, or are empty strings without them.
            case "1":
                adId = "";
                ideaId = "";
                postionId = "";
                uuId = "";
                if (adLoadParams != null) {
                    adId = adLoadParams.getAdId();
                    ideaId = adLoadParams.getAdIdeaId();
                    postionId = String.valueOf(adLoadParams.getAdPositionId());
                    uuId = adLoadParams.getUUId();
                }
                MtbWidgetHelper.launchInternalBrowserByWebSdk2(context, uri, postionId, ideaId, eventId, adId,
                        uuId, reportInfoBean);
                break;
            case "2":
                clickSystemWebView(context, uri);
                break;
            case "3":
                // Without load params, the position id passed on is "-1", the same value onAdClick
                // reports when there is no request.
                String adPositionId = "-1";
                if (adLoadParams != null) {
                    adPositionId = adLoadParams.getAdPositionId();
                }
                clickCallAppInnerFun(context, adPositionId, uri, adLoadParams, reportInfoBean);
                break;
            case "4":
                clickShare(uri, shareDialog);
                break;
            case "5":
                clickNativePage(context, uri, adLoadParams, reportInfoBean);
                break;
            case "6":
                // The download URL goes to the jump dispatcher together with the whole link. It is
                // then logged as a successful jump in an event map keyed by that URL, with the
                // value "60".
                String downUrl = uri.getQueryParameter("download_url");
                InternalJumpDispatcher.dispatch(context, downUrl, uri);
                Map<String, String> events = new HashMap<>();
                events.put(downUrl, String.valueOf(60));
                AdAnalytics.logSuccessfulJump2(adLoadParams, eventId, eventType, events, type);
                break;
            case "8":
                adId = "";
                ideaId = "";
                postionId = "";
                uuId = "";
                if (adLoadParams != null) {
                    adId = adLoadParams.getAdId();
                    ideaId = adLoadParams.getAdIdeaId();
                    postionId = String.valueOf(adLoadParams.getAdPositionId());
                    uuId = adLoadParams.getUUId();
                }
                MtbWidgetHelper.launchInternalBrowserByWebSdk2(context, uri, postionId, ideaId, eventId, adId,
                        uuId, reportInfoBean);
                break;
            case "9":
                clickImmersive(uri, adLoadParams, v);
                break;
            case "10":
                // Type 10 needs a mini program callback from the settings. Without one, the click
                // is dropped after logging.
                MiniProgramCallback miniProgramCallback = MtbAdSetting.getInstance().getCacheConfig();
                if (miniProgramCallback == null) {
                    if (DEBUG) {
                        Logger2.debug(TAG, "launchByUri() called with: type = 10, mini_program_callback = null");
                    }
                    return;
                }
                miniProgramCallback.launch(context, uri);
                break;
            // Reached by a raw type that matches no case, such as "7" or an empty value.
            default:
                if (DEBUG) {
                    Logger2.debug(TAG, "launchByUri type error");
                }
                break;
        }
    }

    /**
     * 点击打开app内部功能
     */
    private static void clickCallAppInnerFun(@NonNull Context context, String adPositionId, @NonNull Uri uri, SyncLoadParams syncLoadParams,
            ReportInfoBean reportInfoBean) {
        if (DEBUG) {
            Logger2.debug(TAG, "onClickCallAppInnerFun() called with: context = [" + context + "], adPositionId = [" + adPositionId + "], uri = [" + uri + "], syncLoadParams = [" + syncLoadParams + "]");
        }
        // Forwards the position id, link, load params and report info unchanged to the widget
        // helper.
        MtbWidgetHelper.jumpAppFeature2(context, adPositionId, uri, syncLoadParams, reportInfoBean);
    }

    /**
     * 点击进入沉浸页
     */
    private static void clickImmersive(Uri uri, SyncLoadParams adLoadParams, View v) {
        if (DEBUG) {
            Logger2.debug(TAG, "onClickImmersive() called with: uri = [" + uri + "], adLoadParams = [" + adLoadParams + "], view = [" + v + "]");
        }
        // immersive_id names the page to open.
        String pageId = uri.getQueryParameter("immersive_id");
        String webUrl = null;
        String type = uri.getQueryParameter("type");
        String adId = null;
        String ideaId = null;
        String postionId = null;
        String uuId = null;
        if (adLoadParams != null) {
            adId = adLoadParams.getAdId();
            ideaId = adLoadParams.getAdIdeaId();
            postionId = adLoadParams.getAdPositionId();
            uuId = adLoadParams.getUUId();
        }

        // This reads the raw type parameter, not the type resolved in launchByUri2. A link with
        // type_v3=9 and type=1 therefore opens the immersive page with its web_url. With any other
        // raw type, the H5 URL stays null.
        if ("1".equals(type)) {
            webUrl = uri.getQueryParameter("web_url");
        }
        try {
            // The map holds null ids when no load params were given.
            HashMap<String, String> extraMap = new HashMap<>();
            extraMap.put("ad_id", adId);
            extraMap.put("ad_idea_id", ideaId);
            extraMap.put("ad_join_id", uuId);
            extraMap.put("ad_position_id", postionId);
            extraMap.put("ad_sdk_version", "4.17.3");
            // With a clicked view and the feature switch off for this position, the page opens
            // from that view. Otherwise, including when the view is null, it opens from the
            // application context. Any Throwable from building the model or opening the page is
            // caught and only logged.
            if (v != null && !FeatureSwitch.isEnabled(postionId)) {
                AdvertisementModel model = new AdvertisementModel.Builder().setExtraMap(extraMap).setAdvertisementId(adId).setAdvertisementIdeaId(ideaId).setPageId(pageId).setHtml5Url(webUrl).create();
                MTImmersiveAD.openImmersiveAdPage(v, model);
            } else {
                AdvertisementModel model = new AdvertisementModel.Builder().setExtraMap(extraMap).setAdvertisementId(adId).setAdvertisementIdeaId(ideaId).setPageId(pageId).setHtml5Url(webUrl).create();
                MTImmersiveAD.openImmersiveAdPage(GlobalAdConfig.getApplication(), model);
            }
        } catch (Throwable throwable) {
            if (DEBUG) {
                Logger2.debug(TAG, "MTImmersiveAD.openImmersiveAdPage e:" + throwable.toString());
            }
        }
    }

    /**
     * 点击跳转到原生页面
     */
    private static void clickNativePage(@NonNull Context context, @NonNull Uri uri,
            SyncLoadParams adLoadParams, ReportInfoBean reportInfoBean) {
        if (DEBUG) {
            Logger2.debug(TAG, "onClickLaunchNativePageActivity() called with context = [" + context
                    + "], uri = [" + uri + "], params = [" + adLoadParams + "], reportInfo = [" + reportInfoBean + "]");
        }
        // Native pages need load params, which supply the DSP name and are passed on to
        // NativeActivity. Without them the click is ignored, and it is also ignored when page_id
        // is empty.
        if (adLoadParams == null) {
            return;
        }
        if (DEBUG) {
            Logger2.debug(TAG, "onClickLaunchNativePageActivity");
        }
        String nativePageId = uri.getQueryParameter("page_id");
        String nativeUrl = uri.getQueryParameter("page_url");
        String appTitle = uri.getQueryParameter("page_title");
        // The full link is passed as the jump URL alongside the page id, URL and title read from
        // it.
        String jumpUrl = uri.toString();
        if (!TextUtils.isEmpty(nativePageId)) {
            NativeActivity.launch(context, jumpUrl, nativePageId,
                    nativeUrl, appTitle, reportInfoBean, adLoadParams.getDspName(), adLoadParams);
        } else {
            if (DEBUG) {
                Logger2.debug(TAG, "nativePageId empty, launch cancel");
            }
        }
    }

    private static void clickSystemWebView(@NonNull Context context, @NonNull Uri uri) {
        String url = uri.getQueryParameter("web_url");
        if (DEBUG) {
            Logger2.debug(TAG, "onClickLaunchSystemWebView webUri=" + url);
        }

        // The interceptor from the settings gets first say over web_url. The browser opens only
        // when no interceptor is set or the interceptor returns false.
        DeeplinkInterceptor loadConfig = MtbAdSetting.getInstance().getLoadConfig();
        if (loadConfig != null) {
            boolean intercept = loadConfig.intercept(context, url);
            if (!intercept) {
                ActivityUtils2.openBrowser(context, url);
            }
        } else {
            ActivityUtils2.openBrowser(context, url);
        }
    }

    private static void clickShare(@NonNull Uri uri, ShareDialog shareDialog) {
        if (DEBUG) {
            Logger2.debug(TAG, "onClickShare");
        }
        // The dialog is shown only when one exists and is not already showing. Share info is
        // loaded from the link and share item types from the settings. The show listener installed
        // in setMtbShareDialogUtil then pauses playback.
        if (shareDialog != null && !shareDialog.isShowing()) {
            shareDialog.setShareInfoFromUri(uri);
            shareDialog.setShareItemTypes(MtbAdSetting.getInstance().getPageIds());
            shareDialog.show();
        } else {
            if (DEBUG) {
                Logger2.debug(TAG, "share dialog is showing");
            }
        }
    }

    @Override
    public boolean onAdClick(Context context, Uri uri, View v, Map<String, String> eventParams) {
        if (DEBUG) {
            Logger2.debug(TAG, "onAdViewClick() called with: context = [" + context + "], uri = [" + uri + "], v = [" + v + "], eventParams = [" + eventParams.toString() + "]");
        }
        // The click callback runs before any navigation, whichever branch follows. It reports
        // position id "-1" without a request and an empty idea id without load params.
        if (clickCallback != null) {
            String adPositionId = adRequest == null ? "-1" : adRequest.getAdPositionId();
            String dspName = BaseAdGenerator.getDspName2(adRequest);
            if (DEBUG) {
                Logger2.debug(TAG, "onAdViewClick adPositionId = [" + adPositionId + "] dspName = [" + dspName + "] mAdRequest = " + adRequest);
            }
            clickCallback.onAdClick(adPositionId, dspName, loadParams != null ? loadParams.getAdIdeaId() : "");
        }
        // The result is true when the download callback took the click, and false after launching
        // through the link.
        if (downloadClickCallback != null) {
            if (DEBUG) {
                Logger2.debug(TAG, "onAdViewClick() called with mDownloadClickCallback != null");
            }
            downloadClickCallback.clickCallback(v, eventParams);
        } else {
            // Report info comes from the ad data given to setAdParams, or is null when none was
            // set.
            ReportInfoBean reportInfoBean = adData == null ? null : adData.report_info;
            launchByUri2(context, uri, loadParams, reportInfoBean, shareDialog, v);
            return false;
        }
        return true;
    }

    /**
     * 获取广告view
     */
    public PlayerBaseView getAdMediaView() {
        return adMediaView;
    }

    /**
     * 用于click上报和取加载参数
     */
    public void setAdParams(KitRequest adRequest, AdDataBean adData, SyncLoadParams loadParams) {
        // Stores the request, ad data and load params that onAdClick reads on each click, each of
        // which may be null.
        this.adRequest = adRequest;
        this.adData = adData;
        this.loadParams = loadParams;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismissing here keeps the dialog from staying on screen after this view group leaves its
        // window.
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
    }

    /**
     * 设置广告媒体视图
     */
    public void setAdMediaView(PlayerBaseView view) {
        // Stored so the share dialog's show listener can pause it.
        adMediaView = view;
    }

    public void setClickCallback(MtbClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void setDownloadClickCallback(DownloadClickCallback downloadClickCallback) {
        this.downloadClickCallback = downloadClickCallback;
    }

    /**
     * 设置分享弹窗
     */
    public void setMtbShareDialogUtil(ShareDialog shareDialog) {
        // The field is replaced before the null check, so passing null clears any earlier dialog.
        // Only a non-null dialog gets the show listener.
        this.shareDialog = shareDialog;
        if (shareDialog == null) {
            return;
        }
        shareDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (DEBUG) {
                    Logger2.debug(TAG, "onShow 显示分享弹窗，暂停播放");
                }
                // adMediaView is read when the dialog shows, not when the listener is installed,
                // so a media view set later is still paused.
                if (adMediaView != null) {
                    if (DEBUG) {
                        Logger2.debug(TAG, "onShow mIAdMediaView not null, 显示分享弹窗，暂停播放 playerPause");
                    }
                    adMediaView.pausePlayback();
                }
            }
        });
    }
}
