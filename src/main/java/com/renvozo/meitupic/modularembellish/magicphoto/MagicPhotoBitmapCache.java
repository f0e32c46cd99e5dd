/*
 * Process-wide bitmap cache keyed by URL that holds bitmaps through soft references, so the
 * garbage collector may clear them under memory pressure.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import app.bitmap.BitmapUtil;

import java.lang.ref.SoftReference;

/**
 * 图片缓存，以软引用持有
 */
@SuppressLint("EnumClassName")
public enum MagicPhotoBitmapCache {
    INSTANCE;

    private LruCache<String, SoftReference<Bitmap>> mLruCache;

    public static MagicPhotoBitmapCache getInstance() {
        return INSTANCE;
    }

    MagicPhotoBitmapCache() {
        // The LruCache keeps at most 10 entries, counted per entry rather than by bitmap size, and
        // evicts the least recently used.
        mLruCache = new LruCache<>(10); // 最多缓存10张图片
    }

    public Bitmap get(String url) {
        SoftReference<Bitmap> softReference = mLruCache.get(url);
        if (softReference == null) {
            return null;
        }
        // The soft reference may already be cleared. A cleared or invalid bitmap drops the entry
        // and returns null.
        final Bitmap bitmap = softReference.get();
        if (!BitmapUtil.isValid(bitmap)) {
            mLruCache.remove(url); // 图片已失效，从缓存中删除
            return null;
        }
        return bitmap;
    }

    public void put(String url, Bitmap bitmap) {
        // Bitmaps that BitmapUtil rejects are never stored; storing a URL again replaces its
        // entry.
        if (!BitmapUtil.isValid(bitmap)) {
            return;
        }
        mLruCache.put(url, new SoftReference<>(bitmap));
    }

}
