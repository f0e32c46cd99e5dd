/*
 * Keeps up to four decoded first-frame bitmaps keyed by video URL in a concurrent map.
 * loadFirstFrame2 fills it from the file already held in the disk LRU cache, decoding with
 * BitmapFactory and falling back to an asynchronous Glide load on the main thread. putFirstFrame2
 * enforces the cap by evicting a random entry, and getFirstFrame2 hands a frame out once and then
 * drops it. Separately, a FrameProvider supplies a default frame, which is memoized, and a
 * duration, and getVideoDuration reads the length of a locally cached video through
 * MediaMetadataRetriever.
 */
package com.renvozo.business.ads.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import disk.cache.DiskCacheUtils;
import disk.cache.DiskLruManager;

import com.renvozo.util.ActivityUtils;
import common.Debug;

import java.io.File;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 视频首帧工具类.
 */
public class VideoUtils {

    private static final boolean DEBUG = Debug.LOG;

    /**
     * Memoized by getDefaultFrame once non-null; clearFirstFrameCache clears only the URL map, so
     * this bitmap survives it.
     */
    private static Bitmap cachedFirstFrame = null; //默认首帧缓存

    private static FrameProvider frameProvider;

    public static void clearFirstFrameCache() {
        if (!firstFrameCache.isEmpty()) {
            firstFrameCache.clear();
        }
    }

    /**
     * 获取第一帧
     */
    public static Bitmap getFirstFrame2(String url) {
        if (DEBUG) Debug.log("VideoUtils", "[VideoUtils] getFirstFrame(): url = " + url);
        Bitmap cacheBitmap = null;
        if (TextUtils.isEmpty(url)) {
            if (DEBUG) Debug.log("VideoUtils", "[VideoUtils] getFirstFrame(): url is null");
            return null;
        } else {
            // The frame is taken only once: a second call for the same URL returns null until
            // loadFirstFrame2 decodes it again.
            cacheBitmap = firstFrameCache.get(url);
            //读取后删除缓存
            firstFrameCache.remove(url);
        }
        if (DEBUG) Debug.log("VideoUtils", "[VideoUtils] getFirstFrame(): url = [" + url + "], cacheBitmap = [" + cacheBitmap + "]");
        return cacheBitmap;
    }

    public static int getDuration() {
        // Falls back to 1 when no provider has been set.
        return frameProvider == null ? 1 : frameProvider.getDuration();
    }

    /**
     * 获取视频时长
     */
    public static int getVideoDuration(final String mVideoPath, final String urlDir) {
        // Maps the remote URL to its cached local file; an empty result skips the retriever and
        // the method returns -1.
        String localPath = ImageLoader.getCachedFilePath(mVideoPath, urlDir);
        if (DEBUG) {
            Debug.log("VideoUtils", "[nextRoundTest][PlayerTest] The video path = " + localPath);
        }
        int duration = -1;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (!TextUtils.isEmpty(localPath)) {
                mmr.setDataSource(localPath);
                // The metadata value is in milliseconds; if it is absent, parseInt throws, the
                // exception is caught, and -1 is returned.
                duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (DEBUG) Debug.log("VideoUtils", "[PlayerTest] The video duration = " + duration);
            }
        } catch (Exception e) {
            Debug.printStackTrace(e);
        } finally {
            // Release runs in finally so the retriever is freed even when setDataSource or parsing
            // fails.
            try {
                mmr.release();
            } catch (Exception e) {
                Debug.printStackTrace(e);
            }
        }
        return duration;
    }

    /**
     * 获取缓存中的第一帧
     */
    public static Bitmap getDefaultFrame() {
        if (cachedFirstFrame != null) {
            return cachedFirstFrame;
        }
        // A null frame from the provider is not cached, so the provider is asked again on the next
        // call.
        return frameProvider == null ? null : (cachedFirstFrame = frameProvider.getFirstFrame3());
    }

    private static ConcurrentHashMap<String, Bitmap> firstFrameCache = new ConcurrentHashMap<>();

    public static void loadFirstFrame2(final Context context, final String videoUrl, String lruId) {
        if (DEBUG) {
            Debug.log("VideoUtils", "loadFirstFrame() called with: context = [" + context + "], videoUrl = [" + videoUrl + "], lruId = [" + lruId + "]");
        }
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        // 判断当前图片是否已经下载至LRU中
        boolean fileExistInDiskCache = ImageLoader.isFileInDiskCache(videoUrl, lruId);
        //本地首帧是否存在
        boolean isNotInMemory = !firstFrameCache.containsKey(videoUrl);
        if (DEBUG) {
            Debug.log("VideoUtils", "loadFirstFrame() called with: videoUrl = [" + videoUrl + "], fileExistInDiskCache = [" + fileExistInDiskCache + "], isNotInMemory = [" + isNotInMemory + "]");
        }
        // Decoding happens only when the video file is on disk and no frame is held yet; an
        // already held frame is kept as is.
        if (fileExistInDiskCache && isNotInMemory) {
            if (DEBUG)
                Debug.log("VideoUtils", "[MaterialCacheUtils] loadVideoFirstFrame(): video cached, but no first frame!");

            File file = DiskCacheUtils.findInCache(videoUrl, DiskLruManager.getLruDiskCache2(context, lruId), false);
            if (file != null && file.exists()) {
                if (DEBUG) Debug.log("VideoUtils", "[VideoUtils] loadFirstFrame(): file = " + file);
                try {
                    // BitmapFactory returns null for an undecodable file, which putFirstFrame2
                    // drops; only a thrown error, such as running out of memory, falls back to
                    // Glide.
                    putFirstFrame2(videoUrl, BitmapFactory.decodeFile(file.getAbsolutePath()));
                } catch (Throwable e) {
                    if (DEBUG) {
                        Debug.log("VideoUtils", "loadFirstFrame() called with: Throwable = [" + e.toString() + "]");
                    }
                    //尝试使用Glide解码
                    loadFrameWithGlide(context,file,videoUrl);
                }
            } else if (DEBUG) {
                Debug.log("VideoUtils", "loadFirstFrame() called with: videoUrl = [" + videoUrl + "], file unexists");
            }
        }
    }

    // 最多缓存4帧
    private static void putFirstFrame2(String url, Bitmap bitmap) {
        if (DEBUG) Debug.log("VideoUtils", "[VideoUtils] putFirstFrame(): first frame map = " + firstFrameCache);
        if (TextUtils.isEmpty(url) || bitmap == null) {
            if (DEBUG) Debug.log("VideoUtils", "[VideoUtils] putFirstFrame(): url or bitmap is null");
            return;
        }
        if (DEBUG) Debug.log("VideoUtils", "[VideoUtils] putFirstFrame(): url = " + url);

        // Replacing an existing key does not grow the map, so no eviction is needed.
        if (firstFrameCache.containsKey(url)) {
            if (DEBUG)
                Debug.log("VideoUtils", "[VideoUtils] putFirstFrame(): replace first frame for url = " + url);
            firstFrameCache.put(url, bitmap);
            return;
        }

        if (DEBUG) Debug.log("VideoUtils", "[VideoUtils] putFirstFrame(): first frame map = " + firstFrameCache);

        // At four or more entries one random key is removed before inserting. For example, with a,
        // b, c and d held, adding e evicts one of the four, leaving four entries.
        if (firstFrameCache.size() >= 4) {
            if (DEBUG) Debug.log("VideoUtils", "[VideoUtils] putFirstFrame(): first frame size >= 4");
            remove_next_frame:
            {
                Object[] keys;
                try {
                    // 在移除的时候, 可能keys中会因为被其他线程修改导致报错
                    keys = firstFrameCache.keySet().toArray(new String[0]);
                } catch (Throwable e) {
                    if (DEBUG) {
                        Debug.log("VideoUtils", "putFirstFrame() called with: e = [" + e.toString() + "]");
                    }
                    // If the key snapshot fails, the new frame is discarded rather than inserted
                    // over the limit.
                    return;
                }
                int need_remove_index = random.nextInt(keys.length);

                if (need_remove_index < 0 || need_remove_index >= keys.length) {
                    break remove_next_frame;
                }
                if (DEBUG)
                    Debug.log("VideoUtils", "[VideoUtils] putFirstFrame(): remove " + keys[need_remove_index] + " first frame!");
                // 再删除多余的帧数
                firstFrameCache.remove(keys[need_remove_index]);
            }
        }
        if (DEBUG)
            Debug.log("VideoUtils", "[VideoUtils] putFirstFrame(): put first frame for url = " + url);
        firstFrameCache.put(url, bitmap);
    }

    /**
     * Source of the fallback frame returned by getDefaultFrame and of the value returned by
     * getDuration.
     */
    public interface FrameProvider {
        /**
         * 获取布局使用的帧
         */
        public Bitmap getFirstFrame3();

        public int getDuration();
    }

    private static Random random = new Random();

    private static void loadFrameWithGlide(Context context,File file,String videoUrl) {
        if (DEBUG) Debug.log("VideoUtils", "useGlide() called with: context = [" + context + "], file = [" + file + "], videoUrl = [" + videoUrl + "]");
        try {
            // Glide is started on the main thread and delivers its bitmap later, so a
            // getFirstFrame2 call made right after this returns may still find nothing.
            ActivityUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(context).asBitmap().load(file.getAbsolutePath()).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if (DEBUG) {
                                Debug.log("VideoUtils", "onResourceReady() called with: resource = [" + resource + "], transition = [" + transition + "]");
                            }
                            // Goes through the same four-entry cap as the synchronous path.
                            VideoUtils.putFirstFrame2(videoUrl,resource);
                        }
                    });
                }
            });
        } catch (Throwable throwable) {
            if (DEBUG) {
                Debug.log("VideoUtils", "useGlide() called with: Throwable: " + throwable.toString());
            }
        }
    }

}
