/*
 * Builds and sends the download SDK's analytics events: a download's lifecycle (connected, start,
 * progress, pause, complete), install-page and install-complete events, and UI click events. Each
 * public track method fills a fresh string map with its event-specific fields, then calls
 * addExtraParams and addBaseParams, then hands the map to AnalyticsLogger. addExtraParams reads
 * two shared maps that setH5ExtraData and setDpExtension fill, keyed by the package name or task
 * id after DownloadKeyUtils.getKey. Those extras appear only on events logged after the matching
 * setter ran for the same key. All reads and writes of the two maps lock on the class object.
 */
package com.renvozo.mtcpdownload.statistics;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.analytics.AnalyticsLogger;
import com.renvozo.mtcpdownload.DownloadKeyUtils;
import com.renvozo.mtcpdownload.util.DownloadLogUtils;
import app.util.ThreadManager;

import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsHelper {
    /**
     * This copies DownloadLogUtils.isEnabled once, at class initialisation. A later change to that
     * flag does not switch these debug logs on or off.
     */
    private static final boolean debugEnabled = DownloadLogUtils.isEnabled;

    /**
     * The only write in this class is a reset to zero after a pause event is logged.
     */
    public static int pauseCount = 0;

    private static final String KEY_DOWNLOAD_URL = "download_url";
    private static final String KEY_PKGNAME = "apk_package_name";
    private static final String KEY_VERSION_CODE = "apk_version_code";
    private static final String KEY_PROGRESS = "progress";

    private static final String KEY_PAUSE_CAUSE = "pause_cause";

    private static final String KEY_APK_SIZE = "apk_size";

    private static final String KEY_CFM_DOWNLOAD = "cfm_download";
    private static final String KEY_TICK_BOX = "tick_box";

    private static final String KEY_SERVER_IP = "server_ip";
    private static final String KEY_H5_EXTRA_DATA = "h5_extra_data";

    private static final String KEY_DP_EXTENSION = "dp_extension";

    private static final String KEY_APPID = "appid";
    private static final String KEY_STATE = "state";
    private static final String KEY_TYPE = "type";
    private static final String KEY_IMGURL = "imageurl";

    /**
     * Event type names passed as the event argument to AnalyticsLogger; every event in this class
     * goes out under the same 1006 code.
     */
    private static final String TYPE_DOWNLOAD_CONNECTED = "download_connected";  //下载链接连接上
    private static final String TYPE_DOWNLOAD_START = "download_start";  //开始下载
    private static final String TYPE_DOWNLOAD_PROGRESS = "download_progress";  //下载进度
    private static final String TYPE_DOWNLOAD_PAUSE = "download_pause";  //下载暂停
    private static final String TYPE_POPUP_CLICK = "popup_click";

    private static final String TYPE_UI_BTNCLICK = "dp_dlpage_prom_click"; // 等待界面和更多界面中按钮点击事件
    private static final String TYPE_NOTIFICATION_CLICK = "dp_info_click"; // 下载完成将要安装和完成后的Notification点击事件
    private static final String TYPE_TOASTPIC_CLICK = "dp_toastpic_click"; // ToastPic点击事件
    private static final String TYPE_TOASTAUTO_CLICK = "dp_toastauto_click"; // ToastAuto点击事件

    private static final String TYPE_INSTALL_PAGE_SHOW = "install_page_show"; //安装页面已展示
    private static final String TYPE_INSTALL_COMPLETE = "install_complete"; //安装完成
    private static final String TYPE_DOWNLOAD_COMPLETE = "download_complete"; //下载完成

    /**
     * Per-key extras that addExtraParams attaches to events. The keys are already passed through
     * DownloadKeyUtils.getKey, so the setters and getters agree on one key form.
     */
    private static HashMap<String, String> h5ExtraDataMap = new HashMap<>();
    private static HashMap<String, String> dpExtensionMap = new HashMap<>();

    /**
     * Returns "" rather than null when nothing was recorded, so the h5_extra_data field is always
     * present in the event map.
     */
    private static String getH5ExtraData(String pkgName) {
        pkgName = DownloadKeyUtils.getKey(pkgName);

        // containsKey and get run under one lock, so a concurrent setH5ExtraData cannot change the
        // entry between the check and the read.
        synchronized (StatisticsHelper.class) {
            if (h5ExtraDataMap.containsKey(pkgName)) {
                return h5ExtraDataMap.get(pkgName);
            }
        }
        return "";
    }

    /**
     * Same lookup as getH5ExtraData but on dpExtensionMap; it yields "" when the key has no
     * extension.
     */
    private static String getDpExtension(String pkgName) {
        pkgName = DownloadKeyUtils.getKey(pkgName);

        synchronized (StatisticsHelper.class) {
            if (dpExtensionMap.containsKey(pkgName)) {
                return dpExtensionMap.get(pkgName);
            }
        }
        return "";
    }

    /**
     * 添加基础参数，这些参数全部应该添加
     */
    private static void addBaseParams(@NonNull Map<String, String> paramsCache) {
        // The timestamp is the time of the map build. For trackDownloadStart2 that is when the
        // background task runs, not when the caller asked.
        paramsCache.put("client_timestamp", System.currentTimeMillis() + "");
        // The SDK version string is fixed; every event that passes through here carries this same
        // value.
        paramsCache.put("sdk_version_code", "20300");
    }

    /**
     * 添加额外的参数
     */
    private static void addExtraParams(@NonNull Map<String, String> paramsCache, String pkgName, HashMap<String, String> extraMap) {
        // Runs before the caller's extraMap is merged. An extraMap entry named h5_extra_data or
        // dp_extension therefore replaces these looked-up values.
        paramsCache.put(KEY_H5_EXTRA_DATA, getH5ExtraData(pkgName));
        paramsCache.put(KEY_DP_EXTENSION, getDpExtension(pkgName));
        if (extraMap != null) {
            // putAll also overwrites any event-specific key already set, such as progress. Callers
            // control final values through extraMap, except for the base params written
            // afterwards.
            paramsCache.putAll(extraMap);
        }
    }

    /**
     * The initial capacity of 8 is only a sizing hint; the map grows past it when the fields and
     * extras need more room.
     */
    private static HashMap<String, String> newParamMap() {
        return new HashMap<>(8);
    }

    /**
     * 安装完成
     */
    public static void trackInstallComplete2(@NonNull Context context, String pkgName) {
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackInstallComplete() called with: context = [" + context + "], pkgName = [" + pkgName + "]");
        }

        HashMap<String, String> paramsCache = newParamMap();
        paramsCache.put(KEY_PKGNAME, pkgName);
        // With a null extraMap, only the package name, the two looked-up extras and the base
        // params are sent.
        addExtraParams(paramsCache, pkgName, null);
        // The base params go in last so that client_timestamp and sdk_version_code cannot be
        // overridden by extraMap.
        addBaseParams(paramsCache);

        // Lifecycle and install events go through logEvent, while the click events in this class
        // go through logEventWithMode.
        AnalyticsLogger.logEvent(context, 1006, TYPE_INSTALL_COMPLETE, paramsCache);
    }

    /**
     * 等待界面和更多界面中按钮点击事件
     */
    public static void trackUIButtonClick2(@NonNull Context context, String taskId, int state) {
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackUIButtonClick() called with: context = [" + context + "], appId = [" + taskId + "], state = [" + state + "]");
        }
        HashMap<String, String> params = newParamMap();
        // Click events are keyed by task id, and that same id is the lookup key for the h5 and dp
        // extras below.
        params.put(KEY_APPID, taskId);
        // The int state is sent as its decimal string, for example state 2 becomes "2".
        params.put(KEY_STATE, state + "");
        addExtraParams(params, taskId, null);
        addBaseParams(params);

        AnalyticsLogger.logEventWithMode(context, 1006, TYPE_UI_BTNCLICK, params);
    }

    /**
     * 下载完成将要安装和完成后的Notification点击事件
     */
    public static void trackNotificationClick2(@NonNull Context context, String taskId, int state, HashMap<String, String> extraMap) {
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackNotificationClick() called with: context = [" + context + "], appId = [" + taskId + "], state = [" + state + "], extraMap = [" + extraMap + "]");
        }
        HashMap<String, String> params = newParamMap();
        params.put(KEY_APPID, taskId);
        params.put(KEY_STATE, state + "");
        // Here the caller's extraMap is merged after appid and state, so it can replace either of
        // them.
        addExtraParams(params, taskId, extraMap);
        addBaseParams(params);

        AnalyticsLogger.logEventWithMode(context, 1006, TYPE_NOTIFICATION_CLICK, params);
    }

    /**
     * ToastPic点击事件
     */
    public static void trackToastPicClick2(@NonNull Context context, String taskId, String imgUrl) {
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackToastPicClick() called with: context = [" + context + "], appId = [" + taskId + "], imageUrl = [" + imgUrl + "]");
        }

        HashMap<String, String> params = newParamMap();
        params.put(KEY_APPID, taskId);
        // A null imgUrl is still put; HashMap accepts a null value.
        params.put(KEY_IMGURL, imgUrl);
        addExtraParams(params, taskId, null);
        addBaseParams(params);

        AnalyticsLogger.logEventWithMode(context, 1006, TYPE_TOASTPIC_CLICK, params);
    }

    /**
     * 下载进度埋点
     */
    public static void trackDownloadProgress2(@NonNull Context context,
                                              String url, String pkgName, int versionCode,
                                              int percentage, long length, HashMap<String, String> extraMap) {
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackDownloadProgress() called with: context = [" + context + "], downloadUrl = ["
                    + url + "], pkgName = [" + pkgName + "], versionCode = [" + versionCode
                    + "], progress = [" + percentage + "], apkSize = [" + length + "], extraMap = ["
                    + extraMap + "]");
        }
        // Worked example: percentage 45 and length 1048576 give progress = "45" and apk_size =
        // "1048576". Both are plain decimal strings, with no range check on the percentage.
        HashMap<String, String> params = newParamMap();
        params.put(KEY_DOWNLOAD_URL, url);
        params.put(KEY_PKGNAME, pkgName);
        params.put(KEY_VERSION_CODE, versionCode + "");
        params.put(KEY_PROGRESS, percentage + "");
        params.put(KEY_APK_SIZE, length + "");
        addExtraParams(params, pkgName, extraMap);
        addBaseParams(params);

        AnalyticsLogger.logEvent(context, 1006, TYPE_DOWNLOAD_PROGRESS, params);
    }

    /**
     * 下载开始
     */
    public static void trackDownloadStart2(@NonNull final Context context, final String url,
                                           final String pkgName, final int versionCode,
                                           final HashMap<String, String> extraMap) {
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackDownloadStart() called with: context = [" + context + "], downloadUrl = [" + url
                    + "], pkgName = [" + pkgName + "], versionCode = [" + versionCode + "], extraMap = [" + extraMap + "]");
        }

        // The DNS lookup below blocks on the network. Android forbids that on the main thread, so
        // the whole event is built and sent on a ThreadManager worker, and the parameters are
        // captured as finals.
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> paramsCache = newParamMap();
                try {
                    // A malformed URL, a missing host or a failed lookup throws. The catch then
                    // skips server_ip and the event is still sent without it.
                    String host = new URL(url).getHost();
                    InetAddress inetAddress = InetAddress.getByName(host);
                    String hostAddress = inetAddress.getHostAddress();
                    paramsCache.put(KEY_SERVER_IP, hostAddress);
                } catch (Exception e) {
                    if (debugEnabled) {
                        DownloadLogUtils.d("StatisticsHelper", "trackDownloadStart run() called Exception = " + e.toString());
                    }
                }

                // These fields are written after server_ip, so an extraMap key named server_ip
                // (merged below) would replace the resolved address.
                paramsCache.put(KEY_DOWNLOAD_URL, url);
                paramsCache.put(KEY_PKGNAME, pkgName);
                paramsCache.put(KEY_VERSION_CODE, versionCode + "");
                addExtraParams(paramsCache, pkgName, extraMap);
                addBaseParams(paramsCache);

                AnalyticsLogger.logEvent(context, 1006, TYPE_DOWNLOAD_START, paramsCache);
            }
        });
    }

    /**
     * 下载连通
     */
    public static void trackDownloadConnected2(@NonNull Context context, String downloadUrl,
                                               String pkgName, int versionCode, long length,
                                               HashMap<String, String> extraMap) {
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackDownloadConnected() called with: context = [" + context + "], downloadUrl = ["
                    + downloadUrl + "], pkgName = [" + pkgName + "], versionCode = [" + versionCode
                    + "], apkSize = [" + length + "], extraMap = [" + extraMap + "]");
        }

        HashMap<String, String> params = newParamMap();
        params.put(KEY_DOWNLOAD_URL, downloadUrl);
        params.put(KEY_PKGNAME, pkgName);
        params.put(KEY_VERSION_CODE, versionCode + "");
        // apk_size is the length passed in, sent as a decimal string. Unlike the start event, no
        // server_ip lookup happens here, so the call stays on the caller's thread.
        params.put(KEY_APK_SIZE, length + "");
        addExtraParams(params, pkgName, extraMap);
        addBaseParams(params);

        AnalyticsLogger.logEvent(context, 1006, TYPE_DOWNLOAD_CONNECTED, params);
    }

    /**
     * 下载完成
     */
    public static void trackDownloadComplete2(@NonNull Context context, String downloadUrl,
                                              String pkgName, int versionCode, HashMap<String, String> extraMap) {
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackDownloadComplete() called with: context = [" + context + "], downloadUrl = ["
                    + downloadUrl + "], pkgName = [" + pkgName + "], versionCode = [" + versionCode
                    + "], extraMap = [" + extraMap + "]");
        }
        // The complete event carries the URL, package and version, with no size or progress.
        HashMap<String, String> params = newParamMap();
        params.put(KEY_DOWNLOAD_URL, downloadUrl);
        params.put(KEY_PKGNAME, pkgName);
        params.put(KEY_VERSION_CODE, versionCode + "");
        addExtraParams(params, pkgName, extraMap);
        addBaseParams(params);

        AnalyticsLogger.logEvent(context, 1006, TYPE_DOWNLOAD_COMPLETE, params);
    }

    /**
     * 安装页面已展示
     */
    public static void trackInstallPageShow(@NonNull Context context, String pkgName, HashMap<String, String> extraMap) {
        // This is the only track method without the 2 suffix. It builds its map the same way and
        // adds the caller's extras.
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackInstallPageShow() called with: context = [" + context + "], pkgName = ["
                    + pkgName + "], extraMap = [" + extraMap + "]");
        }
        HashMap<String, String> params = newParamMap();
        params.put(KEY_PKGNAME, pkgName);
        addExtraParams(params, pkgName, extraMap);
        addBaseParams(params);

        AnalyticsLogger.logEvent(context, 1006, TYPE_INSTALL_PAGE_SHOW, params);
    }

    /**
     * 下载暂停埋点
     */
    public static void trackDownloadPause2(@NonNull Context context, String downloadUrl,
                                           String pkgName, int versionCode, int caused,
                                           HashMap<String, String> extraMap) {
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackDownloadPause() called with: context = [" + context + "], downloadUrl = ["
                    + downloadUrl + "], pkgName = [" + pkgName + "], versionCode = [" + versionCode
                    + "], caused = [" + caused + "], extraMap = [" + extraMap + "]");
        }
        HashMap<String, String> params = newParamMap();
        params.put(KEY_DOWNLOAD_URL, downloadUrl);
        // The pause cause is sent as its int value in decimal; its meaning is defined by the
        // callers.
        params.put(KEY_PAUSE_CAUSE, caused + "");
        params.put(KEY_PKGNAME, pkgName);
        params.put(KEY_VERSION_CODE, versionCode + "");
        addExtraParams(params, pkgName, extraMap);
        addBaseParams(params);

        AnalyticsLogger.logEvent(context, 1006, TYPE_DOWNLOAD_PAUSE, params);

        // The counter is cleared only after logEvent returns, so the reset follows each pause
        // event that was sent.
        pauseCount = 0;
    }

    /**
     * 记录弹出框点击
     */
    public static void trackPopupClick(@NonNull Context context,
                                       List<String> clickElements, List<String> clickType, String confirm, String noPrompt) {
        // Popup clicks skip addExtraParams, so they never carry h5_extra_data or dp_extension.
        HashMap<String, String> params = newParamMap();
        // Both lists must be non-null, or no click pairs are added at all.
        if (clickElements != null && clickType != null) {
            // Element i is paired with type i. Extra elements beyond clickType's size are dropped,
            // and a repeated element name keeps the last type seen.
            for (int i = 0; i < clickElements.size(); i++) {
                if (i < clickType.size()) {
                    params.put(clickElements.get(i), clickType.get(i));
                }
            }
        }
        // These are put after the loop, so they replace a clicked element that happens to be named
        // cfm_download or tick_box.
        params.put(KEY_CFM_DOWNLOAD, confirm);
        params.put(KEY_TICK_BOX, noPrompt);
        addBaseParams(params);

        AnalyticsLogger.logEventWithMode(context, 1006, TYPE_POPUP_CLICK, params);
    }

    /**
     * 记录h5传递的extra_data，空值不记录
     */
    public static void setH5ExtraData(String pkgName, String extraData) {
        // A null or empty extraData leaves any earlier value for this key in place. Only a
        // non-empty value can replace it, and nothing here removes entries.
        if (!TextUtils.isEmpty(extraData)) {
            pkgName = DownloadKeyUtils.getKey(pkgName);
            synchronized (StatisticsHelper.class) {
                h5ExtraDataMap.put(pkgName, extraData);
            }
        }
    }

    /**
     * 传递了dp_extension参数的下载任务，添加映射表
     */
    public static void setDpExtension(String pkgName, String extension) {
        // Same rule as setH5ExtraData: an empty extension is ignored rather than clearing the
        // stored one.
        if (!TextUtils.isEmpty(extension)) {
            pkgName = DownloadKeyUtils.getKey(pkgName);
            synchronized (StatisticsHelper.class) {
                dpExtensionMap.put(pkgName, extension);
            }
        }
    }

    /**
     * ToastAuto点击事件
     */
    public static void trackToastAutoClick2(@NonNull Context context, String taskId, int type) {
        if (debugEnabled) {
            DownloadLogUtils.d("StatisticsHelper", "trackToastAutoClick() called with: context = [" + context + "], appId = [" + taskId + "], type = [" + type + "]");
        }

        HashMap<String, String> params = newParamMap();
        params.put(KEY_APPID, taskId);
        // The int type is sent as its decimal string under the type key, alongside the appid.
        params.put(KEY_TYPE, type + "");
        addExtraParams(params, taskId, null);
        addBaseParams(params);

        AnalyticsLogger.logEventWithMode(context, 1006, TYPE_TOASTAUTO_CLICK, params);
    }
}
