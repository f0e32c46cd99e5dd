/*
 * Works out which ad material URLs (webview resources, element resources, video first-frame
 * images, backgrounds) are missing from the disk cache named by an lruId, hands the missing ones
 * to MaterialDownloader and reports the outcome through callbacks. The getDownloadUrls helpers
 * feed the download methods, and isResourceCached2, backed by ImageLoader.isCached, is the cache
 * test that every readiness check and URL lookup here uses. downloadAdMaterial retries failed
 * downloads by calling itself again, with a counter kept on the AdDataBean. getAllResourceString2
 * flattens a bean's resources into a ", ,"-separated string, and isAdDataResourcesCached splits a
 * string in that format and checks each entry. setLruCacheSize adjusts the maximum disk cache size
 * for one lruId.
 */
package app.ads.cache;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.AdDataHelper;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;
import app.ads.cache.CacheListener;
import com.renvozo.business.ads.core.material.downloader.MaterialDownloader;
import com.renvozo.business.ads.core.utils.ImageLoader;
import com.renvozo.business.ads.core.utils.VideoUtils;

import app.ad.data.AdData;
import utils.CollectionUtils;
import logging.Logger2;
import common.NetUtils;
import disk.cache.DiskLruCache;
import disk.cache.DiskLruManager;
import download.DownloadCallbackWrapper;
import leak.LeakData;
import leak.LeakManager;
import app.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 物料资源工具类
 *
 */
public final class MaterialCacheUtils {

    private static String TAG = "MaterialCacheUtils";
    /**
     * Copied from Logger2.DEBUG once, when the class loads. Every debug log, timing and
     * LeakManager record below checks this copy.
     */
    private static boolean DEBUG = Logger2.DEBUG;

    /**
     * 下载素材
     *
     * @param dataBean      物料信息
     * @param cacheListener 下载结果回调
     */
    public static void downloadMaterial2(final String adPositionId, AdDataBean dataBean, final AdDataHelper.AdDataResultCallback cacheListener, String lruId) {
        // Only logs and delegates, so every result of downloadMaterial2 reaches the caller from
        // downloadMaterialInternal through the AdDataResultCallback.
        if (DEBUG) {
            Logger2.i(TAG, "[downloadMaterial][downloadAdData] adPositionId = " + adPositionId);
        }
        downloadMaterialInternal(adPositionId, lruId, dataBean, cacheListener);
    }

    /**
     * Either reports success at once because nothing is missing, or downloads the missing URLs and
     * forwards the result. A null bean fails with code -100, and the callback still receives that
     * null bean. A null callback is accepted at every exit, and the outcome is then only logged in
     * debug builds.
     */
    private static void downloadMaterialInternal(String adPositionId, String lruId, AdDataBean dataBean, AdDataHelper.AdDataResultCallback cacheListener) {
        if (DEBUG) {
            Logger2.d(TAG, "downloadMaterial() called with: adPositionId = [" + adPositionId + "], lruId = [" + lruId + "], dataBean = [" + dataBean + "], cacheListener = [" + cacheListener + "]");
        }
        // Used for the debug timings and as the time passed to onLoadFailed for a null bean, so
        // that failure carries the start time rather than an end time.
        long materialStartTime = System.currentTimeMillis();
        if (DEBUG) {
            LeakData data = new LeakData(System.currentTimeMillis(), adPositionId, "download_material_start", GlobalAdConfig.getApplication().getString(R.string.mtb_download_material_start));
            LeakManager.records.add(data);
        }
        if (DEBUG) {
            Logger2.timing(TAG, "[downloadMaterial] adPositionId = " + adPositionId + " downloadMaterial()", materialStartTime);
        }
        if (dataBean == null) {
            if (DEBUG) {
                Logger2.timing(TAG, "[downloadMaterial] adPositionId = " + adPositionId + " dataBean is null", materialStartTime);
            }
            if (cacheListener != null) {
                cacheListener.onLoadFailed(adPositionId, dataBean, -100, materialStartTime);
            }
            return;
        }
        if (DEBUG) {
            Logger2.timing(TAG, "[downloadMaterial] adPositionId = " + adPositionId + " downloadMaterial()开始下载", materialStartTime);
        }
        // Uses the bean's own isPreload flag through getDownloadUrls2, and lruId selects which
        // disk cache is checked.
        List<String> downloadUrls = getDownloadUrls2(adPositionId, dataBean, lruId);
        // Empty means every referenced URL is already cached, or the bean references none. Success
        // is then reported with cached=true and the current time, without any network access.
        if (CollectionUtils.isEmpty(downloadUrls)) { // 已经cache好
            if (DEBUG) {
                Logger2.i(TAG, "[downloadMaterial] adPositionId = " + adPositionId + " CollectionUtils.isEmpty(downloadUrls)\n" +
                        "cacheListener : " + cacheListener);
            }
            if (cacheListener != null) {
                cacheListener.onLoadSuccess(adPositionId, dataBean, true, System.currentTimeMillis());
            }
        } else {
            final String finalAdPositionId = adPositionId;
            final AdDataBean finalDataBean = dataBean;
            final AdDataHelper.AdDataResultCallback finalCacheListener = cacheListener;
            // The downloader is always told this is not a preload (false), whatever the bean says.
            // The wrapper receives the URL count, and its CacheListener maps onError and onSuccess
            // onto onLoadFailed and onLoadSuccess, passing the downloader's end time.
            MaterialDownloader.download3(downloadUrls, false, lruId, new DownloadCallbackWrapper(new CacheListener() {
                @Override
                public void onError(int errorCode, long endTime) {
                    if (finalCacheListener != null) {
                        finalCacheListener.onLoadFailed(finalAdPositionId, finalDataBean, errorCode, endTime);
                    } else {
                        if (DEBUG) {
                            Logger2.e(TAG, "[downloadMaterial] adPositionId = " + finalAdPositionId + " CollectionUtils.isEmpty(downloadUrls)");
                        }
                    }
                }

                @Override
                public void onSuccess(boolean cached, long endTime) {
                    // Debug-only record that pairs with the start record written before the
                    // lookup.
                    if (DEBUG) {
                        LeakData data = new LeakData(System.currentTimeMillis(), adPositionId, "download_material_end", GlobalAdConfig.getApplication().getString(R.string.mtb_download_material_end));
                        LeakManager.records.add(data);
                    }
                    if (finalCacheListener != null) {
                        finalCacheListener.onLoadSuccess(finalAdPositionId, finalDataBean, cached, endTime);
                    } else {
                        if (DEBUG) {
                            Logger2.e(TAG, "[downloadMaterial] adPositionId = " + finalAdPositionId + " [onComplete] downloadMaterial MaterialDownloadListener is null!");
                        }
                    }
                }
            }, downloadUrls.size(), "meitu"));
        }
    }

    /**
     * 下载素材
     * 先检测没有缓存好的资源，然后下载，失败时按配置次数重试
     *
     * @param isPreload     是否预加载
     * @param adDataBean    广告数据
     * @param cacheListener 下载结果回调
     */
    public static void downloadAdMaterial(final boolean isAsync, final String adPositionId, final AdIdxBean operationAdIdx, final AdDataBean adDataBean,
                                          final boolean isPreload, final String lruId, final CacheListener cacheListener) {
        // Reports through a plain CacheListener and adds a network gate for preloads and retries
        // on failure. A null bean gives onError(-1). A full cache hit gives onSuccess(true, now).
        // Otherwise the result comes from the downloader, after up to material_retry_count extra
        // attempts.
        if (DEBUG) {
            Logger2.d(TAG, "downloadMaterial() called with: adDataBean = [" + adDataBean + "], lruId = [" + lruId + "], cacheListener = [" + cacheListener + "]");
        }
        if (adDataBean == null) {
            if (cacheListener != null)
                cacheListener.onError(-1, System.currentTimeMillis());
            return;
        }

        // The Logger2.step markers run even when DEBUG is off.
        Logger2.step("检索本地素材 - 开始");
        // Passes true as the preload flag regardless of isPreload, so getNotCachedVideoFirstImgs
        // never records first-frame URLs in CachedResourceRegistry on this path. First frames that
        // are already cached are still loaded as a side effect.
        List<String> downloadUrls = getDownloadUrlsWithPreload(adPositionId, adDataBean, true, lruId);
        Logger2.step("检索本地素材 - 结束");
        if (DEBUG) {
            Logger2.d(TAG, "downloadMaterial downloadUrls = " + downloadUrls);
        }
        // The network gate below is not reached when nothing is missing, so a fully cached preload
        // succeeds even when preloading is not allowed on the current network.
        if (CollectionUtils.isEmpty(downloadUrls)) {// 已经cache好
            if (DEBUG) {
                Logger2.i(TAG, "[downloadMaterial] adDataBean.ad_id. = " + adDataBean.ad_id + " CollectionUtils.isEmpty(downloadUrls)\n" +
                        "cacheListener : " + cacheListener);
            }
            if (cacheListener != null) {
                cacheListener.onSuccess(true, System.currentTimeMillis());
            }
        } else {

            // 预加载且当前网络不允许预加载时，不下载
            if (isPreload && !NetUtils.isNetAvailableForPreload(adPositionId)) {
                if (cacheListener != null) {
                    cacheListener.onError(-1, System.currentTimeMillis());
                }
                if (DEBUG) {
                    Logger2.d(TAG, "isPreload && NetUtils.isNetAvailableForPreload(adPositionId) = true");
                }
                return;
            }
            // download
            List<String> realDownload = new ArrayList<>();

            for (String url : downloadUrls) {
                if (!TextUtils.isEmpty(url)) {
                    realDownload.add(url);
                }
            }
            if (DEBUG) {
                Logger2.d(TAG, "downloadMaterial realDownload = " + realDownload + " downloadUrls = " + downloadUrls);
            }
            Logger2.step("下载素材 - 开始");
            // isAsync is forwarded to the wrapper, and the downloader receives the caller's own
            // isPreload flag here.
            MaterialDownloader.download3(realDownload, isPreload, lruId, new DownloadCallbackWrapper(isAsync, new CacheListener() {
                @Override
                public void onError(int errorCode, long endTime) {
                    if (DEBUG) {
                        Logger2.d(TAG, "onError() called with: errorCode = [" + errorCode + "], endTime = [" + endTime + "]");
                    }
                    // retryConut lives on the AdDataBean and is never reset in this method, so it
                    // counts retries across every call made with the same bean. For example, with
                    // material_retry_count = 2 and a counter starting at 0, the first two failures
                    // call downloadAdMaterial again (counter 1, then 2), and the third failure
                    // reaches cacheListener.onError.
                    if (adDataBean.retryConut < SettingsManager.getSettingsBean().material_retry_count) {
                        adDataBean.retryConut++;
                        // Calling again rebuilds the missing list from the cache, so files that
                        // finished during the failed attempt are not fetched again. A retry can
                        // also end at the preload network gate.
                        downloadAdMaterial(isAsync, adPositionId, operationAdIdx, adDataBean, isPreload, lruId, cacheListener);
                    } else {
                        if (cacheListener != null) {
                            cacheListener.onError(errorCode, endTime);
                        } else {
                            if (DEBUG) {
                                Logger2.e(TAG, "[downloadMaterial] adDataBean.ad_id = " + adDataBean.ad_id + " CollectionUtils.isEmpty(downloadUrls)");
                            }
                        }
                    }

                }

                @Override
                public void onSuccess(boolean cached, long endTime) {
                    Logger2.step("下载素材 - 成功");
                    if (DEBUG) {
                        Logger2.d(TAG, "onSuccess() called with: cached = [" + cached + "], endTime = [" + endTime + "]");
                    }
                    if (cacheListener != null) {
                        cacheListener.onSuccess(cached, endTime);
                    } else {
                        if (DEBUG) {
                            Logger2.e(TAG, "[downloadMaterial] adDataBean.ad_id = " + adDataBean.ad_id + " [onComplete] downloadMaterial MaterialDownloadListener is null!");
                        }
                    }

                }
            }, downloadUrls.size(), "meitu"));
        }
    }

    /**
     * 下载native广告素材
     *
     * @param realDownload
     * @param lruId
     */
    public static void downloadNativeMaterial2(List<String> realDownload, String lruId) {
        // Downloads the given URLs without waiting for a result, with the preload flag false. Null
        // or empty input returns at once, and empty strings are filtered out. Both callbacks only
        // log in debug builds, so the caller never learns the outcome.
        if (DEBUG) {
            Logger2.d(TAG, "downloadNativeMaterial() called with: downloadUrls = [" + realDownload + "], lruId = [" + lruId + "]");
        }
        if (CollectionUtils.isEmpty(realDownload)) {
            return;
        }
        List<String> downloadUrls = new ArrayList();

        for (String url : realDownload) {
            if (!TextUtils.isEmpty(url)) {
                downloadUrls.add(url);
            }
        }

        if (DEBUG) {
            Logger2.d(TAG, "downloadMaterial realDownload = " + downloadUrls + " downloadUrls = " + realDownload);
        }

        MaterialDownloader.download3(downloadUrls, false, lruId, new DownloadCallbackWrapper(new CacheListener() {
            @Override
            public void onError(int errorCode, long endTime) {
                if (DEBUG) {
                    Logger2.d(TAG, "onError() called with: errorCode = [" + errorCode + "], endTime = [" + endTime + "]");
                }
            }

            @Override
            public void onSuccess(boolean cached, long endTime) {
                if (DEBUG) {
                    Logger2.d(TAG, "onSuccess() called with: cached = [" + cached + "], endTime = [" + endTime + "]");
                }
            }
        }, downloadUrls.size(), "native"));
    }

    /**
     * 获取最新数据中，所有的素材，包括图片、gif、视频、背景图、webview_resource、<br/>
     *
     * @param dataBean 指定数据
     * @return 返回最新数据中，所有的素材的列表
     */
    public static List<String> getAllResource2(final AdDataBean dataBean) {
        // Lists every URL a bean references, in this order: webview_resource, then background,
        // then for each non-null element its resource, video_first_img, bg_img and highlight_img.
        // webview_resource entries are copied as they are, while the other fields are added only
        // when non-empty. Nothing is checked against the cache or filtered by element_type, and
        // duplicates are kept. A null bean gives null.
        if (DEBUG) {
            Logger2.d(TAG, "getAllResource() called with: dataBean = [" + dataBean + "]");
        }
        if (dataBean == null) {
            return null;
        }
        List<String> allResource = new ArrayList<>();
        final AdDataBean.RenderInfoBean bean = dataBean.render_info;

        //预加载WebView资源
        if (!CollectionUtils.isEmpty(dataBean.webview_resource)) {
            allResource.addAll(dataBean.webview_resource);
        }

        //判断是否渲染
        if (bean != null) {
            if (!TextUtils.isEmpty(bean.background)) {
                allResource.add(dataBean.render_info.background);
            }

            if (!CollectionUtils.isEmpty(dataBean.render_info.elements)) {
                for (AdDataBean.ElementsBean elementsBean : dataBean.render_info.elements) {
                    if (elementsBean == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(elementsBean.resource)) {
                        allResource.add(elementsBean.resource);
                    }

                    if (!TextUtils.isEmpty(elementsBean.video_first_img)) {
                        allResource.add(elementsBean.video_first_img);
                    }

                    if (!TextUtils.isEmpty(elementsBean.bg_img)) {
                        allResource.add(elementsBean.bg_img);
                    }
                    if (!TextUtils.isEmpty(elementsBean.highlight_img)) {
                        allResource.add(elementsBean.highlight_img);
                    }
                }
            }
        }
        if (DEBUG) {
            Logger2.d(TAG, "getAllResource() called with: allResource = [" + allResource + "] dataBean = " + dataBean);
        }
        return allResource;
    }

    /**
     * getAllResourceString的方法，需要和getAllResource的逻辑一致<br/>
     *
     * @param adDataDB
     * @return 返回用", ,"隔开的所有素材的URL
     */
    public static String getAllResourceString2(AdDataBean adDataDB) {
        // Appends ", ," after each non-empty entry, so ["a", "b"] becomes "a, ,b, ,". A null bean,
        // or one with no resources, gives the empty string. The trailing separator does no harm to
        // String.split, which drops trailing empty strings.
        List<String> allResource = getAllResource2(adDataDB);
        if (DEBUG) {
            Logger2.d(TAG, "getAllResourceString() called with: dataBean = [" + adDataDB + "] allResource = " + allResource);
        }
        StringBuilder builder = new StringBuilder();
        if (allResource != null) {
            for (String source : allResource) {
                if (!TextUtils.isEmpty(source)) {
                    builder.append(source).append(", ,");
                }
            }
        }
        if (DEBUG) {
            Logger2.d(TAG, "getAllResourceString() called with:builder.toString() = " + builder.toString() + " dataBean = [" + adDataDB + "]");
        }
        return builder.toString();
    }


    /**
     * 返回需要下载素材列表
     *
     * @param bean 素材
     * @return 图片列表
     */
    public static List<String> getDownloadUrls2(String adPositionId, AdDataBean bean, String lruId) {
        // A null bean gives an immutable empty list. Otherwise the bean's isPreload flag decides
        // whether uncached video first frames get recorded in CachedResourceRegistry.
        if (DEBUG) {
            Logger2.d(TAG, "getDownloadUrls() called with: bean = [" + bean + "], lruId = [" + lruId + "]");
        }
        final long startTime = System.currentTimeMillis();
        if (DEBUG)
            Logger2.timing(TAG, "[downloadMaterial] getDownloadUrls 1", startTime);
        if (bean == null) {
            return Collections.emptyList();
        }
        if (DEBUG)
            Logger2.timing(TAG, "[downloadMaterial] getDownloadUrls 2", startTime);

        return getDownloadUrlsWithPreload(adPositionId, bean, bean.isPreload, lruId);
    }

    /**
     * 返回需要下载素材的列表，指定是否预加载
     *
     * @param adDataBean 素材
     * @param isPreload  是否是预加载，如果不是预加载则缓存图片first frame
     * @return 图片列表
     */
    private static List<String> getDownloadUrlsWithPreload(String adPositionId, AdDataBean adDataBean, boolean isPreload, String lruId) {
        // Builds the uncached list in a fixed order: webview resources, element resources, video
        // first-frame images, then the background. Each URL is tested with isResourceCached2
        // against lruId. Duplicates across these groups are not removed, so a URL used both as
        // background and as an element resource can appear twice. Without render_info, only
        // webview resources are considered.
        if (DEBUG) {
            Logger2.d(TAG, "getDownloadUrls() called with: adDataBean = [" + adDataBean + "], isPreload = [" + isPreload + "], lruId = [" + lruId + "]");
        }
        final long startTime = System.currentTimeMillis();
        if (adDataBean == null) {
            return Collections.emptyList();
        }
        final List<String> downloadUrls = new LinkedList<>();
        //取出联盟webView资源
        if (!CollectionUtils.isEmpty(adDataBean.webview_resource)) {
            for (String url : adDataBean.webview_resource) {
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                if (!isResourceCached2(url, lruId)) {
                    downloadUrls.add(url);
                }
            }
        }
        // 如果广告没有render_info信息,则表示没有其他素材的缓存和url解析过程
        final AdDataBean.RenderInfoBean renderInfo = adDataBean.render_info;
        if (renderInfo == null) {
            return downloadUrls;
        }
        if (DEBUG)
            Logger2.timing(TAG, "[downloadMaterial] getDownloadUrls 3", startTime);
        // On reward-ad positions, uncached element_type 1 resources are left out; see
        // getNotCachedElementResources.
        final List<String> elementsResult = getNotCachedElementResources(adPositionId, renderInfo, lruId);
        if (!CollectionUtils.isEmpty(elementsResult)) {
            downloadUrls.addAll(elementsResult);
        }
        //缓存首帧图片到内存
        List<String> videoFirstImgResults = getNotCachedVideoFirstImgs(GlobalAdConfig.getApplication(), renderInfo, isPreload, lruId);
        if (!CollectionUtils.isEmpty(videoFirstImgResults)) {
            downloadUrls.addAll(videoFirstImgResults);
        }
        if (DEBUG)
            Logger2.timing(TAG, "[downloadMaterial] getDownloadUrls 5", startTime);
        if (!TextUtils.isEmpty(renderInfo.background) && !isResourceCached2(renderInfo.background, lruId)) {
            downloadUrls.add(renderInfo.background);
        }
        if (DEBUG)
            Logger2.timing(TAG, "[downloadMaterial] getDownloadUrls 6", startTime);
        return downloadUrls;
    }

    /**
     * 获取未缓存的elements素材路径列表
     *
     * @param renderInfo
     * @param lruId
     * @return
     */
    private static List<String> getNotCachedElementResources(String adPositionId, AdDataBean.RenderInfoBean renderInfo, String lruId) {
        // Returns null, not an empty list, when renderInfo or its elements are null. The caller
        // tests the result with CollectionUtils.isEmpty before adding it. For a position that
        // AdConfigAgent.isRewardAdByPosition reports as a reward ad, uncached element_type 1
        // resources are skipped.
        if (DEBUG) {
            Logger2.d(TAG, "getNotCachedResourceElements() called with: bean = [" + renderInfo + "], lruId = [" + lruId + "]");
        }
        if (null == renderInfo || renderInfo.elements == null) {
            return null;
        }
        List<String> elementUrls = new LinkedList<>();
        boolean isRewardVideo = AdConfigAgent.isRewardAdByPosition(adPositionId);
        for (AdDataBean.ElementsBean elementsBean : renderInfo.elements) {
            if (elementsBean == null) {
                continue;
            }
            // Example: two uncached elements of types 1 and 2 give both URLs on a normal position,
            // and only the type 2 URL on a reward position.
            if (!TextUtils.isEmpty(elementsBean.resource) && !isResourceCached2(elementsBean.resource, lruId)) {
                // 激励视频暂不需下载视频（element_type 1 为视频）
                if (!isRewardVideo || elementsBean.element_type != 1) {
                    elementUrls.add(elementsBean.resource);
                }
            }
        }
        return elementUrls;
    }

    /**
     * 获取首帧图片需要下载的路径列表
     *
     * @param context
     * @param bean
     * @param isPreload
     * @return
     */
    private static List<String> getNotCachedVideoFirstImgs(Context context, AdDataBean.RenderInfoBean bean, boolean isPreload, String lruId) {
        // Considers only elements of element_type 1 with a non-empty video_first_img. An uncached
        // image is returned for download. When isPreload is false, it is also recorded in
        // CachedResourceRegistry before any download starts. A cached image is not returned; its
        // first frame is loaded through VideoUtils.loadFirstFrame2 instead. A null bean or null
        // elements returns null.
        if (DEBUG) {
            Logger2.d(TAG, "getNotCachedVideoFirstImgElements() called with: context = [" + context + "], bean = [" + bean + "], isPreload = [" + isPreload + "], lruId = [" + lruId + "]");
        }
        if (null == bean || bean.elements == null) {
            return null;
        }
        List<String> elementUrls = new LinkedList<>();
        for (AdDataBean.ElementsBean elements : bean.elements) {
            if (elements == null) {
                continue;
            }
            if (!TextUtils.isEmpty(elements.video_first_img) && elements.element_type == 1) {
                if (!isResourceCached2(elements.video_first_img, lruId)) {
                    // 非预加载素材，缓存到internal memory
                    if (!isPreload) {
                        CachedResourceRegistry.markCached(elements.video_first_img);
                    }
                    elementUrls.add(elements.video_first_img);
                } else {
                    VideoUtils.loadFirstFrame2(context, elements.video_first_img, lruId);
                }
            }
        }
        return elementUrls;
    }

    /**
     * 获取视频的时长
     *
     * @param adDataBean
     * @param lruId
     * @return 视频的时长，没有视频时返回-1
     */
    public static int getVideoDuration2(AdDataBean adDataBean, String lruId) {
        // Only the first non-null element of element_type 1 counts. Its resource and lruId go to
        // VideoUtils.getVideoDuration, and that value is returned unchanged, even when later
        // elements are also type 1. -1 means there is no such element, or the bean, render_info or
        // elements are missing.
        if (DEBUG) {
            Logger2.d(TAG, "getVideoDuration() called with: adDataBean = [" + adDataBean + "], lruId = [" + lruId + "]");
        }
        if (adDataBean != null && adDataBean.render_info != null && !CollectionUtils.isEmpty(adDataBean.render_info.elements)) {
            for (AdDataBean.ElementsBean bean : adDataBean.render_info.elements) {
                if (bean == null) {
                    continue;
                }
                if (bean.element_type == 1) {
                    if (DEBUG) {
                        Logger2.d(TAG, "[getVideoDuration] duration = " + VideoUtils.getVideoDuration(bean.resource, lruId));
                    }
                    return VideoUtils.getVideoDuration(bean.resource, lruId);
                }
            }
        }
        if (DEBUG) {
            Logger2.d(TAG, "[getVideoDuration] duration = " + -1);
        }
        return -1;
    }


    /**
     * 判断elements相关的素材是否已经缓存
     *
     * @param renderInfo
     * @param lruId
     * @return
     */
    private static boolean isElementsCached2(final AdDataBean.RenderInfoBean renderInfo, String lruId) {
        // Walks every element instead of stopping at the first miss, so every cached video first
        // frame still gets loaded. An element fails when its non-empty resource is uncached, or
        // when it is type 1 with an uncached, non-empty video_first_img. Reward positions get no
        // special treatment here.
        if (DEBUG) Logger2.d(TAG, "isElementsCached renderInfo elements size = " + renderInfo.elements.size());
        boolean result = true;
        if (renderInfo != null && renderInfo.elements != null) {
            for (AdDataBean.ElementsBean element : renderInfo.elements) {
                if (element == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(element.resource) && !isResourceCached2(element.resource, lruId)) {
                    result = false;
                    if (DEBUG) {
                        Logger2.d(TAG, "isElementsCached resource没缓存好 : " + element.resource);
                    }
                } else {
                    if (DEBUG) {
                        Logger2.d(TAG, "isElementsCached resource缓存ok : " + element.resource);
                    }
                }
                if (element.element_type == 1 && !TextUtils.isEmpty(element.video_first_img)) {
                    if (!isResourceCached2(element.video_first_img, lruId)) {
                        result = false;
                        if (DEBUG) {
                            Logger2.d(TAG, "isElementsCached video_first_img没缓存好 : " + element.resource);
                        }
                    } else {
                        VideoUtils.loadFirstFrame2(GlobalAdConfig.getApplication(), element.video_first_img, lruId);
                        if (DEBUG) {
                            Logger2.d(TAG, "isElementsCached video_first_img缓存ok : " + element.resource);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * An empty URL counts as cached, so missing optional fields never block readiness or start
     * downloads. Otherwise the answer comes from ImageLoader.isCached for that lruId.
     * CachedResourceRegistry is not consulted.
     */
    private static boolean isResourceCached2(String source, String lruId) {
        if (DEBUG) {
            Logger2.d(TAG, "isResourceCached() called with: resource = [" + source + "], lruId = [" + lruId + "]");
        }
        if (TextUtils.isEmpty(source)) {
            if (DEBUG) {
                Logger2.d(TAG, "isResourceCached() resource is null.");
            }
            return true;
        }
        if (ImageLoader.isCached(source, lruId)) {
            if (DEBUG) {
                Logger2.d(TAG, "isResourceCached() getLruType.");
            }
            return true;
        }
        return false;
    }

    /**
     * 判断AdData依赖的素材是否都已缓存好
     *
     * @param dataBean
     * @param lruId    cache id
     * @return
     */
    public static boolean isResourcesCached2(AdDataBean dataBean, String lruId) {
        // Returns false for a null bean, a missing render_info, or a render_info with neither
        // elements nor a background. Otherwise the elements (through isElementsCached2) and then
        // the background must all be cached. webview_resource entries are not checked here.
        if (DEBUG) Logger2.d(TAG, "isResourcesCached bean " + dataBean);
        if (dataBean == null) {
            if (DEBUG) Logger2.d(TAG, "isResourcesCached bean == null  return false.");
            return false;
        }
        AdDataBean.RenderInfoBean renderInfo = dataBean.render_info;
        if (renderInfo == null) {
            if (DEBUG) Logger2.d(TAG, "isResourcesCached renderInfo == null return false.");
            return false;
        }
        final boolean isElementsEmpty = CollectionUtils.isEmpty(renderInfo.elements);
        final boolean isBackgroundEmpty = TextUtils.isEmpty(renderInfo.background);

        if (isElementsEmpty && isBackgroundEmpty) {
            if (DEBUG) {
                Logger2.d(TAG, "isResourcesCached isElementsEmpty && isBackgroundEmpty return false.");
            }
            return false;

        }
        //elements not empty && elements not cached
        if (!isElementsEmpty && !isElementsCached2(renderInfo, lruId)) {
            if (DEBUG) {
                Logger2.d(TAG, "isResourcesCached !isElementsEmpty && !isElementsCached(renderInfo) return false.");
            }
            return false;

        }
        //background not empty && background not cached
        if (!isBackgroundEmpty && !isResourceCached2(renderInfo.background, lruId)) {
            if (DEBUG) {
                Logger2.d(TAG, "isResourcesCached !isBackgroundEmpty && !isResourceCached(renderInfo.background) 背景素材没缓存 return false.");
            }
            return false;
        }
        if (DEBUG) {
            Logger2.d(TAG, "isResourcesCached return true.");
        }
        return true;
    }

    /**
     * 传递一个广告dataBean判断 是否素材都缓存好
     *
     * @param adDataDB
     * @return
     */
    public static boolean isAdDataResourcesCached(AdData adDataDB) {
        // Checks a stored string instead of a bean. getPositionType() is read as a ", ,"-separated
        // URL list in the format getAllResourceString2 builds, and getUsableSegments() serves as
        // the lruId. adDataDB must not be null, because it is dereferenced before any check.
        String adMaterialList = adDataDB.getPositionType();
        if (DEBUG) {
            Logger2.d(TAG, "isResourcesCached() called with: adDataDB = [" + adDataDB + "] adMaterialList = " + adMaterialList);
        }
        if (TextUtils.isEmpty(adMaterialList)) {
            return false;
        }
        // "a, ,b, ," splits into ["a", "b"]. Every non-empty entry must be cached, and the first
        // miss returns false at once.
        String[] resources = adMaterialList.split(", ,");
        if (!CollectionUtils.isArrayEmpty(resources)) {
            for (String resource : resources) {
                if (!TextUtils.isEmpty(resource)) {
                    if (!isResourceCached2(resource, adDataDB.getUsableSegments())) {
                        if (DEBUG) {
                            Logger2.d(TAG, "isResourcesCached() called with: return false !isResourceCached adDataDB = [" + adDataDB + "] resource = " + resource);
                        }
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        if (DEBUG) {
            Logger2.d(TAG, "isResourcesCached() called with: return true adDataDB = [" + adDataDB + "]");
        }
        return true;
    }


    /***
     * 配置磁盘缓存大小
     * @param context
     * @param cacheSize
     * @param lruId
     */
    public static void setLruCacheSize(Context context, long cacheSize, String lruId) {
        // Sets a new maximum size on the disk cache for lruId. An empty lruId throws
        // IllegalArgumentException in debug builds and is ignored in release builds, and a size of
        // zero or less is also ignored. The cache from DiskLruManager.getLruDiskCache2 is changed
        // only when it exists and its current maximum differs, so repeating the same size does
        // nothing.
        if (DEBUG) {
            Logger2.d(TAG, "setLRUCacheSize() called with: context = [" + context + "], size = [" + cacheSize + "], lruId = [" + lruId + "]");
        }
        if (TextUtils.isEmpty(lruId)) {
            if (DEBUG) {
                // debug 版本LruId 不添加 会抛异常
                throw new IllegalArgumentException("LruId not be null!");
            } else {
                // release 版本LruId 不添加 会跳过本次设置
                return;
            }
        }
        if (cacheSize > 0) {
            DiskLruCache lruDiskCache = DiskLruManager.getLruDiskCache2(context, lruId);
            if (DEBUG) {
                Logger2.d(TAG, "setLRUCacheSize() called with: size = [" + cacheSize + "] lruDiskCache.getMaxSize() = " + ((lruDiskCache == null) ? -1L : lruDiskCache.getMaxSize()));
            }
            if (lruDiskCache != null && lruDiskCache.getMaxSize() != cacheSize) {
                lruDiskCache.setMaxSize(cacheSize);
            }
        }
    }

}
