/*
 * Holds shared request values and fetches each lazily on first read, caching it in a field for
 * later reads. Every read method follows the same rule: if the cached value is empty (null or ""
 * for strings, 0 for the build number) it asks DeviceInfo, DeviceUtils2, AppConfig or the app
 * context again, so an empty result is retried on each call while a non-empty one is kept for the
 * instance's life.
 */
package com.renvozo.pay.network.request.params;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import pay2.IapPayer;
import settings.AppConfig;
import utils.DeviceInfo;
import utils.DeviceUtils2;

/**
 * 公用参数数据管理类
 */
public class CommonParamsModel {

    private String mLanguage = "";

    private String mVersion = "";

    private String mChannelId = "";

    private int mBuild = 0;

    private String mPkgName = "";

    private String mDisplayName = "";

    private String mModel = "";

    private String mOs = "";

    /**
     * These identifiers start as null, so a read method returns null if its lookup also returns
     * null.
     */
    private String androidId;

    private String mac;

    private String deviceId;

    private String imei;

    private String imsi;

    private String iccid;

    /**
     * Package-private; CommonParamsManager creates the one instance it uses.
     */
    CommonParamsModel(){

    }

    public String readAndroidId(@NonNull Context context) {
        if (TextUtils.isEmpty(androidId)) {
            androidId = DeviceInfo.getAndroidId(context);
        }
        return androidId;
    }

    /**
     * Reads from IapPayer.context instead of a caller's context, as readPkgName and readVersion
     * also do.
     */
    public int readBuild() {
        if (mBuild == 0) {
            mBuild = DeviceInfo.getBuild(IapPayer.context);
        }
        return mBuild;
    }

    public String readChannelId() {
        if (TextUtils.isEmpty(mChannelId)) {
            // The channel id comes from AppConfig's single stored value, not from the device.
            mChannelId = AppConfig.getInstance().getValue();
        }
        return mChannelId;
    }

    /**
     * Once a non-empty id is cached, later calls ignore the passed context.
     */
    public String readDeviceId(Context context) {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceUtils2.getUniqueId(context);
        }
        return deviceId;
    }

    public String readDisplayName(Context context) {
        if (TextUtils.isEmpty(mDisplayName)) {
            mDisplayName = DeviceInfo.getDisplayName(context);
        }
        return mDisplayName;
    }

    public String readIccid(@NonNull Context context) {
        if (TextUtils.isEmpty(iccid)) {
            iccid = DeviceUtils2.getSimSerialNumber2(context);
        }
        return iccid;
    }

    public String readImei(Context context) {
        if (TextUtils.isEmpty(imei)) {
            imei = DeviceUtils2.getImei(context);
        }
        return imei;
    }

    public String readImsi(Context context) {
        if (TextUtils.isEmpty(imsi)) {
            imsi = DeviceUtils2.getImsi(context);
        }
        return imsi;
    }

    public String readLanguage() {
        if (TextUtils.isEmpty(mLanguage)) {
            mLanguage = DeviceInfo.getLanguage();
        }
        return mLanguage;
    }

    public String readMac() {
        if (TextUtils.isEmpty(mac)) {
            mac = DeviceInfo.getMacAddress();
        }
        return mac;
    }

    public String readModel() {
        if (TextUtils.isEmpty(mModel)) {
            mModel = DeviceInfo.getModel();
        }
        return mModel;
    }

    public String readOs() {
        if (TextUtils.isEmpty(mOs)) {
            mOs = DeviceInfo.getOs();
        }
        return mOs;
    }

    public String readPkgName() {
        if (TextUtils.isEmpty(mPkgName)) {
            mPkgName = DeviceInfo.getPackageName(IapPayer.context);
        }
        return mPkgName;
    }

    public String readVersion() {
        if (TextUtils.isEmpty(mVersion)) {
            mVersion = DeviceInfo.getVersionName(IapPayer.context);
        }
        return mVersion;
    }
}
