/*
 * Keeps cached bitmaps on disk per integer key for a magic photo: the image, a background fill, a
 * pixelized image and a list of body masks. The file list for up to five keys is stored as JSON in
 * shared preferences. The constructor loads that list, moves this key's entry to the front or
 * inserts a new one, evicts entries beyond five by deleting their files, and then saves the list.
 * All later getters and savers work on that front entry. Loads check the shared in-memory bitmap
 * cache before decoding the file, and saves write to both.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.renvozo.album2.util.SpUtils;
import com.renvozo.core.imageloader.ImageInfo;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;

import app.bitmap.BitmapUtil;
import app.file.FileUtils;
import app.media.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/*
 * 魔法照片图片bitmap的内存缓存以及磁盘缓存
 */
public class MagicPhotoCache {
    /**
     * Preferences key for the JSON list of entries, ordered most recently used first.
     */
    private static final String PREFERENCE_MAGIC_PHOTO_CACHE_KEY_JSON = "SP_KEY_CACHE_INFO_MAGIC_PHOTO";
    // maximum number of cached entries kept on disk
    private static final int SIZE = 5;

    /**
     * Index 0 is always the entry for this instance's key once the constructor finishes.
     */
    @NonNull
    private final List<CacheEntry> entries;
    @NonNull
    private CacheEntry current;

    /**
     * Returns null for an empty path or a missing file; a bitmap decoded from disk is also put
     * into the memory cache for later calls.
     */
    private Bitmap loadBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap bitmap = MagicPhotoBitmapCache.getInstance().get(path);
        if (BitmapUtil.isValid(bitmap)) {
            return bitmap;
        }
        if (new File(path).exists()) {
            bitmap = BitmapFactory.decodeFile(path);
            MagicPhotoBitmapCache.getInstance().put(path, bitmap);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * The return value reflects only the input checks. A true result means the bitmap was handed
     * to the memory cache and to the image loader's disk write at quality 100.
     */
    private boolean saveBitmap(String path, Bitmap bitmap, boolean isPNG) {
        if (TextUtils.isEmpty(path) || !BitmapUtil.isValid(bitmap)) {
            return false;
        }
        MagicPhotoBitmapCache.getInstance().put(path, bitmap);
        MteImageLoader.saveImageToDisk(bitmap, path, 100, isPNG ? ImageInfo.ImageFormat.PNG : ImageInfo.ImageFormat.JPEG);
        return true;
    }

    /**
     * Reads preferences and touches the disk, hence worker thread only. For example, key 7 becomes
     * "7"; if the list already holds five other keys, the new entry goes to index 0 and the one
     * pushed to index 5 is evicted.
     */
    @WorkerThread
    public MagicPhotoCache(int key) {
        String entryKey = String.valueOf(key);
        final String cacheDir = CacheEntry.cacheDir;
        DirUtils.ensureDirectory(cacheDir);
        final String json = SpUtils.getStringValue(BaseApplication.getApplication(),PREFERENCE_MAGIC_PHOTO_CACHE_KEY_JSON);
        entries = GsonHolder.toList(json, CacheEntry.class);

        int found = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (Objects.equals(entryKey, entries.get(i).getKey())) {
                found = i;
                break;
            }
        }

        if (found > -1) {
            CacheEntry entry = entries.get(found);
            // move to front
            entries.remove(entry);
            entries.add(0, entry);
        } else {
            // erase the oldest
            entries.add(0, new CacheEntry(entryKey));
            // Trims from the tail, which holds the least recently used entries.
            while (entries.size() > SIZE) {
                CacheEntry oldEntry = entries.get(entries.size() - 1);
                // Eviction deletes the image, the background fill, the pixelize image and every
                // listed body mask file.
                FileUtils.deletePath(oldEntry.getImagePath());
                FileUtils.deletePath(oldEntry.getBgFillPath());
                FileUtils.deletePath(oldEntry.getPixelizePath());
                // Mask paths are one comma-joined string with a trailing comma, which split drops,
                // so only real paths are deleted.
                String maskPaths = oldEntry.getBodyMaskPaths();
                if (maskPaths != null) {
                    String []paths = maskPaths.split(",");
                    for (String path : paths) {
                        FileUtils.deletePath(path);
                    }
                }
                entries.remove(oldEntry);
            }
        }

        // save a reference for fast access
        current = entries.get(0);
        // Persisted even when only the order changed, so the recency order survives a restart.
        saveToPreferences();
    }

    private void saveToPreferences() {
        final String json = GsonHolder.toJson(entries);
        SpUtils.putStringValue(BaseApplication.getApplication(), PREFERENCE_MAGIC_PHOTO_CACHE_KEY_JSON, json);
    }

    /**
     * Checks only the file on disk, not the memory cache.
     */
    public
    @Nullable
    String getImagePath() {
        File file = new File(current.getImagePath());
        if (file.exists()) {
            return current.getImagePath();
        } else {
            return null;
        }
    }

    public
    @Nullable
    Bitmap getImageBitmap() {
        if (TextUtils.isEmpty(current.getImagePath())) {
            return null;
        }
        return loadBitmap(current.getImagePath());
    }

    /**
     * Saved as JPEG; an invalid bitmap is ignored without any signal to the caller.
     */
    public void saveImage(Bitmap image) {
        saveBitmap(current.getImagePath(),image,false);
    }

    Bitmap getBgFillBitmap() {
        return loadBitmap(current.getBgFillPath());
    }

    void saveBgFill(Bitmap bgfill) {
        saveBitmap(current.getBgFillPath(),bgfill,false);
    }

    // Stored in PNG format.
    void savePixelize(Bitmap pixelize) {
        saveBitmap(current.getPixelizePath(),pixelize,true);
    }

    Bitmap getPixelizeBitmap() {
        return loadBitmap(current.getPixelizePath());
    }

    /**
     * Each mask goes to <cacheDir>/<key>_bodyMask_<i>, and only masks that saveBitmap accepted are
     * listed. For three masks where the second is invalid, key 7 stores
     * ".../7_bodyMask_0,.../7_bodyMask_2,". The new list replaces the old one and is persisted
     * right away.
     */
    void saveBodyMasks(ArrayList<Bitmap> bodyMasks) {
        StringBuilder sb = new StringBuilder();
        String path;
        for (int i = 0; i < bodyMasks.size(); i++) {
            path = CacheEntry.cacheDir + File.separator + current.key + "_bodyMask_" + i;
            if (saveBitmap(path,bodyMasks.get(i),false)) {
                sb.append(path);
                sb.append(",");
            }
        }
        current.setBodyMaskPaths(sb.toString());
        saveToPreferences();
    }

    /**
     * Returns null unless every listed mask loads as a valid bitmap, so callers get either the
     * full set or nothing. An empty list string splits into one empty piece, which is skipped,
     * leaving ret empty and giving null.
     */
    ArrayList<Bitmap> getBodyMaskBitmaps() {
        String maskPaths = current.getBodyMaskPaths();
        if (maskPaths == null) {
            return null;
        }
        String []paths = maskPaths.split(",");
        if (paths.length == 0) {
            return null;
        }
        ArrayList<Bitmap> ret = new ArrayList<Bitmap>();
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                ret.add(loadBitmap(path));
            }
        }
        if (ret.isEmpty()) {
            return null;
        }
        for (Bitmap bitmap : ret) {
            if (!BitmapUtil.isValid(bitmap)) {
                return null;
            }
        }
        return ret;
    }

    /**
     * One cache slot whose fields are what the JSON list stores. File names derive from the key:
     * key 7 gives <cacheDir>/7_img, 7_bgFill and 7_pixelize.
     */
    static class CacheEntry {
        /**
         * Shares the image cache folder of the size cache; the constructor ensures it exists
         * before use.
         */
        static final String cacheDir = MagicPhotoSizeCache.imgCacheDir;

        public String getImagePath() {
            return imagePath;
        }

        public String getBgFillPath() {
            return bgFillPath;
        }

        public String getBodyMaskPaths() {
            return bodyMaskPaths;
        }

        public void setBodyMaskPaths(String bodyMaskPaths) {
            this.bodyMaskPaths = bodyMaskPaths;
        }

        public String getPixelizePath() {
            return pixelizePath;
        }


        private String imagePath;
        private String bgFillPath;
        private String bodyMaskPaths;
        private String pixelizePath;
        private String key;

        CacheEntry(String key) {
            this.key = key;
            imagePath = cacheDir + File.separator + key + "_img";
            bgFillPath = cacheDir + File.separator + key + "_bgFill";
            bodyMaskPaths = "";
            pixelizePath = cacheDir + File.separator + key + "_pixelize";
        }

        public String getKey() {
            return key;
        }
    }
}
