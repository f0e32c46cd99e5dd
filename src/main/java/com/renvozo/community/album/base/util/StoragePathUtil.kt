/*
 * Builds file paths: app cache folders under external storage, a download path inside the original
 * folder, and a DCIM folder for saved pictures. Only getPictureDirectory creates a folder, and
 * only in its Camera branch.
 */
package com.renvozo.community.album.base.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.webkit.URLUtil
import java.io.File

object StoragePathUtil {

    /**
     * 原图存放目录
     */
    fun getOriginalDir(context: Context): String {
        return getAppCacheDir(context) + "/original"
    }

    /**
     * 上传文件夹
     */
    fun getUploadDir(context: Context): String {
        return getAppCacheDir(context) + "/upload"
    }

    fun getVideoCacheDir(context: Context): String {
        return getAppCacheDir(context) + "/video_cache"
    }

    /**
     * 应用在外部存储中的缓存目录
     */
    private fun getAppCacheDir(context: Context): String {
        // Gives the path external storage/Android/data/package/cache with no trailing slash;
        // callers append their own subfolder.
        return (Environment.getExternalStorageDirectory().toString()
            + "/Android/data/" + context.packageName
            + "/cache")
    }

    fun getUploadFilePath(context: Context, fileName :String) :String{
        return "${getUploadDir(context)}/${fileName}"
    }

    fun getDownloadPath(application: Context, url: String): String {
        // URLUtil guesses the name from the URL, so two URLs with the same guessed name share one
        // path.
        val fileName = URLUtil.guessFileName(url, null, null)
        val dir: String = getOriginalDir(application)
        return dir + "/" + fileName
    }


    fun getPictureDirectory(application: Context): String {
        val filePath: String
        // These paths end in a slash, unlike the cache paths.
        if (hasMeizuGalleryInstalled(application)) {
            filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .toString() + "/PhotoAlbum/"
        } else {
            filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .toString() + "/Camera/"
            val dir = File(filePath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }
        return filePath
    }

    private fun hasMeizuGalleryInstalled(context: Context): Boolean {
        var result = false
        try {
            // True only when the brand comparison matches and the named gallery package reports a
            // versionCode of at least 54020000. A missing package throws, which is caught and
            // leaves false.
            result = "".equals(
                Build.BRAND,
                ignoreCase = true
            ) && context.packageManager.getPackageInfo("com.meizu.media.gallery", 0).versionCode >= 54020000
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }


}
