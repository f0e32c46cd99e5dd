/*
 * Caches the app and device values used for common request parameters, each behind a read method
 * that fetches it lazily. Most readers fetch only while their field is empty and then keep the
 * result, so a lookup that returned "" or null is simply tried again on the next call. Language is
 * the exception: it is fetched every time, so a change of locale shows up.
 */
package com.renvozo.mtcpweb.manager.params;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcpweb.MTCPWebHelper;
import com.renvozo.mtcpweb.util.ApkUtil;

import display.DensityUtils;

public class CommonParamsModel {
    private String mLanguage = "";
    private String mVersion = "";
    private String mChannelId = "";
    /**
     * Zero doubles as "not loaded yet", so a version code of 0 is looked up again on every read.
     */
    private int mBuild = 0;
    private String mPkgName = "";
    private String mDisplayName = "";
    private String mModel = "";
    private String mOs = "";

    /**
     * These start as null rather than ""; TextUtils.isEmpty treats both as not loaded.
     */
    private String mac;
    private String iccid;
    private String androidId;
    private String deviceId;
    private String imsi;
    private String imei;

    /**
     * Package-private, so instances are created only within this package, such as the manager's
     * single model.
     */
    CommonParamsModel() {

    }

    public String readAndroidId(@NonNull Context context) {
        if (TextUtils.isEmpty(androidId)) {
            androidId = ApkUtil.getAndroidId(context);
        }
        return androidId;
    }

    public int readBuild() {
        if (mBuild == 0) {
            mBuild = ApkUtil.getVersionCode(BaseApplication.getApplication());
        }
        return mBuild;
    }

    public String readChannelId() {
        if (TextUtils.isEmpty(mChannelId)) {
            mChannelId = MTCPWebHelper.getChannel();
        }
        return mChannelId;
    }

    public String readDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DensityUtils.getDeviceId();
        }
        return deviceId;
    }

    public String readDisplayName(Context context) {
        if (TextUtils.isEmpty(mDisplayName)) {
            mDisplayName = ApkUtil.getAppName(context);
        }
        return mDisplayName;
    }

    public String readIccid(@NonNull Context context) {
        if (TextUtils.isEmpty(iccid)) {
            iccid = ApkUtil.getIccId(context);
        }
        return iccid;
    }

    public String readImei() {
        if (TextUtils.isEmpty(imei)) {
            imei = DensityUtils.getImei();
        }
        return imei;
    }

    public String readImsi(Context context) {
        if (TextUtils.isEmpty(imsi)) {
            imsi = ApkUtil.getImsi(context);
        }
        return imsi;
    }

    /**
     * Not cached: the field is overwritten on every call so the value follows the current default
     * locale.
     */
    public String readLanguage() {
        mLanguage = ApkUtil.getLanguage();
        return mLanguage;
    }

    /**
     * getMacValue can return null when both of its lookups fail; that counts as empty here, so the
     * next call tries again.
     */
    public String readMac() {
        if (TextUtils.isEmpty(mac)) {
            mac = ApkUtil.getMacValue(BaseApplication.getApplication());
        }
        return mac;
    }

    public String readModel() {
        if (TextUtils.isEmpty(mModel)) {
            mModel = ApkUtil.getDeviceMode();
        }

        return mModel;
    }

    public String readOs() {
        if (TextUtils.isEmpty(mOs)) {
            mOs = ApkUtil.getDeviceVersionoRelease();
        }
        return mOs;
    }

    public String readPkgName() {
        if (TextUtils.isEmpty(mPkgName)) {
            mPkgName = ApkUtil.getPackageName(BaseApplication.getApplication());
        }
        return mPkgName;
    }

    public String readVersion() {
        if (TextUtils.isEmpty(mVersion)) {
            mVersion = ApkUtil.getVersionNmae(BaseApplication.getApplication());
        }
        return mVersion;
    }
}
