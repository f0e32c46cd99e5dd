/*
 * Process-wide singleton that turns lists of material URLs into MaterialRequest jobs on one shared
 * download queue. For each non-empty URL already cached under the given lruType, the listener gets
 * onSuccess with fromMode 1 right away; every other non-empty URL gets a request added to the
 * queue, and the queue is started after each batch. A null or empty list reaches the listener as
 * onFailure(-200), and a URL the request rejects as onFailure(-1001).
 */
package com.renvozo.business.ads.core.material.downloader;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.utils.ImageLoader;

import utils.CollectionUtils;
import logging.Logger2;

import java.util.ArrayList;
import java.util.List;

public class MaterialDownloader {

    private static final boolean DEBUG = Logger2.enabled;

    /**
     * Every caller shares this single queue because the class is a singleton.
     */
    private final MaterialDownloadQueue downloadQueue = new MaterialDownloadQueue(4);

    /**
     * onStart is sent before the empty check, so a listener can see onStart followed directly by
     * onFailure(-200).
     */
    private void addRequest(Context context, @Nullable final String url, final boolean isPreload, final String lruType,
                            @Nullable final DownloadListener2 downloadListener) {
        if (downloadListener != null) {
            downloadListener.onStart(url);
        }
        if (TextUtils.isEmpty(url)) {
            if (downloadListener != null) {
                downloadListener.onFailure(-200, "url is empty!");
            }
            return;
        }

        MaterialRequest request = new MaterialRequest(isPreload, lruType, downloadListener);
        try {
            // url() can throw a RuntimeException for a malformed URL; that request is reported as
            // -1001 and never queued.
            request.url(url);
        } catch (RuntimeException e) {
            Logger2.printStackTrace(e);
            if (downloadListener != null) {
                downloadListener.onFailure(-1001, "url is error!");
            }
            return;
        }
        downloadQueue.add(context, request);
    }

    /**
     * @param isPreload 是否预加载
     *
     * 注意事项：downloadListener.onFailure中，参数statusCode可能为-200，-1001；
     */
    public static void download3(@NonNull final List<String> materialUrls, boolean isPreload, final String lruType,
                                 @Nullable final DownloadListener2 downloadListener) {
        if (DEBUG) {
            Logger2.debug("MtbMaterialDownloader", "download() called with: list = [" + materialUrls + "], isPreload = [" + isPreload + "], lruId = ["
                    + lruType + "], downloadListener = [" + downloadListener + "]");
        }

        // Empty entries are dropped here; if none remain, downloadMaterials reports a single
        // onFailure(-200).
        List<String> downloadUrls = new ArrayList<>();
        for (String url : materialUrls) {
            if (!TextUtils.isEmpty(url)) {
                downloadUrls.add(url);
            }
        }
        if (DEBUG) {
            Logger2.debug("MtbMaterialDownloader", "download() called with: downloadUrls = [" + downloadUrls + "], isPreload = [" + isPreload + "], lruId = ["
                    + lruType + "], downloadListener = [" + downloadListener + "]");
        }
        // Uses the application context from GlobalAdConfig rather than a caller-supplied one.
        getInstance().downloadMaterials(GlobalAdConfig.getApplication(), downloadUrls, isPreload, lruType, downloadListener);
    }

    public static MaterialDownloader getInstance() {
        return InstanceHolder.instance;
    }

    public void downloadMaterials(Context context, @Nullable final List<String> urls, boolean isPreload, final String lruType,
                                  @Nullable final DownloadListener2 downloadListener) {

        if (CollectionUtils.isEmpty(urls)) {
            if (DEBUG) {
                Logger2.debug("MtbMaterialDownloader", "[downloadMaterial] : list is empty!");
            }
            if (downloadListener != null) {
                downloadListener.onFailure(-200, "urls is empty!");
            }
            return;
        }

        if (DEBUG) {
            Logger2.debug("MtbMaterialDownloader", "[downloadMaterial] : list = " + CollectionUtils.toLogString(urls));
        }
        // The same listener receives callbacks for each URL, so one call can produce several
        // onSuccess and onFailure calls.
        for (final String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            // A cache hit skips both onStart and the queue.
            if (ImageLoader.isCached(url, lruType)) {
                // 已缓存的素材直接回调成功
                if (downloadListener != null) {
                    downloadListener.onSuccess(url, 1);
                }
                continue;
            }

            addRequest(context, url, isPreload, lruType, downloadListener);
        }
        // start is called even when every URL was cached or rejected and nothing new was added.
        downloadQueue.start();
    }

    private MaterialDownloader() {

    }

    /**
     * Holder class: the instance is created when getInstance first loads this class, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        private static MaterialDownloader instance = new MaterialDownloader();
    }
}
