/*
 * HTTP request for one material, carrying its preload flag, cache type, listener and a temporary
 * file path that is set after construction. Its ordering puts preload requests before non-preload
 * ones in ascending order. The listener can be cleared so that later notifications are silently
 * dropped.
 */
package com.renvozo.business.ads.core.material.downloader;

import androidx.annotation.NonNull;

import com.renvozo.grace.http.HttpRequest2;

final class MaterialRequest extends HttpRequest2 implements Comparable {
    private DownloadListener2 downloadListener;
    private final String lruType;
    private final boolean isPreload;
    private String tmpFilePath;

    MaterialRequest(boolean isPreload, String lruType, DownloadListener2 downloadListener) {
        super();
        this.isPreload = isPreload;
        this.lruType = lruType;
        this.downloadListener = downloadListener;
    }

    /**
     * After this, notifySuccess and notifyFailure do nothing and getDownloadListener returns null.
     */
    void clearListener() {
        this.downloadListener = null;
    }

    public void setTmpFilePath(String tmpFilePath) {
        this.tmpFilePath = tmpFilePath;
    }

    /**
     * A preload request compares as -1 against a non-preload one, so in ascending order preload
     * requests come first. Two requests with the same flag, or a comparison with a
     * non-MaterialRequest, give 0.
     */
    @Override
    public int compareTo(@NonNull Object other) {
        if (!(other instanceof MaterialRequest)) {
            return 0;
        }
        MaterialRequest otherRequest = (MaterialRequest) other;
        if (this.isPreload && otherRequest.isPreload) {
            return 0;
        } else if (!this.isPreload && !otherRequest.isPreload) {
            return 0;
        } else {
            if (this.isPreload) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    @Override
    public String toString() {
        return "MaterialRequest{" +
                "downloadListener=" + downloadListener +
                ", lruType=" + lruType +
                ", isPreload=" + isPreload +
                ", mMaterialTmpFilePath='" + tmpFilePath + '\'' +
                '}';
    }

    void notifySuccess() {
        if (downloadListener != null) {
            // fromMode设置为0时，表示非缓存命中
            downloadListener.onSuccess(getUrl(), 0);
        }
    }

    /**
     * With no listener, or a cleared one, the failure is dropped without any report.
     */
    void notifyFailure(int statusCode, CharSequence errorMessage) {
        if (downloadListener != null) {
            downloadListener.onFailure(statusCode, errorMessage);
        }
    }

    DownloadListener2 getDownloadListener() {
        return downloadListener;
    }

    public String getLruType() {
        return lruType;
    }

    public String getTmpFilePath() {
        return tmpFilePath;
    }

    boolean isPreload() {
        return isPreload;
    }
}
