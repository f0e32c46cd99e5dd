/*
 * Builds the shared fields sent with network requests and signs each request. Device and app
 * values are read once into static fields by the static initializer, while account, network,
 * operator, gid, A/B, timestamp and privacy values are read again on each call to
 * getCommonParamsMap. prepareRequest, addAllParams and onRequestStart first add those fields (as
 * text fields, or as URL parameters in onRequestStart) and the auth headers, then compute the
 * signature over what the request already holds. The signature step must come last, since it only
 * covers values added before it runs. getOperatorName keeps its result in shared static state for
 * 60 seconds.
 */
package app.net.params;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.renvozo.common.AppLocalConfig;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.analytics.AnalyticsAgent;
import com.renvozo.library.analytics.sdk.permission.AndPermissionClient;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.LocaleUtils;
import com.renvozo.secret.SigEntity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import abtest.ABTestingManager;
import app.abtest.AbTestManager;
import app.async.SigConfig;
import app.config2.PrivacyHelper;
import display.DensityUtils;
import utils.NetworkUtils;

public class CommonParams {
    private static String version;
    private static String adSdkVersion;
    private static String imei;
    private static String mac;
    private static String os;
    private static String model;
    private static String channelId;
    private static String language;
    public static String countryCode;
    private static String androidId;
    private static String brand;
    private static String resolution;
    private static String gid;

    /**
     * Starts as "", so getOperatorName returns "" if its first lookup throws.
     */
    private static String operatorName = "";
    // 上次更新运营商名字的时间（毫秒）
    private static long operatorUpdateTime;
    // 更新运营商名字的缓存毫秒数
    private static long operatorCacheMs = 60000;
    private static String userAgent;
    private static String timeZone;
    /**
     * Set to 2 when isDeviceRooted returns true and 1 otherwise; it is sent as client_is_root.
     */
    private static int rootStatus;
    private static boolean isGdpr;
    /**
     * Public and sent as home_style only when above 0.
     */
    public static int homeStyle;

    /**
     * Collects the values, never the keys, of the URL parameters, the Access-Token header, the
     * form fields and the text fields, in that order. It signs them together with the trimmed API
     * path. Within each map the order is that of ConcurrentHashMap iteration. The three signature
     * fields go where the body is: into text fields if any exist, else into form fields if any
     * exist, else into URL parameters.
     */
    private static void addSignature(@NonNull HttpRequest2 request) {
        String path = getApiPath(request.getUrl());
        List<String> params = new ArrayList<>();
        ConcurrentHashMap<String, String> urlParams = request.paramUrl();
        if (urlParams != null && !urlParams.isEmpty()) {
            for (Map.Entry<String, String> next : urlParams.entrySet()) {
                params.add(next.getValue());
            }
        }
        ConcurrentHashMap<String, String> headerParams = request.paramHeader();
        if (headerParams != null) {
            // Only this header's value is signed; other headers such as ab_info are left out.
            if (headerParams.get("Access-Token") != null) {
                params.add(headerParams.get("Access-Token"));
            }
        }

        boolean needBody = false;

        ConcurrentHashMap<String, String> forms = request.paramForm();
        if (forms != null && !forms.isEmpty()) {
            for (Map.Entry<String, String> next : forms.entrySet()) {
                params.add(next.getValue());
            }
            needBody = true;
        }

        ConcurrentHashMap<String, String> texts = request.paramText();
        // With no text fields, a request that has form fields gets its signature in the form.
        if (texts == null || texts.isEmpty()) {
            //如果没有默认才完全使用表单的模式
        } else {
            for (Map.Entry<String, String> next : texts.entrySet()) {
                params.add(next.getValue());
            }
            needBody = true;
        }
        // Values added to the request after this call are not covered by sig, which is why every
        // caller runs this step last.
        SigEntity sigEntity = SigEntity.generatorSig(path, params.toArray(new String[params.size()]), SigConfig.sigKey, BaseApplication.getApplication());
        // A GET with only URL parameters gets sig in the URL. A POST with form fields only gets it
        // in the form. Any text field sends it to the text fields.
        if (needBody) {
            if (texts == null || texts.isEmpty()) {
                request.addForm("sig", sigEntity.sig);
                request.addForm("sigVersion", sigEntity.sigVersion);
                request.addForm("sigTime", sigEntity.sigTime);
            } else {
                request.addText("sig", sigEntity.sig);
                request.addText("sigVersion", sigEntity.sigVersion);
                request.addText("sigTime", sigEntity.sigTime);
            }
        } else {
            request.addUrlParam("sig", sigEntity.sig);
            request.addUrlParam("sigVersion", sigEntity.sigVersion);
            request.addUrlParam("sigTime", sigEntity.sigTime);
        }
    }

    static {
        // Runs once, on the first use of the class, so the static fields are filled before any map
        // is built. initStatics is public and can be called again to re-read them.
        initStatics();
    }

    public static void initStatics() {
        // IMEI and MAC are read only on API level 28 and below. On newer levels they stay null,
        // and getCommonParamsMap leaves them out.
        if (Build.VERSION.SDK_INT <= 28) {
            imei = DensityUtils.getImei();
            mac = DensityUtils.getMacAddress();
        }
        model = DensityUtils.getModel();
        os = DensityUtils.getOsVersion();
        channelId = AppConfig.getInstance().getChannelName();
        version = AppConfig.getInstance().getVersionName();

        language = LocaleUtils.getLocaleName();
        androidId = Settings.Secure.getString(BaseApplication.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        brand = DensityUtils.getBrand();
        // Width then height joined by "*", for example "1080*2340".
        resolution = DensityUtils.getScreenWidth() + "*" + DensityUtils.getScreenHeight();
        adSdkVersion = "4.17.3";
        rootStatus = isDeviceRooted(BaseApplication.getApplication()) ? 2 : 1;
        timeZone = getGmtOffset();
        userAgent = getWebUserAgent(BaseApplication.getApplication());
        isGdpr = GdprUtils.isInGdprRegion();
        HomeStyleHelper instance = HomeStyleHelper.INSTANCE;
        // countryCode is public, so code outside this class may replace it after this point.
        countryCode = instance.getRegionOrIpCode();
        homeStyle = instance.getSavedHomeStyle();
    }

    /**
     * Keeps the first non-empty gid from AnalyticsAgent; while it is empty, each call asks again.
     * It returns "" instead of null.
     */
    public static String getGid() {
        if (TextUtils.isEmpty(gid)) {
            gid = AnalyticsAgent.getGid();
        }
        return gid == null ? "" : gid;
    }

    public static ConcurrentHashMap<String, String> getCommonParams() {
        return getCommonParamsMap(false);
    }

    /**
     * Builds a fresh map on each call. ConcurrentHashMap rejects null values, so nullable fields
     * are checked before put. The unchecked ones (version, language, os, model, channelId,
     * androidId, operator, brand, resolution, timeZone, network type) must be non-null, or put
     * throws NullPointerException.
     */
    public static ConcurrentHashMap<String, String> getCommonParamsMap(boolean addAbInfo) {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
        String uid = AccountLoginHelper.getAccountName();
        if (!TextUtils.isEmpty(uid)) {
            params.put("client_id", uid);
        }
        params.put("version", version);
        if (!TextUtils.isEmpty(imei)) {
            params.put("imei", imei);
        }
        if (!TextUtils.isEmpty(mac)) {
            params.put("mac", mac);
        }
        params.put("client_language", language);
        params.put("client_os", os);
        params.put("client_model", model);
        params.put("client_network", NetworkUtils.getNetworkType(BaseApplication.getApplication()));
        params.put("client_channel_id", channelId);
        params.put("android_id", androidId);
        params.put("client_operator", getOperatorName());
        params.put("community_version", "2.0.0");
        params.put("is_test", AppLocalConfig.switch_tool_data_test.getConfigSwitch() ? "1" : "0");
        String gid = getGid();
        if (!TextUtils.isEmpty(gid)) {
            params.put("gid", gid);
        }
        if (!TextUtils.isEmpty(AbTestManager.abTestGroup)) {
            params.put("ab_codes", AbTestManager.abTestGroup);
        }
        // ab_info is added only when the caller asks for it and the no-recommendation switch is
        // off; getCommonParams passes false.
        if (addAbInfo) {
            String abInfo = ABTestingManager.getCodesStringAt(BaseApplication.getApplication(), false);
            if (!TextUtils.isEmpty(abInfo) && !AppLocalConfig.switch_no_use_of_recommendation_algorithm.getConfigSwitch()) {
                params.put("ab_info", abInfo);
            }
        }

        params.put("client_brand", brand);
        params.put("resolution", resolution);
        params.put("ad_sdk_version", adSdkVersion);
        params.put("client_is_root", String.valueOf(rootStatus));
        params.put("client_timezone", timeZone);
        if (!TextUtils.isEmpty(userAgent)) {
            params.put("user_agent", userAgent);
        }
        // Read on each call, so two maps built a moment apart carry different timestamps.
        params.put("client_timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("is_gdpr", isGdpr ? "1" : "0");
        if (!TextUtils.isEmpty(countryCode)) {
            params.put("country_code", countryCode);
        }
        if (homeStyle > 0) {
            params.put("home_style", String.valueOf(homeStyle));
        }

        // Both flags are inverted: is_privacy is "0" once the agreement is given, and
        // personality_not_recommend is "1" when feed recommendation is off.
        params.put("is_privacy", PrivacyHelper.getPrivacyAgreed() ? "0" : "1");

        params.put("personality_not_recommend", AppConfig.isFeedRecommendEnabled() ? "0" : "1");

        return params;
    }

    /**
     * 获取当前连接网络的IP
     *
     * @return String
     */
    public static String getWifiIpAddress(Context context, String defaultIp) {
        // Returns defaultIp when the context is null, the permission is missing, there is no WiFi
        // manager or connection info, the address is 0, or any step throws.
        if (context == null) {
            return defaultIp;
        }
        try {
            if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return defaultIp;
                }
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo == null) {
                    return defaultIp;
                }
                int ipAddress = wifiInfo.getIpAddress();
                if (ipAddress == 0) {
                    return defaultIp;
                }
                String ipStr = (ipAddress & 0xFF) + "." +
                        ((ipAddress >> 8) & 0xFF) + "." +
                        ((ipAddress >> 16) & 0xFF) + "." +
                        (ipAddress >> 24 & 0xFF);
                return ipStr;
            }
        } catch (Exception ignored) {
        }
        return defaultIp;
    }

    /**
     * 获取运营商名称
     */
    public static String getOperatorName() {
        // The name is cached for operatorCacheMs (60 s) of elapsed realtime. A zero
        // operatorUpdateTime means no lookup has been made yet.
        if (operatorUpdateTime != 0 && SystemClock.elapsedRealtime() - operatorUpdateTime < operatorCacheMs) {
            return operatorName;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getBaseApplication().getSystemService(
                    Context.TELEPHONY_SERVICE);
            // If this throws, the earlier name is kept. The time below is still stamped, so the
            // next lookup waits the full cache period.
            operatorName = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        operatorUpdateTime = SystemClock.elapsedRealtime();
        return operatorName;
    }

    /**
     * Uses a HashMap, so client_id and imei are put even when null. It carries only device fields,
     * with no timestamp, gid, A/B or privacy entries.
     */
    public static HashMap<String, Object> getDeviceParams() {
        HashMap<String, Object> map = new HashMap<>();
        String uid = AccountLoginHelper.getAccountName();
        map.put("client_id", uid);
        map.put("version", version);
        map.put("imei", imei);
        if (!TextUtils.isEmpty(mac)) {
            map.put("mac", mac);
        }
        map.put("client_language", language);
        map.put("client_os", os);
        map.put("client_model", model);
        map.put("client_channel_id", channelId);
        map.put("client_network", NetworkUtils.getNetworkType(BaseApplication.getApplication()));
        map.put("android_id", androidId);
        map.put("client_operator", getOperatorName());
        return map;
    }

    /**
     * 获取时区 返回"GMT+8"
     */
    public static String getGmtOffset() {
        // Uses the raw offset, so daylight saving is ignored, and the hour conversion truncates
        // toward zero. A +5:30 zone (19800000 ms) gives "GMT+5", and -3:30 gives "GMT-3".
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            int tzOffset = tz.getRawOffset();
            int hours = (int) TimeUnit.HOURS.convert(tzOffset, TimeUnit.MILLISECONDS);
            return "GMT" + (hours < 0 ? '-' : '+') + Math.abs(hours);
        }
        return null;
    }

    public static String getWebUserAgent(Context context) {
        if (context == null) {
            return null;
        }
        String s = "";
        try {
            // Reads the user agent through a non-public constructor, with no WebView instance. If
            // that fails, the platform default user agent is used; if that fails too, returns "".
            Constructor<WebSettings> declaredConstructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            declaredConstructor.setAccessible(true);
            WebSettings webSettings = null;
            try {
                webSettings = declaredConstructor.newInstance(context, null);
                return webSettings.getUserAgentString();
            } finally {
                // Accessibility is turned back off whether construction succeeded or failed.
                if (webSettings == null) {
                    declaredConstructor.setAccessible(false);
                } else {
                    declaredConstructor.setAccessible(false);
                }
            }
        } catch (Exception e) {
            try {
                s = WebSettings.getDefaultUserAgent(context);
            } catch (Exception ignored) {
            }
        }
        return s;
    }

    /**
     * 是否已有权限
     */
    public static boolean hasPermission(final Context context, final String permission) {
        // A null context counts as not granted.
        if (context == null) return false;
        int result;
        try {
            result = context.getPackageManager().checkPermission(permission, context.getPackageName());
        } catch (Exception e) {
            // If the package manager lookup throws, the permission is treated as granted.
            result = PackageManager.PERMISSION_GRANTED;
        }
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isDeviceRooted(Context context) {
        // The file check runs only when external storage write permission is enabled; without it
        // the device is reported as not rooted.
        if (AndPermissionClient.isPermissionEnable(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //路径判断su是否存在，若不存在则判定为非root设备
            File su1 = new File("/system/bin/su");
            File su2 = new File("/system/xbin/su");
            return su1.exists() || su2.exists();
        }
        return false;
    }

    /**
     * Drops the first path segment. For "/v1/user/info" the slash search starts at index 2, finds
     * index 3 and gives "user/info". Other paths that start with "/" lose only that slash, so
     * "/api/user" gives "api/user". With no later slash, indexOf gives -1 and the whole path,
     * leading slash included, comes back.
     */
    private static String getApiPath(String url) {
        String httpUrl = "";
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path.startsWith("/v")) {
            int fist = path.indexOf("/", 2);
            httpUrl = path.substring(fist + 1);
        } else if (path.startsWith("/")) {
            int fist = path.indexOf("/");
            httpUrl = path.substring(fist + 1);
        } else {
            httpUrl = path;
        }
        return httpUrl;
    }


    /**
     * Adds text fields and headers, then signs. Errors in signing go through addSignatureSafely.
     */
    public static void prepareRequest(HttpRequest2 request) {
        onRequestPrepare(request);
        addSignatureSafely(request);
    }

    public static void onRequestPrepare(HttpRequest2 request) {
        addCommonTextParams(request);
        addAuthHeaders(request);
    }

    /**
     * Same order as prepareRequest, but any signing error reaches the caller.
     */
    public static void addAllParams(HttpRequest2 request) {
        addCommonTextParams(request);
        addAuthHeaders(request);
        addSignature(request);
    }

    /**
     * The ab_info header uses the same condition as the ab_info field in getCommonParamsMap.
     */
    private static void addAuthHeaders(@NonNull HttpRequest2 request) {
        String session = AccountLoginHelper.getSessionKey();
        if (!TextUtils.isEmpty(session)) {
            request.addHeader("Access-Token", session);
        }

        String abInfo = ABTestingManager.getCodesStringAt(BaseApplication.getApplication(), false);
        if (!TextUtils.isEmpty(abInfo) && !AppLocalConfig.switch_no_use_of_recommendation_algorithm.getConfigSwitch()) {
            request.addHeader("ab_info", abInfo);
        }
    }

    private static void addCommonTextParams(@NonNull HttpRequest2 request) {
        // Built with A/B info, so ab_info can appear both as a text field and as a header.
        ConcurrentHashMap<String, String> commonParams = getCommonParamsMap(true);
        Set<String> keys = commonParams.keySet();
        for (String key : keys) {
            request.addText(key, commonParams.get(key));
        }
    }

    /**
     * 计算并购参数[sig]
     */
    public static void addSignatureSafely(HttpRequest2 request) {
        // Any Throwable from signing is swallowed, leaving the request without the signature
        // fields. It is rethrown only when AppConfig.isNotRestricted() is true.
        try {
            addSignature(request);
        } catch (Throwable e) {
            if (AppConfig.isNotRestricted()) {
                throw e;
            }
        }
    }

    public static void onRequestStart(HttpRequest2 request) {
        // A GET carries the common fields in its URL; with no body the signature goes there too.
        ConcurrentHashMap<String, String> commonParams = getCommonParamsMap(true);
        for (String key : commonParams.keySet()) {
            request.addUrlParam(key, commonParams.get(key));
        }
        addAuthHeaders(request);
        // Runs after the URL parameters and headers are in place, so all of them are covered by
        // sig.
        addSignature(request);
    }

    public static void onRequestFinish(HttpRequest2 request) {
    }
}
