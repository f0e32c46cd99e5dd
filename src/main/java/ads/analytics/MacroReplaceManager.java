/*
 * Fills placeholder tokens of the form __NAME__ in ad links and tracking URLs with size, touch,
 * device and time values. The static initializer reads the device values once, hashes and
 * case-normalizes them, and every later call reuses them. replaceSystemInfo2 is the shared last
 * step: replaceLocationMacros, replaceSystemInfoAll and replaceTrackingUrls each make their own
 * substitutions first and then pass through it. A token whose value is empty is left in the text,
 * not blanked. Only the timestamp and the OAID are read fresh on each call.
 */
package ads.analytics;

import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.core.utils.AdParamsHelper;

import app.analytics2.DeviceInfo;
import app.analytics2.EntityUtils;
import constants.Constants2;
import utils.CollectionUtils;
import adutil.HashUtils;
import logging.Logger2;
import adutil.SystemInfoUtils;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 替换宏
 */
public final class MacroReplaceManager {

    private static final boolean DEBUG = Logger2.DEBUG;
    /**
     * The constant "0" put in for __OS__. Nothing else in the class assigns it.
     */
    private static String osName = "0";
    private static String imei;
    private static String mac;
    private static String ip;
    private static String androidId;
    private static String gaid;
    private static String userAgent;
    private static String term;
    /**
     * Overwritten by each signed __UNIQUEID__ replacement in replaceTrackingUrls, so it holds only
     * the most recent one.
     */
    private static String uniqueId;

    static {
        // Runs once at class load. Values captured here stay for the life of the process, so a
        // later change to the device ID or the session is not picked up.
        imei = HashUtils.hash(DeviceInfo.getDeviceId4(GlobalAdConfig.getApplication(), ""));
        // ip takes EntityUtils.getSessionId(), and that value is what __IP__ receives.
        ip = EntityUtils.getSessionId();
        androidId = HashUtils.hash(SystemInfoUtils.getAndroidId(GlobalAdConfig.getApplication()));
        // gaid copies Constants2.oaid at load time, while __OAID__ reads Constants2.oaid on every
        // call, so the two can differ if the field is set later.
        gaid = Constants2.oaid;
        userAgent = AdParamsHelper.getEncodedDeviceInfo();
        String model = SystemInfoUtils.getDeviceModel();
        if (!TextUtils.isEmpty(model)) {
            // Spaces are removed, so a model of "Pixel 7" becomes "Pixel7". An empty model leaves
            // term null, and __TERM__ then stays unreplaced.
            term = model.replace(" ", "");
        }

        String macAddress = DeviceInfo.getMacAddress4(GlobalAdConfig.getApplication(), "");
        // The address is normalized before hashing: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", so
        // colons and letter case do not change the hash. An empty address is passed to hash
        // unchanged.
        mac = HashUtils.hash(!TextUtils.isEmpty(macAddress) ? macAddress.toUpperCase().replace(":", "") : macAddress);

        // Hash outputs get a fixed case: IMEI and MAC in upper case, Android ID in lower case.
        if (!TextUtils.isEmpty(imei)) {
            imei = imei.toUpperCase();
        }
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase();
        }
        if (!TextUtils.isEmpty(androidId)) {
            androidId = androidId.toLowerCase();
        }

        if (DEBUG) {
            Logger2.log("MacroReplaceManager", "MACRO_VALUE_OS = " + osName
                    + " MACRO_VALUE_IMEI = " + imei
                    + " MACRO_VALUE_IP = " + ip
                    + " MACRO_VALUE_ANDROID_ID = " + androidId
                    + " MACRO_VALUE_TERM = " + term
                    + " MACRO_VALUE_GAID = " + gaid
                    + " MACRO_VALUE_UA = " + userAgent
                    + " MACRO_VALUE_MAC = " + mac);
        }
    }

    /**
     * 替换地理位置和系统信息
     *
     * @param linkUrl    待替换的广告链接
     * @param mtbBaseLocations 8个位置数据坐标信息
     */
    public static String replaceLocationMacros(String linkUrl, int[] mtbBaseLocations) {

        if (DEBUG) {
            Logger2.log("MacroReplaceManager", "replaceSystemAndLocation linkUrl = " + linkUrl + "\n"
                    + "mtbBaseLocation " + Arrays.toString(mtbBaseLocations) + " getScreenWidth " + DensityUtils.getScreenWidth() + " getScreenHeight " + DensityUtils.getScreenHeight()
            );
        }

        // A null or empty link comes back unchanged. replaceSystemInfo2 returns "" in the same
        // case.
        if (TextUtils.isEmpty(linkUrl)) {
            if (DEBUG)
                Logger2.log("MacroReplaceManager", "replaceSystemAndLocation TextUtils.isEmpty(url) url = " + linkUrl);

            return linkUrl;
        }

        // Expects exactly eight ints in this order: request width, request height, width, height,
        // down x, down y, up x, up y. Any entry of -1 is written as "-999". Any other array length
        // skips every replacement, system macros included.
        if (mtbBaseLocations == null || mtbBaseLocations.length != 8) {
            if (DEBUG) {
                Logger2.log("MacroReplaceManager", "mtbBaseLocation is null or length is error return linkUrl = " + linkUrl);
            }
            return linkUrl;
        }

        // 1. 宏替换：请求宽高、宽高、按下坐标、抬起坐标
        String replaceUrl = linkUrl.replace("__REQ_WIDTH__", mtbBaseLocations[0] == -1 ? "-999" : "" + mtbBaseLocations[0])
                .replace("__REQ_HEIGHT__", mtbBaseLocations[1] == -1 ? "-999" : "" + mtbBaseLocations[1])
                .replace("__WIDTH__", mtbBaseLocations[2] == -1 ? "-999" : "" + mtbBaseLocations[2])
                .replace("__HEIGHT__", mtbBaseLocations[3] == -1 ? "-999" : "" + mtbBaseLocations[3])
                .replace("__DOWN_X__", mtbBaseLocations[4] == -1 ? "-999" : "" + mtbBaseLocations[4])
                .replace("__DOWN_Y__", mtbBaseLocations[5] == -1 ? "-999" : "" + mtbBaseLocations[5])
                .replace("__UP_X__", mtbBaseLocations[6] == -1 ? "-999" : "" + mtbBaseLocations[6])
                .replace("__UP_Y__", mtbBaseLocations[7] == -1 ? "-999" : "" + mtbBaseLocations[7]);

        // 2. 宏替换：__OS__、__IMEI__、__MAC__、__IP__、__ANDROIDID__、__GAID__、__UA__、__TIMESTAMP__、__TERM__、__OAID__
        replaceUrl = replaceSystemInfo2(replaceUrl);

        if (DEBUG)
            Logger2.log("MacroReplaceManager", "replaceSystemAndLocation replaceUrl = " + replaceUrl);

        return replaceUrl;
    }

    /**
     * 系统宏变量替换
     * 主要是替换"__OS__", "__IMEI__", "__IP__", "__ANDROIDID__", "__OAID__"
     *
     * @return 替换后的值
     */
    public static String replaceSystemInfo2(String url) {
        if (DEBUG)
            Logger2.log("MacroReplaceManager", "replaceSystemInfo() called with url = [" + url + "]");

        // Null or empty input gives "" rather than null, so this method never returns null.
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        // 值为空时保留原宏
        String oaid = Constants2.oaid;
        // Each token is replaced wherever it appears. An empty value puts the token itself back,
        // so "m=__MAC__" stays "m=__MAC__" when mac is empty. __TIMESTAMP__ is always replaced,
        // with DeviceInfo.currentTime().
        String replacedUrl = url.replace("__OS__", TextUtils.isEmpty(osName) ? "__OS__" : osName)
                .replace("__IMEI__", TextUtils.isEmpty(imei) ? "__IMEI__" : imei)
                .replace("__MAC__", TextUtils.isEmpty(mac) ? "__MAC__" : mac)
                .replace("__IP__", TextUtils.isEmpty(ip) ? "__IP__" : ip)
                .replace("__ANDROIDID__", TextUtils.isEmpty(androidId) ? "__ANDROIDID__" : androidId)
                .replace("__GAID__", TextUtils.isEmpty(gaid) ? "__GAID__" : gaid)
                .replace("__UA__", TextUtils.isEmpty(userAgent) ? "__UA__" : userAgent)
                .replace("__TIMESTAMP__", String.valueOf(DeviceInfo.currentTime()))
                .replace("__TERM__", TextUtils.isEmpty(term) ? "__TERM__" : term)
                .replace("__OAID__", TextUtils.isEmpty(oaid) ? "__OAID__" : oaid);

        if (DEBUG)
            Logger2.log("MacroReplaceManager", "replaced url " + replacedUrl);

        return replacedUrl;
    }

    /**
     * 替换url 中的系统相关信息
     */
    public static List<String> replaceSystemInfoAll(List<String> urls) {
        if (DEBUG) {
            Logger2.log("MacroReplaceManager", "replaceSystemInfo() called with urls = [" + urls + "]");
        }

        // A null or empty list is returned as the same reference, not as a new list.
        if (CollectionUtils.isEmpty(urls)) {
            if (DEBUG) {
                Logger2.log("MacroReplaceManager", "replaceTrackingAttr CollectionUtils.isEmpty(urls)");
            }
            return urls;
        }

        // Results go into a new list, and the caller's list is not modified.
        List<String> replaceUrls = new ArrayList<>();
        String replacedUrl;
        long startTime = System.currentTimeMillis();

        for (String url : urls) {
            if (DEBUG) {
                Logger2.log("MacroReplaceManager", "origin url " + url);
            }

            // Null entries are dropped, so the output can be shorter than the input and positions
            // may not match.
            if (url == null) {
                if (DEBUG)
                    Logger2.log("MacroReplaceManager", "url = null");
                continue;
            }

            replacedUrl = replaceSystemInfo2(url);
            replaceUrls.add(replacedUrl);
        }

        long endTime = System.currentTimeMillis();
        if (DEBUG) {
            Logger2.log("MacroReplaceManager", "replaceSystemInfo replaceUrls.size() " + replaceUrls.size() + " endTime - startTime = " + endTime + " - " + startTime + " = " + (endTime - startTime));
        }

        return replaceUrls;
    }

    /**
     * 替换广告监测Url中的宏
     *
     * @return 返回替换后的监测链接
     */
    public static List<String> replaceTrackingUrls(List<String> urls, SyncLoadParams syncLoadParams, int adAction) {
        if (DEBUG) {
            Logger2.log("MacroReplaceManager", "replaceSystemInfo() called with: urls = [" + urls + "], syncLoadParams = [" + syncLoadParams + "], type = [" + adAction + "]");
        }

        // As in replaceSystemInfoAll, a null or empty list is returned as the same reference.
        if (CollectionUtils.isEmpty(urls)) {
            if (DEBUG) {
                Logger2.log("MacroReplaceManager", "replaceTrackingAttr CollectionUtils.isEmpty(urls)");
            }
            return urls;
        }

        List<String> replaceUrls = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        // Empty defaults let the unique id still be built when syncLoadParams or its report bean
        // is null, for example "||<seconds>|2|".
        String requestId = "";
        String posId = "";
        String adJoinId = "";
        if (syncLoadParams != null) {
            requestId = syncLoadParams.getUUId();
            posId = syncLoadParams.getAdPositionId();
            ReportInfoBean report = syncLoadParams.getReportInfoBean();
            if (report != null) {
                // adJoinId takes the report bean's ad_owner_id field.
                adJoinId = report.ad_owner_id;
            }
        }

        // A throwable ends the loop: URLs already processed are returned and the rest are lost.
        try {
            for (String url : urls) {
                if (DEBUG) {
                    Logger2.log("MacroReplaceManager", "origin url " + url);
                }

                if (url == null) {
                    if (DEBUG)
                        Logger2.log("MacroReplaceManager", "url = null");
                    continue;
                }

                // Only URLs that contain the token are parsed, so other URLs skip the Uri work.
                if (url.contains("__UNIQUEID__")) {
                    Uri uri = Uri.parse(url);
                    String callback = uri.getQueryParameter("callback");
                    // A callback parameter nested inside callback_url overrides the outer
                    // callback. With callback=a&callback_url=x%3Fcallback%3Db, "b" is used.
                    String callbackAppUrl = uri.getQueryParameter("callback_url");
                    if (!TextUtils.isEmpty(callbackAppUrl)) {
                        Uri appUri = Uri.parse(callbackAppUrl);
                        String sdkCallbackApp = appUri.getQueryParameter("callback");
                        if (!TextUtils.isEmpty(sdkCallbackApp)) {
                            callback = sdkCallbackApp;
                        }
                    }
                    // If no callback is found, __UNIQUEID__ stays in the URL as it is.
                    if (!TextUtils.isEmpty(callback)) {
                        // Fields are joined as requestId|posId|seconds|adAction|adJoinId, for
                        // example "r1|p9|<seconds>|1|o5", and passed to HashUtils.sign together
                        // with the callback.
                        String uniqueId = requestId + "|" + posId + "|" + (System.currentTimeMillis() / 1000) + "|" + adAction + "|" + adJoinId;
                        uniqueId = HashUtils.sign(uniqueId, callback);
                        MacroReplaceManager.uniqueId = uniqueId;
                        // An empty signing result puts the token back instead of erasing it.
                        if (TextUtils.isEmpty(uniqueId)) {
                            uniqueId = "__UNIQUEID__";
                        }
                        url = url.replace("__UNIQUEID__", uniqueId);
                        if (DEBUG) {
                            Logger2.log("MacroReplaceManager", "url = " + url);
                        }
                    }
                }

                // System macros are applied after __UNIQUEID__, to every non-null URL.
                replaceUrls.add(replaceSystemInfo2(url));
            }
        } catch (Throwable e) {
            if (DEBUG) {
                Logger2.log("MacroReplaceManager", "replaceSystemInfo() called with: Throwable = " + e.toString());
            }
        }

        long endTime = System.currentTimeMillis();
        if (DEBUG) {
            Logger2.log("MacroReplaceManager", "replaceSystemInfo replaceUrls.size() " + replaceUrls.size() + " endTime - startTime = " + endTime + " - " + startTime + " = " + (endTime - startTime));
        }

        return replaceUrls;
    }
}
