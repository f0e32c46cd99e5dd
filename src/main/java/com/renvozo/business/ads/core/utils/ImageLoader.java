package com.renvozo.business.ads.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import com.renvozo.business.ads.core.GlobalAdConfig;
import disk.cache.DiskLruCache;
import disk.cache.DiskLruManager;
import disk.cache.ImageLoadCallback;
import imageload.DrawableLoadCallback;

/** Shows ad materials from the LRU disk caches that the material downloader fills; nothing is fetched here. */
public final class ImageLoader {
    private ImageLoader() {
    }

    private static DiskLruCache cache(String lruType) {
        if (GlobalAdConfig.getApplication() == null) {
            return null;
        }
        return DiskLruManager.getLruDiskCache2(GlobalAdConfig.getApplication(), lruType);
    }

    public static boolean isCached(String url, String lruType) {
        DiskLruCache cache = cache(lruType);
        return cache != null && DiskLruManager.fileExistInDiskCache(url, cache);
    }

    public static boolean hasCache(String url, String lruType) {
        return isCached(url, lruType);
    }

    public static boolean isFileCached(String url, String lruType) {
        return isCached(url, lruType);
    }

    public static boolean isFileInDiskCache(String url, String lruType) {
        return isCached(url, lruType);
    }

    /** An image url worth showing: given, and its file is in the cache. */
    public static boolean isValidUrl(String url, String lruType) {
        return url != null && !url.isEmpty() && isCached(url, lruType);
    }

    public static String getCachedFilePath(String url, String lruType) {
        DiskLruCache cache = cache(lruType);
        return cache == null ? null : DiskLruManager.getCachedFilePath(url, cache);
    }

    public static String getVideoPath(String url, String lruType) {
        return getCachedFilePath(url, lruType);
    }

    private static Bitmap decodeCached(String url, String lruType) {
        String path = getCachedFilePath(url, lruType);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /** Sets the cached image on the view (its background unless it is an ImageView). */
    public static void displayImage(View view, String url, String lruType, boolean isGif, boolean cacheOnly,
            ImageLoadCallback callback) {
        Bitmap bitmap = decodeCached(url, lruType);
        if (view == null || bitmap == null) {
            if (callback != null) {
                callback.onError(new IllegalStateException("not cached"), url);
            }
            return;
        }
        if (callback instanceof DrawableLoadCallback) {
            // the caller shows the image itself
            ((DrawableLoadCallback) callback).onDrawableLoaded(new BitmapDrawable(view.getResources(), bitmap));
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        }
    }

    /** Sets the cached image as the view's background (or hands it to a DrawableLoadCallback); false when it is not cached. */
    public static boolean loadImage(View view, String url, String lruType, boolean isGif, boolean cacheOnly,
            ImageLoadCallback callback) {
        Bitmap bitmap = decodeCached(url, lruType);
        if (view == null || bitmap == null) {
            if (callback != null) {
                callback.onLoadFailed(new IllegalStateException("not cached"), url);
            }
            return false;
        }
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        if (callback instanceof DrawableLoadCallback) {
            // the caller shows the image itself
            ((DrawableLoadCallback) callback).onDrawableLoaded(drawable);
            return true;
        }
        view.setBackground(drawable);
        return true;
    }
}
