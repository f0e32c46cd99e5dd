/*
 * Builds cache directory paths under the application's cache area and creates each directory on
 * demand.
 */
package storage

import com.renvozo.library.application.BaseApplication
import java.io.File
import files.FileUtils

/**
 * 存储工具类
 */
object CommunityPathUtils {
    private val TAG = CommunityPathUtils::class.java.simpleName

    /**
     * 缓存的根目录
     */
    private val cacheRoot: String
        get() {
            // Worked out again on every access: the external cache dir is used, and the internal
            // cacheDir is the fallback when it is null.
            val dir =
                BaseApplication.getApplication().externalCacheDir ?:
                    BaseApplication.getApplication().cacheDir
            val path = dir.path

            FileUtils.ensureDir(path)

            return path
        }

    /**
     * 获取缓存的具体路径
     */
    fun getCachePath(dir: String): String {
        // For example, "cache_video_proxy" becomes "<cacheRoot>/cache_video_proxy", and that
        // directory is ensured before the path is returned.
        val path = cacheRoot + "/" + dir
        FileUtils.ensureDir(path)

        return path
    }
}
