/*
 * Keeps a small process-wide LRU map from a key derived from an original video URL to its resolved
 * real URL; cacheUrl stores only http or https real URLs and locks on the shared cache while
 * writing.
 */
package video.cache

import androidx.collection.LruCache
import com.danikula.videocache.lib3.UrlUtils

class VideoUrlCache private constructor() {
    companion object {

        val instance = VideoUrlCache()

        /**
         * 原始 -> 真实 视频链接缓存
         */
        private val cache = LruCache<String, String>(3)

        /**
         * 以原始链接得到的key缓存真实视频链接，只缓存http或https链接
         * @param originalUrl 原始视频URL
         * @param realUrl 真实视频URL
         */
        @JvmStatic
        fun cacheUrl(originalUrl: String?, realUrl: String?) {
            if (originalUrl == null || realUrl == null) {
                return
            }
            if (realUrl.startsWith("http://") || realUrl.startsWith("https://")) {
                val firstKey = UrlUtils.stripFirstSegment(originalUrl)
                synchronized(cache) {
                    // With capacity 3, a fourth distinct key evicts the least recently used entry,
                    // and a repeated key is overwritten.
                    cache.put(firstKey, realUrl)
                }
            }

        }


    }


}
