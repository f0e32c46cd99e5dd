/*
 * Holds one app-wide video proxy cache, capped at 100 MB on disk, and starts preloads through it.
 * preload refreshes a shared User-Agent header built from the app version code. It then passes
 * ChaosConfig either the key or the URL, together with a flag that tells which one was given.
 */
package com.renvozo.mtcommunity.widget.player

import android.text.TextUtils
import app.util3.AppTools
import com.renvozo.chaos.ChaosConfig
import com.renvozo.library.application.BaseApplication
import app.file2.FileNameUtils
import java.io.File
import com.renvozo.mtcpweb.util.PathUtils
import download.cache.ProxyRequest
import download.cache.VideoProxyCacheManager

object VideoProxyCache {

    private fun generateFileName(url: String): String {
        return FileNameUtils.toFileName(url)
    }

    val proxyCache: VideoProxyCacheManager = VideoProxyCacheManager.Builder(BaseApplication.getApplication())
        .setCacheDir(File(PathUtils.getCachePath(), "cache_video_proxy"))
        .setMaxCacheSize(100L * 1024L * 1024L)
        .build()

    /**
     * One map is shared by every preload call, and each call overwrites the same User-Agent entry,
     * so the map never grows past one header.
     */
    private val headers = HashMap<String, String>()

    fun preload(url: String?, key: String?) {
        if (TextUtils.isEmpty(url)) {
            return
        }
        headers["User-Agent"] = String.format(
            "mtxx-android-%s;%s", AppTools.getAppVersionCode(BaseApplication.getApplication()), "preload")
        // A non-blank key takes priority over the URL. The boolean is true exactly when the fourth
        // argument is the key, and false when it is the URL.
        if (key.isNullOrBlank()) {
            ChaosConfig.getInstance().preload(BaseApplication.getApplication(), proxyCache, false, url, headers);
        } else
            ChaosConfig.getInstance().preload(BaseApplication.getApplication(), proxyCache, true, key, headers);
    }
}
