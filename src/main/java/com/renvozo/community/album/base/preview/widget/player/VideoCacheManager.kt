/*
 * Holds one process-wide VideoProxyCacheManager, built on first request in the directory from
 * StoragePathUtil with a cap of 100 * 1024 * 1024 = 104,857,600 bytes. The first getCache call in
 * a process also checks a shared-preferences version. While that version is below 1, the call
 * deletes unfinished files from an older external cache folder. Every caller, including the
 * controller and the proxy, receives this same instance.
 */
package com.renvozo.community.album.base.preview.widget.player

import android.app.Application
import android.os.Environment
import cache.FileUtils
import com.renvozo.community.album.base.util.StoragePathUtil
import download.cache.VideoProxyCacheManager
import java.io.File

object VideoCacheManager {

    private var cache: VideoProxyCacheManager? = null
    @Volatile
    private var initialized = false

    /**
     * Unfinished files are recognised by a .slice or .download suffix; a null file never counts as
     * partial.
     */
    private fun isPartialFile(file: File?): Boolean = file?.let { it.getName().endsWith(".slice") || it.getName().endsWith(".download") } ?: false

    fun getCache(application: Application): VideoProxyCacheManager {
        if (cache == null) {
            cache = VideoProxyCacheManager.Builder(application.applicationContext)
                .setCacheDir(File(StoragePathUtil.getVideoCacheDir(application)))
                .setMaxCacheSize(100 * 1024 * 1024L)
                .build()
        }
        if (!initialized) {
            // Set before the version check, so later calls in this process go straight to
            // returning the cache.
            initialized = true
            val preferences = application.getSharedPreferences("AlbumCacheFileVersion", 0)
            if (preferences.getInt("version", 0) >= 1) {
                return cache!!
            }
            // The version is written before the cleanup runs, so the cleanup is not attempted
            // again while the preference holds 1, even if deleting fails.
            preferences.edit().putInt("version", 1).apply()
            // One-time cleanup of unfinished files in the old external cache folder.
            synchronized(cache!!) {
                val path = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + application.getPackageName() + "/cache/private_album/video_cache"
                val file = File(path)
                if (file.exists() && file.isDirectory) {
                    // Failures while listing or deleting are swallowed, so getCache still returns
                    // the cache.
                    try {
                        file.listFiles { item -> isPartialFile(item) }?.map {
                            FileUtils.deleteFile(it)
                        }
                    } catch (_: Throwable) {

                    }
                }

            }
        }
        return cache!!
    }
}
