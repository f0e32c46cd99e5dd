/*
 * Static lookups that map an image URL to a file in a disk cache, returning the file only when it
 * exists on disk. GIF entries are stored under the URL plus a _gif suffix, chosen either from the
 * URL text or from a caller flag. isInDiskCache builds on the DiskLruCache lookup and also
 * requires a non-empty file.
 */
package disk.cache;

import android.text.TextUtils;

import logging.Logger2;

import java.io.File;

public final class DiskCacheUtils {

    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * 找到缓存
     *
     * @param imageUri  远程图片URL
     * @param diskCache 磁盘缓存对象
     * @return File
     */
    public static File findInCache(String imageUri, DiskCache diskCache) {
        if (DEBUG) {
            Logger2.debug("DiskCacheUtils", "findInCache() called with: imageUri = [" + imageUri + "], diskCache = [" + diskCache + "]");
        }

        if (diskCache == null || TextUtils.isEmpty(imageUri)) {
            if (DEBUG) {
                Logger2.debug("DiskCacheUtils", "findInCache return null (diskCache == null) = " + (diskCache == null) + " imageUri = " + imageUri);
            }
            return null;
        }

        //如果是gif图片，找到缓存的key上加上gif后后缀
        String key = imageUri;
        // Any URL that contains .gif in any case, even inside a query string, gets the suffix; for
        // example a.GIF?s=1 is looked up as a.GIF?s=1_gif.
        if (imageUri.toLowerCase().contains(".gif")) {
            key += "_gif";
        }

        File file = diskCache.get(key);
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * 找到缓存
     *
     * @param imageUri     远程图片URL
     * @param diskLruCache 磁盘缓存对象
     * @param isGif        是否为gif图片
     * @return File
     */
    public static File findInCache(String imageUri, DiskLruCache diskLruCache, boolean isGif) {
        if (DEBUG) {
            Logger2.debug("DiskCacheUtils", "findInCache() called with: imageUri = [" + imageUri + "], diskCache = [" + diskLruCache + "], isGif = [" + isGif + "]");
        }

        if (diskLruCache == null || TextUtils.isEmpty(imageUri)) {
            if (DEBUG) {
                Logger2.debug("DiskCacheUtils", "findInCache return null diskCache = " + diskLruCache + " imageUri = " + imageUri);
            }
            return null;
        }

        //如果是gif图片，找到缓存的key上加上gif后后缀
        String key = imageUri;
        // Only the flag decides here; a URL ending in .gif that is passed with isGif false is
        // looked up without the suffix.
        if (isGif) {
            key += "_gif";
        }

        File file = diskLruCache.get(key);
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * 图片文件是否存在了磁盘缓存
     *
     * @param imageUri     远程图片URL
     * @param diskLruCache 磁盘缓存对象
     * @return 图片文件存在了磁盘缓存
     */
    public static boolean isInDiskCache(String imageUri, DiskLruCache diskLruCache) {
        if (DEBUG) {
            Logger2.debug("DiskCacheUtils", "isInDiskCache() called with: imageUri = [" + imageUri + "], diskCache = [" + diskLruCache + "]");
        }
        // Looks up the given key as it is, never adding _gif.
        File file = findInCache(imageUri, diskLruCache, false);
        long length = (file != null) ? file.length() : -1;
        if (DEBUG) {
            Logger2.debug("DiskCacheUtils", "isInDiskCache() called with: file:" + file + ", file.length:" + length);
        }
        // A zero-length file counts as not cached, even though findInCache returned it.
        return file != null && file.length() > 0;
    }

}
