/*
 * Takes the main image and logo URLs from a native content ad, downloads both through
 * MaterialDownloader, and turns the downloader's outcome into calls on the caller's
 * AdLoadCallback2. The cache type comes from the sync params, or "default" when params is null. On
 * success the callback receives the ad itself, whether every URL succeeded and the elapsed time;
 * on failure it receives the error code and time.
 */
package app.admob;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.material.downloader.MaterialDownloader;

import download.DownloadCallbackWrapper;
import app.ads.cache.CacheListener;
import app.ads.listener.AdLoadCallback2;
import nativead.NativeAdUrls;
import utils.CollectionUtils;
import logging.Logger2;

import java.util.Arrays;
import java.util.List;

/**
 * admob广告图片处理
 */
public final class AdmobImageUtils {

    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * admob缓存图片
     */
    public static void cacheNativeImage(final String adPositionId, final NativeContentAd nativeContentAd,
            SyncLoadParams params, AdLoadCallback2 downloadCallback) {
        if (DEBUG)
            Logger2.d("AdmobImageUtils", "cacheNativeAdmobImage() called with: adPositionId = [" + adPositionId + "], nativeContentAd = ["
                    + nativeContentAd + "], downloadCallback = [" + downloadCallback + "]");
        // Both URLs are passed together, so the varargs array below always has two entries, even
        // when either URL is null or empty.
        String imageUrl = NativeAdUrls.getImageUrl(nativeContentAd);
        String logoUrl = NativeAdUrls.getLogoUrl(nativeContentAd);
        downloadImages(downloadCallback, nativeContentAd, params, imageUrl, logoUrl);
    }

    /**
     * admob下载图片
     */
    private static void downloadImages(final AdLoadCallback2 downloadCallback, final NativeContentAd nativeContentAd,
            SyncLoadParams params, String... imageUrls) {
        if (DEBUG)
            Logger2.d("AdmobImageUtils", "downloadAdmobImage() called with: downloadCallback = [" + downloadCallback + "], nativeContentAd = ["
                    + nativeContentAd + "], imageUrls = [" + imageUrls + "]");
        // Returns without calling downloadCallback, so a caller passing no URLs gets neither
        // onLoaded nor onError.
        if (CollectionUtils.isEmpty(imageUrls)) {
            return;
        }

        // The list's size, two when called from cacheNativeImage, is also handed to the wrapper as
        // the number of downloads it covers.
        List<String> needDownLoadUrl = Arrays.asList(imageUrls);

        MaterialDownloader.download3(needDownLoadUrl, false,
                params != null ? params.getLruType() : "default",
                new DownloadCallbackWrapper(new CacheListener() {


                    @Override
                    public void onSuccess(boolean isAllSuccess, long spend) {
                        // A null downloadCallback is allowed; the download still runs and its
                        // result is simply dropped.
                        if (downloadCallback != null) {
                            downloadCallback.onLoaded(nativeContentAd, isAllSuccess, spend);
                        }
                    }

                    @Override
                    public void onError(int errorCode, long spend) {
                        // The message text is fixed, so only errorCode tells one failure from
                        // another.
                        if (downloadCallback != null) {
                            // 图片下载失败
                            downloadCallback.onError(errorCode, "url is empty", spend);
                        }
                    }
                }, needDownLoadUrl.size(),"admob"));
    }

}
