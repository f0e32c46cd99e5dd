package common;

import util.FileUtils;

/**
 * Cache keys of downloaded files: the URL itself (GIFs marked with a "_gif" suffix, as
 * DiskCacheUtils.findInCache looks them up), or its MD5 as a file name.
 */
public final class CacheKeyUtils {

    private CacheKeyUtils() {
    }

    public static String buildKey(String url, boolean isGif) {
        return isGif ? url + "_gif" : url;
    }

    public static String generateKey(String url) {
        return FileUtils.md5(url);
    }
}
