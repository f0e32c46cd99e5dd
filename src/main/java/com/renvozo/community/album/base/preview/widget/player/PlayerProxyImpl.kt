/*
 * Turns a video source into the URL the player opens and relays player events to a VideoPlayer
 * processor. resolveUrl sends http sources through the processor together with the shared
 * VideoCacheManager cache, and returns other URLs unchanged. prepareSource preloads a source into
 * that same cache. The lazily built listener returned by getListener maps each PlaybackListener
 * call to a processor report, so the processor sees buffering, progress, completion and errors for
 * what it opened.
 */
package com.renvozo.community.album.base.preview.widget.player

import android.app.Application
import android.text.TextUtils
import common.CacheKeyUtils
import com.renvozo.chaos.dispatcher.DispatchCallback
import com.renvozo.chaos.dispatcher.RenewResponse
import com.renvozo.chaos.dispatcher.bean.RenewRequest
import com.renvozo.mtplayer.MTMediaPlayer
import media.player.VideoPlayer
import download.cache.ProxyRequest
import media.player.VideoSource

class PlayerProxyImpl(
    private val application: Application,
    private val videoDecoderGetter: () -> Int,
    private val videoDurationGetter: () -> Long,
    private val player: MTMediaPlayer?
) : SourceResolver {
    private val chaosPlayerProcessor = VideoPlayer()
    @get:JvmName("getListenerValue") private val listener: PlaybackListener by lazy { ListenerImpl() }
    private var videoUrl: String? = null

    init {
        chaosPlayerProcessor.setDispatcher(RenewRequestFactory())
    }

    override fun resolveUrl(dataSource: VideoSource): String {
        // The source tag is stored in videoUrl on every call, before the http test.
        videoUrl = dataSource.getSourceTag()
        // Any URL containing "http" counts as remote; a local file path, for example, is returned
        // as it is without touching the cache.
        return if (dataSource.getOriginalUrl().contains("http")) {
            // A key derived from the original URL is set only when the source has none, so a key
            // the caller already set is kept.
            if (dataSource.getCacheKey() == null) {
                dataSource.setCacheKey(CacheKeyUtils.generateKey(dataSource.getOriginalUrl()))
            }

            chaosPlayerProcessor.open(application.applicationContext, VideoCacheManager.getCache(application), dataSource)
        } else {
            dataSource.getOriginalUrl()
        }
    }

    override fun prepareSource(dataSource: VideoSource?) {
        // Null sources and empty URLs are ignored; otherwise the original URL is preloaded,
        // whether or not it contains "http".
        if (TextUtils.isEmpty(dataSource?.getOriginalUrl())) {
            return
        }
        VideoCacheManager.getCache(application).preload(ProxyRequest(dataSource!!.getOriginalUrl()))
    }

    override fun getListener(): PlaybackListener = listener

    private inner class ListenerImpl : PlaybackListener {
        // The processor's report names: buffering ends (start) and starts (seekTo), the player is
        // prepared (setDecoder), the played source ends (stop).
        override fun start() = chaosPlayerProcessor.onBufferingEnd()

        override fun seekTo(position: Long) = chaosPlayerProcessor.onBufferingStart(position)

        override fun setDecoder() {
            chaosPlayerProcessor.onPrepared()
        }

        /**
         * Completion is reported with 0 and the duration read from videoDurationGetter at that
         * moment.
         */
        override fun stop() = chaosPlayerProcessor.onCompletion(0, videoDurationGetter.invoke())

        override fun updateProgress(position: Long, duration: Long) {
            // Cache hits reach the processor through its own cache listener.
            this@PlayerProxyImpl.chaosPlayerProcessor.onProgress(position, duration, false)
            VideoCacheManager.getCache(application).onPlayerProgress(this@PlayerProxyImpl.chaosPlayerProcessor)
        }

        override fun onStateChanged(playing: Boolean, seekComplete: Boolean) {
            // The processor takes the duration with each progress and completion report.
        }

        override fun reportError(position: Long, what: Int, extra: Int) {
            var errorInfo = "$what,$extra"
            // Only for what 802 with a player present is the decoder error appended: what 802 and
            // extra 5 give "802,5," followed by that error, while other codes give just
            // "what,extra".
            if (player != null && what == 802) {
                errorInfo += "," + player.getVideoDecoderError()
            }
            chaosPlayerProcessor.onError(position, errorInfo)
        }
    }

    class RenewRequestFactory : DispatchCallback {
        /**
         * Answers a renew with the request's own URL and ignores index; a null request gives null.
         */
        override fun renew(request: RenewRequest?, index: Int): RenewResponse? = request?.let {
            RenewResponse().apply {
                setUrl(it.getUrl())
            }
        }
    }
}
