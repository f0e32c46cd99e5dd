package com.renvozo.webview.download;

/**
 * Told when the web view starts downloading a file (an APK) into filePath.
 */
public interface DownloadApkListener {
    void onDownloadStart(String url, String filePath);
}
