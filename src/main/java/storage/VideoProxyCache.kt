/*
 * Clears cached video files from two directories and then from VideoCacheStore. When deleteAll is
 * true, every entry in each directory is deleted. When it is false, only entries whose names end
 * in ".slice" or ".download" are deleted, so "a.mp4.download" goes and "a.mp4" stays. Failures are
 * swallowed at each stage.
 */
package storage

import android.content.Context
import app.videocache.VideoCacheStore
import cache.FileUtils
import com.renvozo.community.album.base.util.StoragePathUtil
import java.io.File

class VideoProxyCache : CacheBase() {
    companion object {
        @JvmStatic
        fun clearCache(application: Context, deleteAll: Boolean) {
            // Building this path also creates the directory through getCachePath, so it exists
            // after this call even if it did not before.
            val videoCacheRoot =
                File(CommunityPathUtils.getCachePath("cache_video_proxy"))
            val videoCacheRoot2 = File(StoragePathUtil.getVideoCacheDir(application))
            if (videoCacheRoot.exists() && videoCacheRoot.isDirectory) {
                val files = videoCacheRoot.listFiles()
                if (files != null) {
                    // A throw stops the loop for the rest of this directory only. The second
                    // directory and VideoCacheStore.clearAll still run.
                    try {
                        for (file in files) {
                            if (file != null) {
                                if (deleteAll) {
                                    FileUtils.deleteFile(file)
                                } else if (file.name.endsWith(".slice") || file.name.endsWith(
                                        ".download"
                                    )
                                ) {
                                    FileUtils.deleteFile(file)
                                }
                            }
                        }
                    } catch (ignore: Throwable) {
                    }
                }
            }
            if (videoCacheRoot2.exists() && videoCacheRoot2.isDirectory) {
                val files = videoCacheRoot2.listFiles()
                if (files != null) {
                    try {
                        for (file in files) {
                            if (file != null) {
                                if (deleteAll) {
                                    FileUtils.deleteFile(file)
                                } else if (file.name.endsWith(".slice") || file.name.endsWith(
                                        ".download"
                                    )
                                ) {
                                    FileUtils.deleteFile(file)
                                }
                            }
                        }
                    } catch (ignore: Throwable) {
                    }
                }
            }
            // Runs whatever happened to the directory scans, and any error it raises is ignored.
            try {
                VideoCacheStore.clearAll(application)
            } catch (ignore: Throwable) {
            }
        }
    }
}
