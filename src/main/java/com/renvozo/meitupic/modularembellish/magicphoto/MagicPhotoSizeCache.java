/*
 * Builds and caches a blank RGB_565 bitmap whose width is fixed at construction and whose height
 * follows a source image's aspect ratio. setSourceSize must be called before getOrCreateBitmap,
 * because it computes both the height and the cache path. The bitmap is then looked up in the
 * shared memory cache, then on disk, and otherwise created and written out as JPEG.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import app.bitmap.BitmapUtil;
import app.media.DirUtils;
import com.renvozo.util.StoragePaths;
import ui.BitmapUtils;

import java.io.File;

public class MagicPhotoSizeCache {
    static final String imgCacheDir = StoragePaths.getMagicPhotoDir() + File.separator + "imgCache";
    private final int width;
    private int height;
    private int sourceWidth;
    private int sourceHeight;

    public String getPath() {
        return path;
    }

    private String path;

    MagicPhotoSizeCache(int size) {
        DirUtils.ensureDirectory(imgCacheDir);
        width = size;
    }

    public void setSourceSize(int sourceWidth, int sourceHeight) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        // Scales the height by the source aspect ratio, truncates it and bumps it to even. With
        // width 720 and a 1000x1333 source, 720 × 1.333 = 959.76, which truncates to 959 and
        // becomes 960.
        height = (int) (width * ((float) sourceHeight / (float) sourceWidth));
        if (height % 2 != 0) { //保证高度是偶数
            height++;
        }
        // Encodes both source and target sizes, so each distinct combination maps to its own file.
        path = imgCacheDir +
                File.separator +
                "MagicPhotoSizeBitmapCache_" +
                sourceWidth +
                "_" +
                sourceHeight +
                "_" +
                width +
                "_" +
                height;
    }

    @NonNull
    public Bitmap getOrCreateBitmap() {
        Bitmap bitmap = MagicPhotoBitmapCache.getInstance().get(path);
        if (BitmapUtil.isValid(bitmap)) {
            // Rewrites the disk copy if the file is gone while the bitmap is still in memory.
            if (!new File(path).exists()) {
                BitmapUtils.saveToFile(bitmap, path, Bitmap.CompressFormat.JPEG);
            }
            return bitmap;
        } else {
            // A file that fails to decode is treated as missing and overwritten by a new blank
            // bitmap.
            if (new File(path).exists() && (bitmap = BitmapFactory.decodeFile(path)) != null) {
                MagicPhotoBitmapCache.getInstance().put(path, bitmap);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                BitmapUtils.saveToFile(bitmap, path, Bitmap.CompressFormat.JPEG);
                MagicPhotoBitmapCache.getInstance().put(path, bitmap);
            }
            return bitmap;
        }
    }
}
