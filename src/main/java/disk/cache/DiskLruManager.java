/*
 * Keeps one DiskLruCache per lruType in a static map and copies downloaded files into them.
 * Lookups turn a URL into a key through CacheKeyUtils, flagging URLs that contain .gif, and then
 * go through DiskCacheUtils. getLruDiskCache2 creates each cache lazily under the class lock, in a
 * folder named after lruType inside the storage cache directory, sized by SettingsManager.
 * saveFile copies a downloaded file into the cache for its lruType under the same lock and then
 * deletes the source file.
 */
package disk.cache;

import android.content.Context;
import android.text.TextUtils;

import app.ads.cache.CachedResourceRegistry;
import app.settings.SettingsManager;
import com.renvozo.business.ads.core.material.downloader.MaterialDownloadQueue;
import com.renvozo.business.ads.core.utils.VideoUtils;
import app.file2.FileNameUtils;

import common.CacheKeyUtils;
import com.renvozo.mtcpweb.util.Md5FileNameGenerator;
import common.IoUtils;
import logging.Logger2;
import storage.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DiskLruManager {

    private static final boolean DEBUG = Logger2.DEBUG;
    private static final String TAG = "DiskLru";

    /**
     * Concurrent map, read without the lock in getLruDiskCache2 and written only inside it while
     * the class lock is held.
     */
    private static Map<String, DiskLruCache> lruCaches = new ConcurrentHashMap<>();

    private DiskLruManager() {
    }

    /**
     * 判断lurId lru是否命中缓存
     *
     * @param url          文件uri
     * @param diskLruCache diskLruCache
     * @return true 命中/已缓存
     */
    public static boolean fileExistInDiskCache(String url, DiskLruCache diskLruCache) {
        if (DEBUG) {
            Logger2.debug(TAG, "fileExistInDiskCache() called with: url = [" + url + "]");
        }

        // An empty URL counts as not cached, and the cache is not touched.
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // The key is built once here; isInDiskCache then looks it up without adding a second _gif
        // suffix.
        boolean result = DiskCacheUtils.isInDiskCache(buildCacheKey(url), diskLruCache);

        if (DEBUG) {
            Logger2.debug(TAG, "fileExistInDiskCache() called with exit = " + result + " url = [" + url + "]");
        }

        return result;
    }

    /**
     * The gif flag here is a case-sensitive contains check, unlike findInCache(String, DiskCache),
     * which lowercases the URL first.
     */
    private static String buildCacheKey(String url) {
        String cacheKey = "";
        if (!TextUtils.isEmpty(url)) {
            cacheKey = CacheKeyUtils.buildKey(url, url.contains(".gif"));
        }
        return cacheKey;
    }

    /**
     * 返回缓存文件路径
     *
     * @param url          url
     * @param diskLruCache DiskLruCache
     * @return path
     */
    public static String getCachedFilePath(String url, DiskLruCache diskLruCache) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // Returns the absolute path only for a file that exists.
        File file = DiskCacheUtils.findInCache(buildCacheKey(url), diskLruCache, false);
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }


    /**
     * 按lruId获取（必要时创建）对应的磁盘缓存
     *
     * @param context context
     * @param lruType lruId
     * @return 磁盘缓存，缓存目录不可用时返回null
     */
    public static DiskLruCache getLruDiskCache2(Context context, String lruType) {
        if (DEBUG) {
            Logger2.debug(TAG, "getLruDiskCache() called with: context = [" + context + "], lruId = [" + lruType + "]");
        }

        // An empty lruType throws in debug builds and returns null otherwise.
        if (TextUtils.isEmpty(lruType)) {
            if (DEBUG) {
                throw new IllegalArgumentException("LruId not be null!");
            }
            return null;
        }

        if (cacheDirectory(context, lruType) == null) {
            if (DEBUG) {
                Logger2.info(TAG, "[getLruDiskCache]  mediaCacheDirectory is null");
            }
            return null;
        }

        // Creation runs under the class lock, so only one cache is created per lruType. The
        // return always reads from the map, and a failed init is retried on the next call.
        if (lruCaches.get(lruType) == null) {
            synchronized (DiskLruManager.class) {
                if (lruCaches.get(lruType) == null) {
                    DiskLruCache diskLruCache = initAutoDeleteLru2(context, lruType);
                    if (diskLruCache != null) {
                        lruCaches.put(lruType, diskLruCache);
                    }
                }
            }
        }
        return lruCaches.get(lruType);
    }

    /**
     * The folder is named after lruType, so each type gets its own directory under the storage
     * cache directory.
     */
    private static File cacheDirectory(Context context, String lruType) {
        return new File(StorageUtil.getCacheDirectory(context), lruType);
    }

    /**
     * Names cache files with FileNameUtils.toFileName in place of the MD5 generator's own naming,
     * and takes the size limit for this lruType from SettingsManager. Any exception during
     * construction is logged in debug builds and becomes null.
     */
    private static DiskLruCache initAutoDeleteLru2(Context context, String lruType) {
        if (DEBUG) {
            Logger2.debug(TAG, "initAutoDeleteLru() called with: context = [" + context + "], lruId = [" + lruType + "]");
        }

        try {
            DiskLruCache diskLruCache = new DiskLruCache(cacheDirectory(context, lruType),
                    new Md5FileNameGenerator() {
                        /**
                         * 根据图片uri生成缓存文件名
                         * @param imageUri 图片uri
                         * @return 图片文件名
                         */
                        @Override
                        public String generate(String imageUri) {
                            return FileNameUtils.toFileName(imageUri);
                        }
                    },
                    SettingsManager.getSdkLruSize(lruType));
            if (DEBUG) {
                Logger2.debug(TAG, "initAutoDeleteLru() called with: context = [" + context + "], lruId = [" + lruType + "]");
            }
            return diskLruCache;
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.debug(TAG, "getLruDiskCache getLruType Exception = " + e.toString());
            }
        }
        if (DEBUG) {
            Logger2.debug(TAG, "initAutoDeleteLru() called with: context = [" + context + "], lruId = [" + lruType + "]");
        }
        return null;
    }


    /**
     * An empty url or filePath returns at once, with no callback and no delete. The class lock
     * also guards cache creation, so saves and lazy creation never interleave. The source file is
     * deleted after the copy attempt whether it succeeded, threw or was skipped because the cache
     * was missing.
     */
    static void saveFile(final Context context, final String url, final String filePath,
                         String lruType, final MaterialDownloadQueue.DownloadCallback callback) {
        if (DEBUG) {
            Logger2.info(TAG, "[saveToLru]  url = " + url + " filePath = " + filePath);
        }
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) return;
        if (DEBUG) {
            Logger2.debug(TAG, "[saveFile]  url = " + url);
        }

        synchronized (DiskLruManager.class) {
            saveToLruCache(context, url, filePath, lruType, callback);
            if (DEBUG) {
                Logger2.debug(TAG, "[saveFile]  success url = " + url);
            }
            File cacheFile = new File(filePath);
            cacheFile.delete();
        }

    }

    private static void saveToLruCache(final Context context, final String url, final String filePath,
                                       String lruType, final MaterialDownloadQueue.DownloadCallback callback) {
        if (DEBUG) {
            Logger2.info(TAG, "[saveToLru]  url = " + url + " filePath = " + filePath);
        }
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) return;
        // May create the cache; saveFile already holds the class lock, and Java monitors are
        // reentrant, so the nested synchronized block in getLruDiskCache2 does not deadlock.
        DiskCache lruDiscCache = getLruDiskCache2(context, lruType);
        if (lruDiscCache == null) {
            if (DEBUG) {
                Logger2.info(TAG, "[saveToLru]  url = " + url + " lruDiscCache is null");
            }
            return;
        }
        // Diagnostics only: logs whether the source path and its "downloading"-suffixed temp path
        // exist.
        if (DEBUG) {
            File file = new File(filePath);
            String fileTempPath = filePath + "downloading";
            File tempFile = new File(fileTempPath);
            Logger2.info(TAG, "[saveToLru] filePath = " + file.getAbsolutePath() + " isDirectory =  " + file.isDirectory() + " exists = " + file.exists());
            Logger2.info(TAG, "[saveToLru] fileTempPath = " + tempFile.getAbsolutePath() + " isDirectory =  " + tempFile.isDirectory() + " exists = " + tempFile.exists());
        }
        FileInputStream src = null;
        try {
            src = new FileInputStream(filePath);
            // Each copied chunk calls callback.onProgress(true), without the byte counts.
            lruDiscCache.put(buildCacheKey(url), src, new IoUtils.CopyListener() {
                @Override
                public boolean onBytesCopied(int current, int total) {
                    callback.onProgress(true);
                    return true;
                }
            });
            // After the copy, a URL marked in CachedResourceRegistry has its first video frame
            // loaded for this lruType and is then unmarked, so this runs once per mark.
            if (CachedResourceRegistry.isCached(url)) {
                VideoUtils.loadFirstFrame2(context, url, lruType);
                CachedResourceRegistry.unmarkCached(url);
            }
        } catch (Exception e) {
            Logger2.printStackTrace(e);
            if (DEBUG) {
                Logger2.error(TAG, "[saveToLru]  exception url = " + url + "," + e.getMessage());
            }
        } finally {
            // Closes the input stream even on failure, before saveFile deletes the file.
            IoUtils.closeSilently(src);
        }
    }
}
