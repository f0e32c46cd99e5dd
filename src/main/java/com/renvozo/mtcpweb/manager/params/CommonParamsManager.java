/*
 * Gathers the app, device and SDK fields that accompany requests and writes them into a string
 * map. One process-wide instance owns one CommonParamsModel, which keeps most values after the
 * first non-empty read, so repeated fills reuse them instead of querying the system again.
 * addCommonParams fills a map the caller supplies, and getCommonParamsJson runs the same fill on a
 * map of its own before serializing with Gson. Values that come back empty are left out, so
 * callers cannot rely on every key being present.
 */
package com.renvozo.mtcpweb.manager.params;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.renvozo.mtcpweb.MTCPWebHelper;

import java.util.HashMap;

import vi.AppConfigWriter;

import utils.NetworkUtils;

/**
 * 统计参数
 */
public class CommonParamsManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built instance.
     */
    private static volatile CommonParamsManager sManager;

    private final CommonParamsModel mCommonParamsModel;

    private CommonParamsManager() {
        mCommonParamsModel = new CommonParamsModel();
    }

    /**
     * 添加基本参数
     *
     * @param context Android content
     * @param model   通用参数
     * @param params  参数集合
     */
    private void doAddParams(@NonNull Context context, @NonNull CommonParamsModel model, @NonNull HashMap<String, String> params) {
        // Each read goes through the model, which caches the value once it is non-empty; the reads
        // that take a context need it for system services and permission checks. A key is written
        // only when its value is non-empty, and a key of the same name already in params is
        // overwritten.
        String clientId = MTCPWebHelper.getAppClientId();
        String language = model.readLanguage();
        String version = model.readVersion();
        int build = model.readBuild();
        String channel = model.readChannelId();
        String pkgId = model.readPkgName();
        String deviceMode = model.readModel();
        String osVersion = model.readOs();
        String mac_address = model.readMac();
        String android_id = model.readAndroidId(context);
        String device_id = model.readDeviceId();
        String imei = model.readImei();
        String iccid = model.readIccid(context);
        String imsi = model.readImsi(context);

        if (!TextUtils.isEmpty(clientId)) {
            params.put("client_id", clientId);
        }

        if (!TextUtils.isEmpty(language)) {
            params.put("language", language);
        }

        if (!TextUtils.isEmpty(version)) {
            params.put("version_name", version);
        }

        if (!TextUtils.isEmpty(deviceMode)) {
            params.put("model", deviceMode);
        }

        if (!TextUtils.isEmpty(osVersion)) {
            params.put("os", osVersion);
        }

        if (!TextUtils.isEmpty("android")) {
            params.put("osplatform", "android");
        }
        String netWorkType = NetworkUtils.getNetworkType(context);
        if (!TextUtils.isEmpty(netWorkType)) {
            params.put("network", netWorkType);
        }

        if (!TextUtils.isEmpty(channel)) {
            params.put("channel", channel);
        }

        // A version code of 0 means the lookup failed, so neither key is written. Otherwise the
        // same number goes under both keys, e.g. 120 gives "120" for build and for version, while
        // the readable name sits under version_name.
        if (build > 0) {
            params.put("build", build + "");
            params.put("version", build + "");
        }

        if (!TextUtils.isEmpty(pkgId)) {
            params.put("bundleid", pkgId);
        }

        if (!TextUtils.isEmpty(mac_address)) {
            params.put("mac", mac_address);
        }

        if (!TextUtils.isEmpty(device_id)) {
            params.put("device_id", device_id);
        }

        if (!TextUtils.isEmpty(android_id)) {
            params.put("android_id", android_id);
        }

        if (!TextUtils.isEmpty(imei)) {
            params.put("imei", imei);
        }

        if (!TextUtils.isEmpty(iccid)) {
            params.put("iccid", iccid);
        }

        if (!TextUtils.isEmpty(imsi)) {
            params.put("imsi", imsi);
        }

        // Zero means no user locale was set, so the app's default locale is used instead; unlike
        // most keys, locale is always written.
        int locale = MTCPWebHelper.getUserLocale();
        if (locale == 0) {
            locale = AppConfigWriter.getDefaultLocale();
        }
        params.put("locale", locale + "");

        // 目前此 sdk 版本为 10203，sdk_clientID 目前为空
        params.put("sdk_version", "10203");
        params.put("sdk_client_id", "");
        params.put("sdk_name", "MTCPUISDK");

        if (!TextUtils.isEmpty(MTCPWebHelper.getGid())) {
            params.put("gid", MTCPWebHelper.getGid());
        }
    }

    /**
     * The unsynchronized check keeps the common path lock-free, and the second check inside the
     * lock stops two threads that both saw null from creating two instances.
     */
    public static CommonParamsManager getInstance() {
        if (sManager == null) {
            synchronized (CommonParamsManager.class) {
                if (sManager == null) {
                    sManager = new CommonParamsManager();
                }
            }
        }
        return sManager;
    }

    /**
     * Static shortcut; the model re-reads the language from the system locale on every call rather
     * than caching it.
     */
    public static String getLanguage() {
        return getInstance().mCommonParamsModel.readLanguage();
    }

    /**
     * 添加基本参数
     *
     * @param context Android content
     * @param params  参数集合
     */
    public void addCommonParams(@NonNull Context context, @NonNull HashMap<String, String> params) {
        doAddParams(context, mCommonParamsModel, params);
    }

    public String getCommonParamsJson(@NonNull Context context) {
        final HashMap<String, String> params = new HashMap<>();
        doAddParams(context, mCommonParamsModel, params);
        final Gson gson = new Gson();
        return gson.toJson(mCommonParamsModel);
    }
}
