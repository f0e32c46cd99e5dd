package com.renvozo.business.ads.rewardvideoad.rewardvideo.mtdownload.bean;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;

/** The app that a reward video ad's link downloads: name, package, APK address and version, with the ad's load params. */
public class ParamBean {
    public final String appName;
    public final String packageName;
    public final String downloadUrl;
    public final int versionCode;
    public final SyncLoadParams loadParams;

    public ParamBean(String appName, String packageName, String downloadUrl, int versionCode, SyncLoadParams loadParams) {
        this.appName = appName;
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;
        this.versionCode = versionCode;
        this.loadParams = loadParams;
    }

    @Override
    public String toString() {
        return "ParamBean{appName=" + appName + ", packageName=" + packageName + ", downloadUrl=" + downloadUrl
                + ", versionCode=" + versionCode + "}";
    }
}
