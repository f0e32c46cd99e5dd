/*
 * Plays one feed's video in a CommunityVideoView, and handles its audio focus, tracking reports
 * and saved progress. playVideo stores the source and size and resets per-URL state only when the
 * URL changes. resumeOrStart then starts at once after full screen, or resumes only when
 * auto-start has been enabled. start requests audio focus, shows the non-Wi-Fi tip, registers the
 * player in PlayerCache and sends the start report (13000). It then schedules the progress report
 * (13003) at trackingTime, and onPauseClicked sends 13002. Progress is kept per feed id in
 * companion maps shared by all instances, as rebuffer count plus the fraction played.
 */
package com.renvozo.mtcommunity.widget.player

import android.content.Context
import android.media.AudioManager
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import analytics.report.ReportHelper
import androidx.collection.ArrayMap
import androidx.collection.SimpleArrayMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import cache.PlayerCache
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.detail.OnRefreshListener
import com.renvozo.mtcommunity.detail.ViewStateHolder
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtplayer.MediaInfo
import com.renvozo.music.MusicItemEntity
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ActivityUtils
import com.renvozo.util.ToggleState
import com.renvozo.util.VolumeUtils
import utils.NetworkUtils
import events.NetStateEvent
import logging.Logger2
import media.player.VideoSource
import org.greenrobot.eventbus.ThreadMode
import toast.ToastUtil

class VideoPlayerLayoutNew(context: Context, attrs: AttributeSet? = null) : CommunityVideoView(context, attrs) {
    /**
     * Null if the system service is not an AudioManager; every use goes through ?.
     */
    private val audioManager: AudioManager?
    private var mediaType = 0
    /**
     * Set from outside and consumed once by resumeOrStart, which clears it and starts playback.
     */
    private var playingInFullScreen = false
    /**
     * While true, a transient focus loss does not pause, and a pause click detaches with a cover
     * capture instead of pausing; that click clears it.
     */
    private var willEnterBackground = false
    //是否禁用自动播放
    private var disableAutoStart = true
    private val autoStartAllowed = true
    /**
     * Incremented on info code 13 and reset when the URL changes; it becomes the whole-number part
     * of saved progress.
     */
    private var rebufferCount = 0
    private var feedId: String? = null
    private var position = 0
    private var playCompleteListener: OnRefreshListener? = null
    private var mediaController2: CommunityMediaController? = null
    private var isResumeStart = false
    private var progress = 0f
    private var startProgress = 0f
    /**
     * Set on info code 2 and cleared by setCurrentUrl when the URL changes.
     */
    var hasStartPlay = false
    /**
     * Fixed at construction from the context type. In preview, volume is always 1.0 and focus is
     * requested whether or not ViewStateHolder reports inactive.
     */
    private var isInPreview = false //预览状态
    internal var audioControlTextView: AudioControlTextview? = null

    private var feedBean: FeedBean? = null
    /**
     * Milliseconds at which the progress report fires; -1 means none, which makes the scheduled
     * delay negative so nothing is posted.
     */
    private var trackingTime = -1
    /**
     * Time of the last non-Wi-Fi tip in start; for 3000 ms after it the low-volume check is
     * skipped.
     */
    private var lastNetWarnTime: Long = 0

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        initPlayer(context)
    }

    /**
     * trackingTime changes only when the first tracking bean exists: "5" gives 5000, an empty
     * value gives -1, and "abc" gives -1 and is logged. A null feed or an empty list keeps the
     * previous value.
     */
    fun setFeedBean(feedBean: FeedBean?) {
        this.feedBean = feedBean
        if (feedBean != null) {
            if (feedBean.videoPlayingTrackingBeans != null) {
                if (feedBean.videoPlayingTrackingBeans.size > 0) {
                    if (!TextUtils.isEmpty(feedBean.videoPlayingTrackingBeans[0].time)) {
                        try {
                            trackingTime = feedBean.videoPlayingTrackingBeans[0].time.toInt() * 1000
                        } catch (e: NumberFormatException) {
                            trackingTime = -1
                            Logger2.logError(e)
                        }

                    } else {
                        trackingTime = -1
                    }
                }
            }
        }
    }

    fun setMedia(mMedia: FeedMedia) {
        mMedia.height
        mMedia.width
    }

    override fun setMediaControllerView(view: View?) {
        // A null view keeps whatever controller was set before.
        if (view != null) {
            mediaController2 = CommunityMediaController(view)
            setMediaController(mediaController2)
        }
    }

    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { state ->
        when (state) {
            // Gain and other states fall through with no action; a permanent loss destroys the
            // player instead of pausing it.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (isPlaying && !willEnterBackground) {
                pause()
            }
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_NONE -> if (isPlaying) {
                destroy()
            }
        }
    }

    override fun onAttachedToWindow() {
        PugLog.printLevel1Format("MTXX-55883", "onAttachedToWindow")
        super.onAttachedToWindow()
        // Paired with unregister in onDetachedFromWindow so NetStateEvent is delivered only while
        // attached.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        PugLog.printLevel1Format("MTXX-55883", "onDetachedFromWindow")
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
        // Focus is given up after detaching, whether or not playback was stopped.
        requestAudioFocus(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(netStateEvent: NetStateEvent) {
        // On a connected mobile network the tip shows only while the toggle is off, and the toggle
        // then stays on. Later events stay silent, as does the tip in start.
        if (netStateEvent.isConnected() && !netStateEvent.isWifi()) {
            if (!ToggleState.isEnabled()) {
                ToggleState.setEnabled(true)
                ToastUtil.showResToast(R.string.meitu_community_4g_play_tips)
            }
        }
    }


    private fun resumeOrStart() {
        // The full-screen flag wins over disableAutoStart, and it uses start rather than resume,
        // so it runs even while already playing.
        if (playingInFullScreen) {
            playingInFullScreen = false
            start()
        } else if (!disableAutoStart) {
            resume()
            requestAudioFocus(!ViewStateHolder.isNotActive)
        }
    }

    /**
     * 保存播放进度
     */
    private fun saveProgress() {
        // Nothing is saved unless playing with a duration of at least 1000 ms.
        if (!isPlaying) return
        val duration = duration
        if (duration < 1000) {
            return
        }
        // Example: rebufferCount 2 at 30000 of 60000 ms gives 2.5. The rounded value goes to
        // progressMap and the raw one to progressCache, both keyed by feedId.
        progress = (rebufferCount + currentPosition * 1f / duration)
        progressMap.put(feedId, roundProgress(progress))
        progressCache.put(feedId, progress)
    }

    private fun roundProgress(progress: Float): Float {
        // Truncates to two decimals rather than rounding: 2.4567 becomes 245, then 2.45.
        return (progress * 100).toLong() * 1.0f / 100
    }

    fun resume() {
        // Already playing means no restart and no volume-icon refresh.
        if (isPlaying) return
        resetAudioControl()
        start()
    }

    // 与上次保存的url相同且不强制时不重置播放状态
    fun setCurrentUrl(url: String?, decodeRequired: Boolean) {
        // currentUrl lives in the companion, so it is shared by every instance. A view setting a
        // URL another view already set skips the reset unless decodeRequired is true.
        if (!decodeRequired && currentUrl != null && currentUrl == url) return
        currentUrl = url
        hasStartPlay = false
        rebufferCount = 0
        startProgress = 0f
    }

    private fun initPlayer(context: Context) {
        // Looping is on and autoplay off, so playback begins only through start.
        isInPreview = context is CommunityMediaPreviewActivity
        setLooping(true)
        setAutoPlay(false)
        setShowPlayButtonOnPause(false)
        setScreenOnWhilePlaying(true)
    }

    fun setPlayProgressView(progress: ProgressBar?) {
        if (progress != null) {
            if (mediaController2 != null) {
                mediaController2!!.setProgressBar(progress)
            }
        }
    }

    fun setPlayingInFullScreen(playingInFullScreen: Boolean) {
        this.playingInFullScreen = playingInFullScreen
    }

    fun playVideo(
            sourceTag: String?, url: String, cacheKey: String?,
            w: Int, h: Int, feedId: String, pos: Int
    ) {
        // An empty URL leaves the current source and state untouched.
        if (TextUtils.isEmpty(url)) return
        mTencentMusicReport.resetCount()
        setLayoutWidth(w)
        setLayoutHeight(h)
        this.feedId = feedId
        position = pos
        val dataSource = VideoSource(url, cacheKey)
        dataSource.setSourceTag(sourceTag)
        // dataSource must be assigned before resumeOrStart, because start dereferences it with !!.
        this.dataSource = dataSource
        setCurrentUrl(url, false)
        resumeOrStart()
    }

    private fun requestAudioFocus(request: Boolean) {
        // A request while ViewStateHolder reports inactive, outside preview, neither requests nor
        // abandons focus.
        if (request && (!ViewStateHolder.isNotActive || isInPreview)) {
            audioManager?.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
        if (!request) {
            audioManager?.abandonAudioFocus(audioFocusListener)
        }
    }

    fun hasDetailInfo(): Boolean {
        // Every ReportHelper call in this view is gated by this check.
        return if (feedBean != null && feedBean!!.detailInfo != null) {
            true
        } else false
    }

    fun pauseAndRelease() {
        // Progress is saved before destroy, because saveProgress needs the player still playing
        // and its duration.
        if (!isPlayerIdle) {
            saveProgress()
            destroy()
        }
        audioControlTextView?.pauseRotation()
        requestAudioFocus(false)
    }

    /**
     * 当点击了暂停
     */
    fun onPauseClicked() {
        audioControlTextView?.pauseRotation()
        saveProgress()
        // When leaving for the background or when pause() fails, the view captures a cover and
        // detaches. Otherwise it sends 13002, for example duration 15500 and position 7250 ms as
        // 15 and 7.25.
        if (willEnterBackground || !pause()) {
            captureCoverAndDetach(true)
            willEnterBackground = false
        } else {
            if (hasDetailInfo()) {
                var videoPauseUrls: Array<String>? = null
                if (feedBean!!.videoPauseTrackingBean != null) {
                    videoPauseUrls = feedBean!!.videoPauseTrackingBean.urls
                }
                ReportHelper.reportPlay(
                        feedBean!!.report,
                        videoPauseUrls,
                        "13002",
                        (duration / 1000).toInt(),
                        currentPosition / 1000f
                )
            }
            // Focus is abandoned only on the plain pause path.
            requestAudioFocus(false)
        }

        // Cleared on both paths so the progress report cannot fire after a pause click.
        removeCallbacks(endReportRunnable)
    }

    /**
     * 恢复播放显示出声音
     */
    fun updateVolume() {
        if (isInPreview) {
            setAudioVolume(1.0f)
        } else {
            // Volume follows ViewStateHolder.progress and focus follows its active state; start
            // calls this last.
            setAudioVolume(ViewStateHolder.progress)
            requestAudioFocus(!ViewStateHolder.isNotActive)
        }
    }

    override fun onSeekComplete(mp: MediaInfo, useHardwareClock: Boolean) {
        playCompleteListener?.onRefresh()
        // Example: detail screen flag 1 (else 2), a 30 s music duration sent as 30000, and list
        // position 0 sent as "1".
        if (feedBean != null && feedBean!!.musicBean != null) {
            val feed_flag = if (ActivityUtils.getActivity(this) is ImageDetailActivity) 1 else 2
            FeedEventReporter.reportMusicPlay(
                    feed_flag,
                    feedBean!!.musicBean.duration.toLong() * 1000,
                    "" + feedBean!!.musicID,
                    MusicItemEntity.getReportMusicSource(feedBean!!.musicBean.musicSource).toString(),
                    feedBean!!.feed_id,
                    "list",
                    "" + (feedBean!!.position + 1)
            )
        }
        super.onSeekComplete(mp, useHardwareClock)
    }

    override fun start() {
        requestAudioFocus(true)
        if (audioControlTextView != null) {
            audioControlTextView!!.updateRotation()
        }
        val isWifi = NetworkUtils.isWifi(context)
        // Off mobile data with the toggle off, the tip is shown, the toggle turns on and the
        // warning time is recorded. Later starts within 3000 ms skip the volume check.
        if (!ToggleState.isEnabled() && !isWifi) {
            ToggleState.setEnabled(true)
            ToastUtil.showResToast(R.string.meitu_community_4g_play_tips)
            lastNetWarnTime = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - lastNetWarnTime > 3000L) {
            VolumeUtils.isVolumeLow()
        }
        val dataSource = dataSource!!
        val url = dataSource.originalUrl
        // The start report is sent only when PlayerCache had no player for this URL before the
        // store call.
        val player = PlayerCache.find(url)
        val playerExisted = player != null
        PlayerCache.store(player, url)
        if (!playerExisted && hasDetailInfo()) {
            var currentPosition = currentPosition
            // A position equal to the duration is reported as 0. The value is captured before
            // super.start and sent 100 ms later.
            if (currentPosition == duration) {
                currentPosition = 0
            }
            postDelayed({
                ReportHelper.reportPlay(
                        feedBean!!.report,
                        feedBean!!.videoStartTrackingUrls,
                        "13000",
                        (duration / 1000).toInt(),
                        currentPosition / 1000f
                )
            }, 100)
        }
        // The progress report is scheduled after the player starts, and volume and focus are
        // applied last.
        super.start()
        scheduleEndReport()
        updateVolume()
    }

    private fun scheduleEndReport() {
        removeCallbacks(endReportRunnable)
        if (hasDetailInfo()) {
            var currentPosition = currentPosition
            if (currentPosition == duration) {
                currentPosition = 0
            }
            // Example: trackingTime 5000 at position 2000 posts after 3000 ms. A duration of 0
            // still schedules, but a trackingTime past a known duration or already passed does
            // not.
            val delayTime = (trackingTime - currentPosition).toLong()
            if (delayTime > 0 && (trackingTime <= duration || duration == 0L)) {
                postDelayed(endReportRunnable, delayTime)
            }
        }
    }

    private val endReportRunnable = Runnable { reportPlayingProgress() }

    private fun reportPlayingProgress() {
        var videoStopTrackingUrls: Array<String>? = null
        // 获取feed对应的上报list
        if (feedBean!!.videoPlayingTrackingBeans != null) {
            if (feedBean!!.videoPlayingTrackingBeans.size > 0) {
                videoStopTrackingUrls = feedBean!!.videoPlayingTrackingBeans.get(0).urls
            }
        }
        // The reported time is trackingTime in seconds, not the current position; nothing is sent
        // at position 0.
        if (currentPosition > 0) {
            ReportHelper.reportPlay(
                    feedBean!!.report,
                    videoStopTrackingUrls,
                    "13003",
                    (duration / 1000).toInt(),
                    trackingTime / 1000f
            )
        }
    }

    fun setIsResumeStart(resume: Boolean) {
        isResumeStart = resume
    }

    override fun onInfo(mp: MediaInfo, info: Int, extra: Int): Boolean {
        when (info) {
            2 ->  //标识渲染开始
                hasStartPlay = true
            13 -> {
                //标记缓冲次数
                rebufferCount++
            }
        }
        // Both codes still pass to the parent handler.
        return super.onInfo(mp, info, extra)
    }

    fun getMediaType(): Int {
        return mediaType
    }

    fun setMediaType(mediaType: Int) {
        this.mediaType = mediaType
    }

    fun setVideoPlayCompleteListener(playCompleteListener: OnRefreshListener?) {
        this.playCompleteListener = playCompleteListener
    }

    fun setDisableAutoStart(disableAutoStart: Boolean) {
        this.disableAutoStart = disableAutoStart
    }

    /**
     * 设置音量
     *
     * @param volume
     */
    fun setVolume(volume: Float) {
        setAudioVolume(volume)
    }

    fun setWillEnterBackGround(willEnterBackGround: Boolean) {
        willEnterBackground = willEnterBackGround
    }

    private fun resetAudioControl() {
        if (audioControlTextView != null) {
            audioControlTextView!!.refreshVolumeIcon()
        }
    }

    /**
     * All state here is shared across instances and keyed by feed id.
     */
    companion object ProgressHelper {
        private val maxTrackingTime = 900

        private var currentUrl: String? = null

        private val progressMap = ArrayMap<String, Float?>()
        private val progressCache = SimpleArrayMap<String, Float?>()

        fun getSavedProgress(player: VideoPlayerLayoutNew?, feedId: String?): Float {
            // remove makes the cached value readable once; later calls return 0 unless the player
            // adds live progress.
            var progress = progressCache.remove(feedId) ?: 0f

            if (player != null && player.isPlaying) {
                val currentPosition = player.currentPosition
                val rebufferCount = player.rebufferCount
                // One rebuffer is discounted, unless there are none. Example: 3 rebuffers at 20000
                // of 40000 ms adds 2 + 0.5 = 2.5 to the cached value.
                val rebuffer = if (rebufferCount >= 1) rebufferCount - 1 else rebufferCount
                progress += rebuffer + currentPosition * 1f / player.duration
            }
            return progress
        }

        fun getCachedProgress(feedId: String): Float {
            // Returns the two-decimal value without removing it; 0 when none was saved.
            return progressMap[feedId] ?: 0f
        }
    }
}
