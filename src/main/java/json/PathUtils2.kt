/*
 * Builds directory paths under the app's cache storage and creates each directory before returning
 * its path. External cache is used when available, otherwise internal cache.
 */
package json

import com.renvozo.library.application.BaseApplication
import files.FileUtils

object PathUtils2 {

    private val TAG = PathUtils2::class.java.simpleName
    private const val CACHE_DIR_NAME = "cache_photo_crop"

    /**
     * 获取外部存储的缓存目录路径
     * 获取失败则返回 默认内存存储目录
     *
     * @return 路径
     */
    private val externalCacheRoot: String
        get() {
            var file = BaseApplication.getApplication().externalCacheDir
            // externalCacheDir can be null, for example when external storage is unavailable, so
            // the internal cacheDir is used instead.
            if (file == null) {
                file = BaseApplication.getApplication().cacheDir
            }
            val filePath = file!!.path
            FileUtils.ensureDir(filePath)
            return filePath

        }

    /**
     * Joins dir under the cache root and ensures the folder exists. Every call re-resolves the
     * root and re-ensures it.
     */
    fun resolvePath(dir: String): String {
        val path = "${externalCacheRoot}/${dir}"
        FileUtils.ensureDir(path)
        return path
    }
}
