/*
 * Routes ad click links whose query parameters describe either an app jump or a landing page.
 * jumpAppFeature2 reads jump_scheme from the link. Without one it goes straight to the backup url.
 * Otherwise it either parks the jump in StartupAdClient while startup ad screens close, or opens
 * an intercept dialog whose callbacks either log the jump through the app's internal-jump handler
 * or fall back to the backup url. The backup and web-sdk paths both end in openOnlineWebActivity2,
 * which packs ad and device fields into a model for MTImmersiveAD. In both the dialog and web
 * paths, block_level from the link sets the intercept flag, dialog style and countdown through
 * SettingsManager.
 */
package mtb.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.core.utils.FeatureSwitch;
import com.renvozo.business.ads.meitu.MtbAdSetting;
import com.renvozo.business.ads.meitu.ui.widget.MtbAdSingleMediaViewGroup;
import com.renvozo.immersive.ad.MTImmersiveAD;
import com.renvozo.mtcpweb.LaunchWebParams;
import com.renvozo.mtcpweb.constants.ContentType;
import com.renvozo.mtcpweb.entity.AdvertiseWebModel;
import com.renvozo.mtcpweb.entity.WebViewDownloadModel;

import ads.analytics.AdAnalytics;
import ads.analytics.MacroReplaceManager;

import app.analytics2.DeviceInfo;
import app.settings.SettingsManager;
import app.topview.TopView;
import app.uri.UriCallback;

import callback.InternalJumpCallback;

import constants.Constants2;

import utils.DeviceUtils2;

import controller.ActivityPresenterController;

import logging.Logger2;

import java.util.HashMap;
import java.util.Map;

public class MtbWidgetHelper {
    /**
     * Read once when the class initializes; every debug log in this class checks this copy.
     */
    private static final boolean debug = Logger2.isDebug;

    /**
     * Fallback used when jump_scheme is empty or the intercept dialog fires onUriChanged. It takes
     * backup_url, page_id and block_level from the link and ad ids from syncLoadParams, then
     * either hands the url to the app or opens it as a landing page, writing exactly one jump
     * record either way.
     */
    private static void jumpWithBackupUrl(Context context, Uri link, String backupUrlType,
                                          String eventId, String eventType, SyncLoadParams syncLoadParams, ReportInfoBean reportInfo) {
        if (debug) {
            Logger2
                .debug("MtbWidgetHelper",
                                            "appFeatureLink 走备用链接 context = [" + context
                                    + "], linkUri = [" + link + "], backupUrlType = [" + backupUrlType
                                    + "], eventId = [" + eventId + "], eventType = [" + eventType
                                    + "], syncLoadParams = [" + syncLoadParams + "]");
        }
        String url = link.getQueryParameter("backup_url");
        String pageIdWeb = link.getQueryParameter("page_id");
        String blockLevel = link.getQueryParameter("block_level");
        // These empty-string defaults stand when syncLoadParams is null, so the landing page still
        // receives every key.
        String ad_id = "";
        String ad_idea_id = "";
        String ad_position_id = "";
        String ad_join_id = "";
        String convertTarget = "";

        if (syncLoadParams != null) {
            ad_id = syncLoadParams.getAdId();
            ad_idea_id = syncLoadParams.getAdIdeaId();
            ad_position_id = syncLoadParams.getAdPositionId();
            ad_join_id = syncLoadParams.getUUId();
            if (syncLoadParams.getReportInfoBean() != null) {
                convertTarget = syncLoadParams.getReportInfoBean().convert_target;
            }
        }

        Map<String, String> map = new HashMap<>();

        // Only backup_url_type "1" with a registered app config goes to the app; any other type,
        // or "1" without a config, falls through to the landing page. The map is keyed by the url,
        // which is null when backup_url is absent, and HashMap accepts that key.
        if ("1".equals(backupUrlType)) {
            if (MtbAdSetting.getInstance().getConfig() != null) {
                InternalJumpDispatcher.dispatch(context, url, link);
                map.put(url, String.valueOf(34));
                AdAnalytics.logSuccessfulJump2(syncLoadParams, eventId, eventType, map, "3");
                // Returning here keeps an app-handled jump from also being opened as a landing
                // page and logged a second time.
                return;
            }
        }
        // The backup url opens without a download model, so this path never carries download info;
        // its record uses code 33 where the app path uses 34.
        openOnlineWebActivity2(context, pageIdWeb, url, null, blockLevel, ad_id,
                ad_idea_id, ad_position_id, ad_join_id, reportInfo);
        map.put(url, String.valueOf(33));
        AdAnalytics.logSuccessfulJump2(syncLoadParams, eventId, eventType, map, "3");
    }

    /**
     * Maps a block level to a dialog style. A blank level returns JustJump without consulting
     * SettingsManager. Otherwise the stored type picks a style: for example, a stored 3 gives
     * ToastShowCountDown. Any number outside 1 to 4 stays JustJump.
     */
    private static ContentType getContentType(String blockLevel) {
        if (debug) {
            Logger2.debug("MtbWidgetHelper",
                                               "getDialogType() called with: blockLevel = [" + blockLevel
                                       + "]");
        }
        if (!isInterceptSwitchOpen2(blockLevel)) {
            return ContentType.JustJump;
        }
        // Reached only with a non-empty level; the number comes from SettingsManager for that
        // exact level string.
        int type = SettingsManager.getBlockDplinkType(blockLevel);

        if (debug) {
            Logger2.debug("MtbWidgetHelper", "getDialogType() called type: " + type);
        }
        ContentType dialogType = ContentType.JustJump;
        switch (type) {
            case 1:
                dialogType = ContentType.DialogCountDownOptional;
                break;
            case 2:
                dialogType = ContentType.DialogCountDown;
                break;
            case 3:
                dialogType = ContentType.ToastShowCountDown;
                break;
            case 4:
                dialogType = ContentType.ToastHideCountDown;
                break;
        }
        return dialogType;
    }

    /**
     * Interception counts as on whenever block_level is present and non-empty; its actual value is
     * not checked here.
     */
    private static boolean isInterceptSwitchOpen2(String blockLevel) {
        if (debug) {
            Logger2.debug("MtbWidgetHelper",
                    "isInterceptSwitchOpen() called with: blockJump = [" + blockLevel + "]");
        }
        return !TextUtils.isEmpty(blockLevel);
    }

    /**
     * 打开应用
     */
    public static void jumpAppFeature2(Context context, String adPositionId, Uri link,
                                       SyncLoadParams syncLoadParams, ReportInfoBean reportInfo) {
        // The jump_scheme, backup and event values are all read up front so the backup path and
        // the dialog path below share them.
        if (debug) {
            Logger2.debug("MtbWidgetHelper",
                    "jumpAppFeature() called with: context = [" + context + "], adPositionId = ["
                            + adPositionId + "], link = [" + link + "], syncLoadParams = ["
                            + syncLoadParams + "]");
        }
        String scheme = link.getQueryParameter("jump_scheme");
        String backupUrl = link.getQueryParameter("backup_url");
        String backupUrlType = link.getQueryParameter("backup_url_type");
        String eventId = link.getQueryParameter("event_id");
        String eventType = link.getQueryParameter("event_type");
        if (debug) {
            Logger2
                .warn("MtbWidgetHelper",
                                            "appFeatureLink 解析出的scheme = " + scheme
                        + " backupUrl=" + backupUrl + " backupUrlType=" + backupUrlType);
        }
        if (debug) {
            Logger2.warn("MtbWidgetHelper", "appFeatureLink  app 没有拦截scheme 需要sdk处理");
        }
        // A missing or empty scheme skips interception entirely and goes straight to the backup
        // url routine.
        if (TextUtils.isEmpty(scheme)) {
            jumpWithBackupUrl(context, link, backupUrlType, eventId, eventType, syncLoadParams,
                    reportInfo);
            return;
        }
        // With the switch on for this ad position, the jump is stored and the block flag raised
        // before any startup screen is closed. With the switch off, the intercept dialog opens
        // directly.
        if (FeatureSwitch.isEnabled(adPositionId)) {
            if (debug) {
                Logger2.debug("MtbWidgetHelper",
                        "jumpAppFeature() called with: is" + " adActivity = [true]");
            }
            // Stored before the ad view is dismissed, so the pending link, load params and report
            // info are already present when that view closes.
            StartupAdClient.getInstance().setDplinkParams(new PendingJumpParams(syncLoadParams, link, reportInfo));
            StartupAdClient.getInstance().setNeedDplinkBlock(true);
            if (StartupAdClient.getInstance().getAdView() != null) {
                // Dismisses with zero delay, then drops the client's reference to the view.
                StartupAdClient.getInstance().getAdView().dismiss(0L);
                StartupAdClient.getInstance().clearAdView();
            } else {
                // When there is no ad view but a top-view ad is active in any of its three modes,
                // that ad is stopped and StartupAdClient opens its own dialog with a null
                // argument.
                if (TopView.getInstance().isTopView() || TopView.getInstance().isHotshot() || TopView.getInstance().isOneshot()) {
                    TopView.getInstance().onStop();
                    StartupAdClient.getInstance().openDplinkDialog(null);
                } else if (ActivityPresenterController.getInstance().isShowing()) {
                    Logger2
                        .info("MtbStartupAdClient",
                                                                   "启动方式"
                                        + ActivityPresenterController.getInstance().isSkippable());
                    // A skippable presenter is finished and the dialog opens here. A non-skippable
                    // one is only marked as waiting, with the flag set before finish(), and no
                    // dialog opens from this method. If neither a top view nor a presenter is
                    // showing, only the stored parameters and the flag remain.
                    if (ActivityPresenterController.getInstance().isSkippable()) {
                        ActivityPresenterController.getInstance().finish();
                        openDeeplinkInterceptDialogWithCallbacks(context, link,
                                syncLoadParams, adPositionId, reportInfo);
                    } else {
                        ActivityPresenterController.getInstance().setWaitingForJump(true);
                        ActivityPresenterController.getInstance().finish();
                    }
                }
            }
        } else {
            openDeeplinkInterceptDialogWithCallbacks(context, link, syncLoadParams, adPositionId,
                    reportInfo);
        }
    }

    /**
     * web拦截
     *
     * @param adId    广告id
     * @param ideaId  创意 id
     * @return 仅当成功打开带下载信息的落地页时为 true
     */
    public static boolean launchInternalBrowserByWebSdk2(Context context, Uri uri,
                                                         String adPositionId, String ideaId, String eventId, String adId, String adJoinId, ReportInfoBean reportInfo) {
        // Returns true only when a type "8" page was handed to openOnlineWebActivity2. That method
        // swallows its own failures, so true does not prove the page actually opened.
        if (debug) {
            Logger2.debug("MtbWidgetHelper",
                    "launchInternalBrowserByWebSdk() called with: context = [" + context + "], uri = ["
                            + uri + "], adPositionId = [" + adPositionId + "], ideaId = [" + ideaId + "], eventId = ["
                            + eventId + "], adId = [" + adId + "], adJoinId = [" + adJoinId + "]");
        }
        String webUrl = uri.getQueryParameter("web_url");
        // Macros are replaced before any check, so the empty-url test below sees the substituted
        // value.
        webUrl = MacroReplaceManager.replaceSystemInfo2(webUrl);
        String pageId = uri.getQueryParameter("page_id");
        String type = uri.getQueryParameter("type_v3");
        String blockLevel = uri.getQueryParameter("block_level");
        String appName = "";
        String pkgName = "";
        String downloadUrl = "";
        int versionCode = 0;
        // Type falls back from type_v3 to type_v2 to type whenever the current value is empty or
        // not in SUPPORTED_TYPES, and the last one is used unchecked. For example, an unsupported
        // type_v3 with no type_v2 leaves the plain type value, such as "1".
        if (TextUtils.isEmpty(type)
                || !MtbAdSingleMediaViewGroup.SUPPORTED_TYPES.contains(type)) {
            type = uri.getQueryParameter("type_v2");
        }

        if (TextUtils.isEmpty(type)
                || !MtbAdSingleMediaViewGroup.SUPPORTED_TYPES.contains(type)) {
            type = uri.getQueryParameter("type");
        }

        if (debug) {
            Logger2.debug("MtbWidgetHelper",
                    "launchInternalBrowserByWebSdk() called with: webUrl = [" + webUrl
                            + "], pageId = [" + pageId + "], type = [" + type + "]");
        }
        // Both web_url and page_id must be non-empty; otherwise nothing opens and false is
        // returned.
        if ((!TextUtils.isEmpty(webUrl)) && (!TextUtils.isEmpty(pageId))) {
            if ("8".equals(type)) {
                try {
                    appName = uri.getQueryParameter("app_name");
                    // A missing or non-numeric version_code makes parseInt throw, which lands in
                    // the catch and returns false before anything opens.
                    versionCode = Integer.parseInt(uri.getQueryParameter("version_code"));
                    pkgName = uri.getQueryParameter("package_name");
                    downloadUrl = uri.getQueryParameter("download_url");
                    if (debug) {
                        Logger2
                                .debug("MtbWidgetHelper",
                                                                           "launchInternalBrowserByWebSdk() called with: "
                                                + "appName = [" + appName + "], versionCode = ["
                                                + versionCode + "],packageName = [" + pkgName
                                                + "], downloadUrl = [" + downloadUrl + "]");
                    }
                    // Null package and app names become empty strings; download_url is passed
                    // exactly as read, null included.
                    openOnlineWebActivity2(
                    context, pageId, webUrl,
                    new WebViewDownloadModel(downloadUrl, pkgName == null ? "" : pkgName, appName == null ? "" : appName, versionCode), blockLevel, adId, ideaId, adPositionId, adJoinId, reportInfo);
                    return true;
                } catch (Throwable throwable) {
                    if (debug) {
                        Logger2.debug("MtbWidgetHelper",
                                "launchInternalBrowserByWebSdk() called with: e " + throwable.toString());
                    }
                    return false;
                }
            } else if ("1".equals(type)) {
                // 直接跳转落地页
                openOnlineWebActivity2(
                context, pageId, webUrl, null, blockLevel, adId, ideaId, adPositionId, adJoinId, reportInfo);
            }
        }
        // Type "1" also ends here, so a page opened without download info still returns false, as
        // does any other type.
        return false;
    }

    /**
     * Asks the app's internal-jump handler to open the scheme and logs the outcome; within this
     * class it is called only from the intercept dialog's onUriAdded callback.
     */
    private static void logAppFeatureSuccessfulJump2(Context context, String scheme,
                                                     String adPositionId, SyncLoadParams syncLoadParams, String eventId, String eventType) {
        if (debug) {
            Logger2.debug("MtbWidgetHelper",
                    "logAppFeatureSuccessfulJump() called with: context = [" + context + "], jumpScheme = ["
                            + scheme + "], adPositionId = [" + adPositionId + "], syncLoadParams = ["
                            + syncLoadParams + "], eventId = [" + eventId + "], eventType = [" + eventType
                            + "]");
        }
        InternalJumpCallback dspSettings = MtbAdSetting.getInstance().getDspSettings();
        // Without a registered handler the method returns before any jump record is written.
        if (dspSettings == null) {
            if (debug) {
                Logger2.warn("MtbWidgetHelper", "appFeatureLink " + " scheme = " + scheme + " APP 没有注册 mtbInternalJumpCallback");
            }
            return;
        }

        boolean success = dspSettings.onInternalJump(context, adPositionId, scheme);

        Map<String, String> map = new HashMap<>();
        // The record is keyed by scheme, with code 31 when the handler returns true and 32 when it
        // returns false.
        if (success) {
            map.put(scheme, String.valueOf(31));
            AdAnalytics.logSuccessfulJump2(syncLoadParams, eventId, eventType, map, "3");
        } else {
            map.put(scheme, String.valueOf(32));
            AdAnalytics.logSuccessfulJump2(syncLoadParams, eventId, eventType, map, "3");
        }
    }

    /**
     * Dplink拦截页
     */
    public static void openDeeplinkInterceptDialog2(Context context, Uri linkUri,
                                                    UriCallback callBack) {
        // Opens MTImmersiveAD's deep-link intercept dialog for the link's jump_scheme. The
        // intercept flag, always-intercept flag, style and countdown all come from block_level in
        // the same way as for the landing page.
        if (debug) {
            Logger2
                .debug("MtbWidgetHelper",
                                                           "openDeeplinkInterceptDialog() called with: context = [" + context
                                    + "], uri = [" + linkUri + "], callBack = [" + callBack + "]");
        }
        // This parse sits outside the try below, so anything it throws reaches the caller;
        // openDeeplinkInterceptDialogWithCallbacks catches it.
        Uri jump_uri = Uri.parse(linkUri.getQueryParameter("jump_scheme"));
        String blockLevel = linkUri.getQueryParameter("block_level");
        boolean isInterceptSwitchOpen = isInterceptSwitchOpen2(blockLevel);
        boolean isAlwaysIntercept = SettingsManager.isAlwaysIntercept(blockLevel);

        try {
            ContentType contentType = getContentType(blockLevel);
            int blockDplinkTime = SettingsManager.getBlockDplinkTime(blockLevel);
            if (debug) {
                Logger2
                    .debug("MtbWidgetHelper",
                                                               "openOnlineWebActivity() called "
                                        + "with: jump_uri = [" + jump_uri
                                        + "], isInterceptSwitchOpen = ["
                                        + isInterceptSwitchOpen + "], isAlwaysIntercept = ["
                                        + isAlwaysIntercept + "], contentType = [" + contentType
                                        + "], blockDplinkTime = [" + blockDplinkTime + "]");
            }
            MTImmersiveAD
                    .openDeepLinkInterceptDialog(context, jump_uri, isInterceptSwitchOpen,
                            isAlwaysIntercept, contentType, blockDplinkTime, callBack);
        } catch (Throwable e2) {
            // Failures from the settings lookups or from opening the dialog are swallowed here,
            // and the caller is not told.
            if (debug) {
                Logger2
                .debug("MtbWidgetHelper",
                                                           "openDeeplinkInterceptDialog() called with: e = [" + e2.toString()
                                    + "]");
            }
        }
    }

    /**
     * Opens the intercept dialog and wires its three callbacks. onUriAdded logs the jump through
     * the app's handler, onUriChanged falls back to the backup url, and onUriRemoved only writes a
     * debug log.
     */
    public static void openDeeplinkInterceptDialogWithCallbacks(Context context, Uri link, SyncLoadParams syncLoadParams, final String adPositionId, ReportInfoBean reportInfo) {
        if (debug) {
            Logger2.debug("MtbWidgetHelper",
                    "openDeeplinkInterceptDialog1() called with: context = [" + context + "], link = [" + link + "], syncLoadParams = [" + syncLoadParams + "], adPositionId = [" + adPositionId + "]");
        }
        // Declared final so the anonymous callback can capture the values read from the link.
        final String scheme;
        final String eventId;
        final String eventType;
        final String backupUrlType;
        try {
            scheme = link.getQueryParameter("jump_scheme");
            backupUrlType = link.getQueryParameter("backup_url_type");
            eventId = link.getQueryParameter("event_id");
            eventType = link.getQueryParameter("event_type");
            // The callbacks may run after this method returns, and they reuse the context, link,
            // load params and report info captured here.
            openDeeplinkInterceptDialog2(context, link, new UriCallback() {
                @Override
                public void onUriAdded(Uri uri) {
                    if (debug) {
                        Logger2.debug("MtbWidgetHelper",
                                "jumpDeepLinkSuccess() called with: uri = [" + uri + "]");
                    }
                    logAppFeatureSuccessfulJump2(context, scheme, adPositionId, syncLoadParams, eventId, eventType);
                }

                @Override
                public void onUriRemoved(Uri uri) {
                    if (debug) {
                        Logger2.debug("MtbWidgetHelper", "jumpDeepLinkCancel() called with: uri = [" + uri + "]");
                    }
                }

                @Override
                public void onUriChanged(Uri uri) {
                    if (debug) {
                        Logger2.debug("MtbWidgetHelper", "jumpDeepLinkFail() called with: uri = [" + uri + "]");
                    }
                    // Runs the same backup routine as a missing jump_scheme, so backup_url_type
                    // again decides between the app config and a landing page.
                    jumpWithBackupUrl(context, link, backupUrlType, eventId, eventType, syncLoadParams, reportInfo);
                }
            });
        } catch (Exception e) {
            // Catches exceptions from reading the link or parsing jump_scheme; in that case no
            // dialog opens and the caller is not told.
            if (debug) {
                Logger2.debug("MtbWidgetHelper", "openDeeplinkInterceptDialog1() called with: e = [" + e.toString() + "]");
            }
        }
    }

    /**
     * 打开联网落地页
     *
     * @param pageId                 web页面id
     * @param appFeatureWebUrl       web页面地址
     * @param advertiseDownloadModel 可为 null
     */
    private static void openOnlineWebActivity2(Context context, String pageId,
                                               String appFeatureWebUrl, WebViewDownloadModel advertiseDownloadModel,
                                               String blockLevel, String adId, String ideaId, String adPositionId, String adJoinId, final ReportInfoBean reportInfo) {
        // Shared landing-page launcher for the backup and web-sdk paths. It builds a report map
        // from ad ids, report info and device identifiers. It then wraps that map with the page
        // id, the optional download model and the block-level intercept settings in an
        // AdvertiseWebModel, and launches the url through MTImmersiveAD.
        if (debug) {
            Logger2
                .debug("MtbWidgetHelper",
                                                           "openOnlineWebActivity() called with: context = [" + context
                                    + "], pageId = [" + pageId + "], webUrl = ["
                                    + appFeatureWebUrl + "], model = [" + advertiseDownloadModel
                                    + "], blockLevel = [" + blockLevel + "], adId = [" + adId
                                    + "], ideaId = [" + ideaId + "], adPositionId = ["
                                    + adPositionId + "], adJoinId = [" + adJoinId + "]");
        }

        try {
            String appKey = GlobalAdConfig.getAppKey();
            boolean isInterceptSwitchOpen = isInterceptSwitchOpen2(blockLevel);
            boolean isAlwaysIntercept = SettingsManager.isAlwaysIntercept(blockLevel);
            // Uses the same block-level derivation as openDeeplinkInterceptDialog2, so a page and
            // a dialog opened with one level get matching intercept settings.
            ContentType contentType = getContentType(blockLevel);
            int blockDplinkTime = SettingsManager.getBlockDplinkTime(blockLevel);
            if (debug) {
                Logger2
                    .debug("MtbWidgetHelper",
                                                               "openOnlineWebActivity() called "
                                        + "with: appKey = [" + appKey
                                        + "], isInterceptSwitchOpen = [" + isInterceptSwitchOpen
                                        + "], isAlwaysIntercept = [" + isAlwaysIntercept
                                        + "], contentType = [" + contentType
                                        + "], blockDplinkTime = [" + blockDplinkTime + "]");
            }
            // The map is raw because ad_cost defaults to the number 0 rather than "" when
            // reportInfo is null, so value types are mixed; the other report fields default to "".
            Map params = new HashMap();
            params.put("ad_id", adId);
            params.put("ad_idea_id", ideaId);
            params.put("ad_position_id", adPositionId);
            params.put("ad_join_id", adJoinId);
            params.put("convert_target", reportInfo != null ? reportInfo.convert_target : "");
            params.put("app_key", appKey);
            params.put("app_version", GlobalAdConfig.getAppVersion());
            params.put("sdk_version", "4.17.3");
            params.put("os_type", "android");
            params.put("imei", DeviceUtils2.getImei(GlobalAdConfig.getApplication()));
            params.put("ad_owner_id", reportInfo != null ? reportInfo.ad_owner_id : "");
            params.put("ad_cost", reportInfo != null ? reportInfo.ad_cost : 0);
            params.put("ad_algo_id", reportInfo != null ? reportInfo.ad_algo_id : "");
            params.put("charge_type", reportInfo != null ? reportInfo.charge_type : "");
            params.put("ad_network_id", reportInfo != null ? reportInfo.ad_network_id : "");
            // Device fields are looked up again on every call from the application context, and
            // oaid is read from a static field at call time.
            params.put("iccid", DeviceInfo.getIccId2(GlobalAdConfig.getApplication(), ""));
            params.put("uid", GlobalAdConfig.getUserId());
            params.put("oaid", Constants2.oaid);
            if (debug) {
                Log.e("MtbWidgetHelper", "[openOnlineWebActivity]: " + params.toString());
            }
            // The debug flag passed here reads Logger2.isDebug directly rather than the class's
            // cached copy.
            AdvertiseWebModel webModel = new AdvertiseWebModel(params, pageId,
                    advertiseDownloadModel, Logger2.isDebug, appKey, isInterceptSwitchOpen,
                    isAlwaysIntercept, contentType, blockDplinkTime);
            // The builder receives the url plus an empty second argument; the model carries
            // everything else.
            MTImmersiveAD.openOnlineWebActivity(context, new LaunchWebParams.Builder(appFeatureWebUrl, "")
                .setAdvertiseWebModel(webModel)
                .create());
        } catch (Throwable e2) {
            // Any Throwable, including one from the device lookups, ends here, so callers cannot
            // tell whether the page opened.
            if (debug) {
                Logger2
                    .debug("MtbWidgetHelper",
                                                               "openOnlineWebActivity() called with: e = [" + e2.toString()
                                        + "]");
            }
        }
    }

}
