/*
 * Resolves and creates the folders the web module uses for cache, custom files, web pages and
 * saved media, and offers image downscaling, recursive deletion and extension stripping. Most path
 * getters keep their result in a static field after the first call and create the folder with
 * mkdirs when it is missing. The cache path prefers the app's external cache directory and falls
 * back to a fixed path under external storage; the web-page folder is placed next to whichever
 * cache folder was chosen.
 */
package com.renvozo.mtcpweb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.utils.Utils;

import java.io.File;

import ui.BitmapUtils;

public class PathUtils {
    private static final String TAG = "PathUtils";
    private static final String DEFAULT_H5_NAME = "mpweb";
    private static final String DEFAULT_SAVE_FOLDER_NAME = "Camera";
    // 默认路径
    public static final String DEFAULT_PACKAGENAME_PATH = Environment.getExternalStorageDirectory() + "/Android/data/com.example.app";
    private static final String DEFAULT_CACHE_PATH = DEFAULT_PACKAGENAME_PATH + "/cache";
    private static final String DEFAULT_FILES_PATH = DEFAULT_PACKAGENAME_PATH + "/customFiles";
    private static final String DEFAULT_SAVE_PATH = Environment.getExternalStorageDirectory()
            + "/DCIM/Camera";

    private static String mCachePath;
    private static String mFilesPath;
    /**
     * Set by calling getSaveMVPath while the class loads. This works because the constants
     * declared above are already assigned by then, while mSavePath still reads as null, so the
     * method computes it.
     */
    private static String mSavePath = getSaveMVPath();
    private static String mH5Path;

    static {
        // 如果不存在创建默认路径
        File defaultSavePath = new File(mSavePath);
        if (!defaultSavePath.exists()) {
            defaultSavePath.mkdirs();
        }
    }

    /**
     * 如果用户手机上应用的父目录文件夹
     */
    public static String getAndroidPackageNameFolderPath() {
        String cachePath = getCachePath();
        if (!TextUtils.isEmpty(cachePath)) {
            // Drops the last path segment, e.g. "/sdcard/Android/data/pkg/cache" gives
            // "/sdcard/Android/data/pkg". An index of 0, as in "/cache", would leave an empty
            // string, so the path is returned unchanged instead.
            int index = cachePath.lastIndexOf("/");
            if (index > 0) {
                return cachePath.substring(0, index);
            }
        }

        return cachePath;
    }

    /**
     * 获取默认的缓存地址
     */
    public static String getCachePath() {
        if (!TextUtils.isEmpty(mCachePath)) {
            return mCachePath;
        }

        Context appContext = BaseApplication.getApplication().getApplicationContext();
        if (appContext != null) {
            File cPath = appContext.getExternalCacheDir();
            if (cPath != null) {
                mCachePath = cPath.getPath();
            }
        }

        // Used when there is no application context or getExternalCacheDir returns null, as it
        // does when external storage is unavailable.
        if (TextUtils.isEmpty(mCachePath)) {
            mCachePath = DEFAULT_CACHE_PATH;
        }

        File cachePath = new File(mCachePath);
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        return mCachePath;
    }

    /**
     * 获取默认的应用目录
     */
    public static String getDefaultPackagePath() {
        return DEFAULT_PACKAGENAME_PATH;
    }

    /**
     * 获取 customFiles 目录下的 DisplayVideo.statistics 文件
     */
    public static File getDisplayVideoStatisticsFile() {
        String customFilesPath = PathUtils.getFilesPath();
        File path = new File(customFilesPath);
        // getFilesPath has just tried to create this folder, so it is missing only if that failed,
        // and then null is returned. The returned file itself need not exist yet.
        if (!path.exists()) {
            // 此目录都不存在，直接不处理
            return null;
        }

        return new File(customFilesPath, "DisplayVideo.statistics");
    }

    /**
     * 获取包名content provider FileProvider
     *
     * @param context
     * @return
     */
    public static String getFileProviderName(Context context) {
        return context.getPackageName() + ".mtcpweb.provider";
    }

    /**
     * 获取 customFiles 目录
     */
    public static String getFilesPath() {
        if (!TextUtils.isEmpty(mFilesPath)) {
            return mFilesPath;
        } else {
            mFilesPath = DEFAULT_FILES_PATH;
            File cachePath = new File(mFilesPath);
            if (!cachePath.exists()) {
                cachePath.mkdirs();
            }
            return mFilesPath;
        }
    }

    /**
     * 获取网页目录
     */
    public static String getH5Path() {
        if (TextUtils.isEmpty(mH5Path)) {
            // The web folder sits next to the cache folder, e.g. ".../Android/data/pkg/mpweb"; the
            // fixed default is used only when no cache path is available.
            String cPath = getAndroidPackageNameFolderPath();
            if (!TextUtils.isEmpty(cPath)) {
                mH5Path = cPath + "/" + DEFAULT_H5_NAME;
            } else {
                mH5Path = DEFAULT_PACKAGENAME_PATH + "/" + DEFAULT_H5_NAME;
            }
        }

        File cachePath = new File(mH5Path);
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }

        return mH5Path;
    }

    /**
     * 获取用来存 MV 的默认缓存文件夹
     *
     * @return String
     */
    public static String getMVCachePath() {
        return getCachePath();
    }

    /**
     * 获取缓存目录下的 media_save 目录
     *
     * @return 返回媒体缓存保存的路径
     */
    public static String getMediaCacheSavePath() {
        String path = getMVCachePath() + "/media_save";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 获取相册 DCIM/Camera 目录
     *
     * @return 返回视频默认存放的路径
     */
    public static String getSaveMVPath() {
        if (TextUtils.isEmpty(mSavePath)) {
            File path = Environment.getExternalStorageDirectory();
            if (path != null) {
                mSavePath = path.toString() + "/DCIM/" + DEFAULT_SAVE_FOLDER_NAME;
            }
            if (TextUtils.isEmpty(mSavePath)) {
                mSavePath = DEFAULT_SAVE_PATH;
            }
        }

        // 如果不存在创建默认路径
        if (!TextUtils.isEmpty(mSavePath)) {
            File defaultSavePath = new File(mSavePath);
            if (!defaultSavePath.exists()) {
                defaultSavePath.mkdirs();
            }
        }
        return mSavePath;
    }

    /**
     * @param originalPath 原图本地地址
     * @param maxWidth     最大宽度
     * @param maxHeight    最大高度
     * @return 压缩后的图片的本地地址
     */
    public static String compressAndSaveImage(String originalPath, int maxWidth, int maxHeight) {

        int[] wh = BitmapUtils.getImageSize(originalPath);

        float scale = 1f;
        // A limit of 0 leaves that axis unconstrained. With both limits set the longer side
        // decides, e.g. 4000x3000 with limits 1000 and 1000 gives 1000/4000 = 0.25, about
        // 1000x750. With both limits at 0 the scale stays 1.
        if (maxWidth > 0 && maxHeight == 0) {
            scale = (float) maxWidth / wh[0];
        } else if (maxHeight > 0 && maxWidth == 0) {
            scale = (float) maxHeight / wh[1];
        } else if (maxHeight > 0 && maxWidth > 0) {
            scale = wh[0] >= wh[1] ? (float) maxWidth / wh[0] : (float) maxHeight / wh[1];
        }

        // Any scale other than exactly 1 leads to rescaling, including one above 1 when a limit is
        // larger than the image.
        if (scale != 1) {
            String targetPath = originalPath;
            Bitmap bitmapOriginal = BitmapUtils.loadBitmap(originalPath);
            Bitmap bitmapScale = BitmapUtils.scaleBitmap(bitmapOriginal, scale, true);
            if (bitmapScale != null) {
                Utils.d("MTJavaScriptFactory", "scale image from " + wh[0] + "x" + wh[1]);
                wh[0] = bitmapScale.getWidth();
                wh[1] = bitmapScale.getHeight();
                // The new size is appended to the full original path, extension included, e.g.
                // "photo.jpg" becomes "photo.jpg_1000x750", so the original file stays where it
                // is.
                targetPath += ("_" + wh[0] + "x" + wh[1]);
                BitmapUtils.saveBitmap(bitmapScale, targetPath, Bitmap.CompressFormat.JPEG);
                bitmapScale.recycle();
                Utils.d("MTJavaScriptFactory", "scale image to " + wh[0] + "x" + wh[1]);
                return targetPath;
            }
        }

        // Reached when no rescale was needed or scaleBitmap returned null; the caller then gets
        // the original path back.
        return originalPath;
    }

    /**
     * Deletes a file, or a folder with everything in it. False when the path is empty or
     * something could not be deleted.
     */
    public static boolean deletePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        // Children go first because File.delete removes a directory only once it is empty;
        // listFiles returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Results for the children are not kept, but any child left behind makes this delete fail,
        // so false still reaches the caller.
        return file.delete();
    }

    /** The path without its file extension ("a/b.jpg" gives "a/b"); a path without one stays. */
    public static String stripExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot counts only if it comes after the last separator, so "dir.v2/readme" stays whole
        // while "dir.v2/readme.txt" loses ".txt".
        return dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
    }
}
