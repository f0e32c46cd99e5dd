package com.renvozo.business.ads.core.material.downloader;

/**
 * A queued URL gets onStart and then onSuccess or onFailure. Cached URLs get only onSuccess with
 * fromMode 1.
 */
public interface DownloadListener2 {
    /**
     * 素材还未下载，进入下载队列时的回调。
     *
     * @param url 素材下载的url。
     */
    void onStart(String url);

    /**
     * 素材下载成功的回调。
     *
     * @param url      素材下载的url。
     * @param fromMode 素材下载的来源类型。0表示从网络下载，1表示从缓存中。
     */
    void onSuccess(String url, int fromMode);

    /**
     * 素材下载失败的回调。
     *
     * @param statusCode 素材下载失败的状态码。
     * @param message    失败的描述信息。
     */
    void onFailure(int statusCode, CharSequence message);
}
