/*
 * Serializable record of the offered app's download URL, package name, app name and version code,
 * each set once in the constructor.
 */
package com.renvozo.mtcpweb.entity;

import java.io.Serializable;

/**
 * The app that an ad's web page offers to download.
 */
public class WebViewDownloadModel implements Serializable {
    public final String downloadUrl;
    public final String packageName;
    public final String appName;
    public final int versionCode;

    /**
     * No argument is checked: null strings are kept as given.
     */
    public WebViewDownloadModel(String downloadUrl, String packageName, String appName, int versionCode) {
        this.downloadUrl = downloadUrl;
        this.packageName = packageName;
        this.appName = appName;
        this.versionCode = versionCode;
    }
}
