/*
 * Resolves the address to play for a video source and relays the player's events to a VideoPlayer
 * statistics processor. getPlayUrl must run first for each source: it records the source tag and
 * original URL that the completion callback later uses. It sends http addresses through
 * VideoProxyCache's shared proxy cache and returns any other address as is. preload and
 * onPlayError act on that same cache. getListener hands out a single PlayerCallbacks instance,
 * which forwards each callback to the processor and, on completion, fills APM config fields.
 */
package com.renvozo.mtcommunity.widget.player

import android.app.Application
import android.text.TextUtils
import app.network.ApiUrls
import com.renvozo.chaos.dispatcher.DispatchCallback
import com.renvozo.chaos.dispatcher.RenewResponse
import com.renvozo.chaos.dispatcher.bean.RenewRequest
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtplayer.MTMediaPlayer
import com.mt.mtxx.ApmHelper
import media.player.VideoPlayer
import download.cache.ProxyRequest
import media.player.VideoSource
import apm.util.NetworkUtil
import org.json.JSONObject
import display.DensityUtils

class PlayerProxyImpl(private val application: Application,
                      private val videoDecoderGetter: () -> Int,
                      private val videoDurationGetter: () -> Long,
                      private var player: MTMediaPlayer?) : PlayerProxy {

    private val chaosPlayerProcessor: VideoPlayer = VideoPlayer()
    /**
     * Source tag of the last source passed to getPlayUrl; reportVideoStart reads it.
     */
    private var videoId: String? = null
    /** The address of the source last resolved, whose cache listener goes when it completes. */
    private var playUrl: String? = null
    /**
     * Created on the first getListener call; the same instance is returned for the life of this
     * proxy.
     */
    val statistics: PlayerListener by lazy { PlayerCallbacks() }

    init {
        // Installed at construction, so the dispatcher is in place before getPlayUrl calls open.
        chaosPlayerProcessor.setDispatcher(RenewRequestFactory())
    }

    override fun getPlayUrl(dataSource: VideoSource): String {
        videoId = dataSource.sourceTag
        playUrl = dataSource.originalUrl
        // The prefix check also matches https. Only those addresses are opened through the proxy
        // cache, and the processor's returned address is the one played.
        return if (dataSource.originalUrl.startsWith("http")) {
            chaosPlayerProcessor.open(application.applicationContext,
                    VideoProxyCache.proxyCache, dataSource)
        } else {
            dataSource.originalUrl
        }
    }

    override fun preload(dataSource: VideoSource?) {
        // TextUtils.isEmpty is true for null, so reaching the next line means dataSource is
        // non-null and the !! holds.
        if (TextUtils.isEmpty(dataSource?.originalUrl)) return
        VideoProxyCache.proxyCache.preload(ProxyRequest(dataSource!!.originalUrl))
    }

    override fun getListener(): PlayerListener {
        return statistics
    }

    override fun onPlayError(dataSource: VideoSource?) {
        // A null source or URL leaves the cache untouched.
        val url = dataSource?.originalUrl ?: return
        VideoProxyCache.proxyCache.removeCache(url, true)
    }

    private class RenewRequestFactory : DispatchCallback {
        /**
         * Echoes the request's URL back unchanged, whatever the index; a null request yields null.
         */
        override fun renew(request: RenewRequest?, index: Int): RenewResponse? {
            if (request != null) {
                return RenewResponse().apply {
                    url = (request.url)
                }
            }
            return null
        }
    }

    private inner class PlayerCallbacks : PlayerListener {

        override fun onStart() {
            chaosPlayerProcessor.onBufferingEnd()
        }

        override fun onSeek(position: Long) {
            chaosPlayerProcessor.onBufferingStart(position)
        }

        override fun onProgress(position: Long, duration: Long) {
            chaosPlayerProcessor.onProgress(position, duration, true)
        }

        fun reportVideoStart() {
            val eventInfo = chaosPlayerProcessor.buildEventInfo(4, ApiUrls.isPreview())

            // Runs only when a tag is set and is neither empty nor the text "null".
            if (!TextUtils.isEmpty(videoId) && "" != videoId && "null" != videoId) {
                eventInfo.params["vid"] = videoId
                JSONObject(eventInfo.params)

                val apm = ApmHelper.get()
                apm?.config?.setUid(AccountLoginHelper.getCurrentUid().toString())
                apm?.config?.setScreenWidth(DensityUtils.getScreenWidth())
                apm?.config?.setScreenHeight(DensityUtils.getScreenHeight())
                apm?.config?.setNetworkType(NetworkUtil.getNetworkType(BaseApplication.getApplication(), "unknown"))
            }
        }

        override fun updateDecoder() {
            chaosPlayerProcessor.onPlayStateChanged(videoDecoderGetter.invoke())
        }

        override fun release() {
            chaosPlayerProcessor.onPrepared()
        }

        /**
         * Order matters: completion goes to the processor first. The cache listener for the last
         * resolved URL is then removed, and the APM fields are filled last.
         */
        override fun onComplete(position: Long, duration: Long) {
            chaosPlayerProcessor.onCompletion(duration, position)
            VideoProxyCache.proxyCache.unregisterCacheListener(chaosPlayerProcessor, playUrl)
            reportVideoStart()
        }

        override fun onPlayStateChanged(playing: Boolean, buffering: Boolean) {
            // Only a buffering state is passed on, with the duration read from the getter at that
            // moment; the playing flag is not used.
            if (buffering) chaosPlayerProcessor.onSeekComplete(videoDurationGetter.invoke())
        }

        override fun onError(position: Long, what: Int, extra: Int) {
            // Example: what=802, extra=-5 on a non-null player gives "802,-5," followed by the
            // player's videoDecoderError. Any other what, or a null player, leaves "what,extra".
            var error = "$what,$extra"
            player?.also {
                if (what == 802) {
                    error += "," + it.videoDecoderError
                }
            }
            chaosPlayerProcessor.onError(position, error)
        }
    }

}
