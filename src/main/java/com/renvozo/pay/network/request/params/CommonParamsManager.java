/*
 * Adds a fixed set of shared device and app parameters to an outgoing request's map. A single
 * lazily created instance owns one CommonParamsModel, so most values are looked up once and then
 * served from that model's cache for later requests. addCommonParams hands the caller's map to
 * doAddParams, which reads every value first and then writes only the non-empty ones under fixed
 * keys.
 */
package com.renvozo.pay.network.request.params;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;

import utils.NetworkUtils;

/**
 * 公用参数管理类，负责添加公用参数
 */
public class CommonParamsManager {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built manager to
     * other threads.
     */
    private static volatile CommonParamsManager sManager;
    private final CommonParamsModel mCommonParamsModel;

    private CommonParamsManager() {
        mCommonParamsModel = new CommonParamsModel();
    }

    /**
     * Mutates the given map in place; a key already present, such as a same-named Submit field
     * from BaseRequest, is overwritten whenever the new value is non-empty.
     */
    private void doAddParams(@NonNull Context context,
                            @NonNull CommonParamsModel model,
                            @NonNull HashMap<String, String> hashMap) {
        String language = model.readLanguage();
        String version = model.readVersion();
        int build = model.readBuild();
        String channelId = model.readChannelId();
        String pkgName = model.readPkgName();
        String displayName = model.readDisplayName(context);
        String deviceModel = model.readModel();
        String deviceOs = model.readOs();
        String androidId = model.readAndroidId(context);
        String deviceMac = model.readMac();
        String deviceId = model.readDeviceId(context);
        String imei = model.readImei(context);
        String imsi = model.readImsi(context);
        String iccid = model.readIccid(context);

        if (!TextUtils.isEmpty(language)) {
            hashMap.put("language", language);
        }

        if (!TextUtils.isEmpty(version)) {
            hashMap.put("version", version);
        }

        if (!TextUtils.isEmpty(deviceModel)) {
            hashMap.put("model", deviceModel);
        }

        if (!TextUtils.isEmpty(deviceOs)) {
            hashMap.put("os", deviceOs);
        }

        // The tested literal is never empty, so osplatform is always set to android.
        if (!TextUtils.isEmpty("android")) {
            hashMap.put("osplatform", "android");
        }

        // Network type is read fresh on each call rather than cached in the model.
        String netWorkState = NetworkUtils.getNetworkType(context);
        if (!TextUtils.isEmpty(netWorkState)) {
            hashMap.put("network", netWorkState);
        }

        if (!TextUtils.isEmpty(channelId)) {
            hashMap.put("channel", channelId);
        }

        // A build of 0 or less is left out; a positive value such as 42 is sent as the string
        // "42".
        if (build > 0) {
            hashMap.put("build", build + "");
        }

        if (!TextUtils.isEmpty(pkgName)) {
            hashMap.put("bundleid", pkgName);
        }

        if (!TextUtils.isEmpty(deviceId)) {
            hashMap.put("device_id", deviceId);
        }

        if (!TextUtils.isEmpty(deviceMac)) {
            hashMap.put("mac", deviceMac);
        }

        if (!TextUtils.isEmpty(iccid)) {
            hashMap.put("iccid", iccid);
        }

        if (!TextUtils.isEmpty(imei)) {
            hashMap.put("imei", imei);
        }

        if (!TextUtils.isEmpty(imsi)) {
            hashMap.put("imsi", imsi);
        }

        if (!TextUtils.isEmpty(androidId)) {
            hashMap.put("android_id", androidId);
        }

        if (!TextUtils.isEmpty(displayName)) {
            hashMap.put("displayname", displayName);
        }

        // Added unconditionally and last, so it replaces any sdk_version already in the map.
        hashMap.put("sdk_version", "10001");
    }

    public static CommonParamsManager getInstance() {
        if(sManager == null){
            synchronized (CommonParamsManager.class){
                if(sManager == null){
                    sManager = new CommonParamsManager();
                }
            }
        }

        return sManager;
    }

    public void addCommonParams(@NonNull Context context,@NonNull HashMap<String, String> hashMap) {
        doAddParams(context, mCommonParamsModel, hashMap);
    }
}
