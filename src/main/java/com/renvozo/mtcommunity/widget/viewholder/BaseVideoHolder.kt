/*
 * Base RecyclerView row that plays a muted, looping preview video over a cover image and reports
 * playback to a player proxy. Subclasses supply the cover, the optional badge icon and the
 * container; the video view is created lazily by startVideo or updateVideo and torn down by reset,
 * page destruction or a URL change. Once a video of at least three seconds has buffered or entered
 * state 5, a shared runnable seeks it back to zero every three seconds, so only its first three
 * seconds loop, while playedSeconds accumulates what was watched. The cover stays visible until
 * the player signals rendering and reappears on every pause or removal.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.favorites.CommunityFavoritesActivity
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkActivity
import com.renvozo.mtcommunity.tag.CommunityTagActivity
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.mtcommunity.widget.player.PlayerProxyImpl
import com.renvozo.mtcommunity.widget.player.PlayerProxy
import com.renvozo.mtcommunity.widget.player.listener
import com.renvozo.mtplayer.widget.MTVideoView
import com.renvozo.util.MediaPlayerUtil
import com.renvozo.pug.core.PugLog
import app.window.WindowInsetsUtils
import app.net.params.MelveBexLog
import app.network.ApiUrls
import app.abtest.AdConfig
import media.player.VideoSource
import utils.NetworkUtils
import display.DensityUtils
import kotlin.math.abs

abstract class BaseVideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView), LifecycleObserver {
    /**
     * Counts viewing in units of three-second loops: tickLoop adds position/3000 at each rewind
     * and each completion adds a whole 1.
     */
    @JvmField protected var playedSeconds = 0f
    @JvmField protected var thumbnail: ImageView
    /**
     * Badge icon that doubles as a loading spinner: an animation runs on it while buffering and is
     * cleared once playback proceeds or pauses.
     */
    @JvmField protected var videoFlagIv: ImageView? = null
    /**
     * Null until initVideoView runs and again after removeVideoView; most methods return early or
     * skip work while it is null.
     */
    @JvmField protected var videoView: MTVideoView? = null
    private var videoContainer: FrameLayout
    /**
     * Created together with each new video view; its lambdas read decoder and duration through
     * getVideoView, so they yield 0 once the view is gone.
     */
    private var playerProxy: PlayerProxy? = null
    /**
     * One runnable reused for every tick; it is removed from the queue before each new schedule so
     * repeated scheduling does not stack copies.
     */
    private var tickRunnable: Runnable? = null
    /**
     * Last state reported by the player; 0 means none since the view was created, and pauseVideo
     * treats 3 as already paused.
     */
    private var playState = 0

    init {
        thumbnail = findThumbnail(itemView)
        videoFlagIv = findVideoFlagIv(itemView)
        videoContainer = findVideoContainer(itemView)
        // Registration runs from a posted message and attaches this holder to the hosting
        // activity's lifecycle so onPause and onDestroy fire.
        itemView.post { registerLifecycleObserver(itemView) }
    }

    //注册生命周期监听
    private fun registerLifecycleObserver(itemView: View) {
        (itemView.context as AppCompatActivity).lifecycle.addObserver(this)
    }

    protected fun getVideoFlagIv(): ImageView? {
        return videoFlagIv
    }

    protected fun getPlayedSeconds(): Float {
        return playedSeconds
    }

    protected fun getVideoView(): MTVideoView? {
        return videoView
    }

    fun getThumbnail(): ImageView {
        return thumbnail
    }

    //初始化视频信息
    protected open fun initVideoView(videoWidth: Int, videoHeight: Int) {
        PugLog.info(TAG, "[${getLogId()}]: initVideoView + w :$videoWidth  h:$videoHeight")
        // A second call only resizes the existing view to the cover's current layout size.
        if (videoView == null) {
            playState = 0
            videoView = MTVideoView(itemView.context)
            playerProxy = PlayerProxyImpl(BaseApplication.getApplication(), {
                getVideoView()?.videoDecoder ?: 0
            }, { getVideoView()?.duration ?: 0L }, null)
            videoView!!.setDecoderConfigCopyFrom(MediaPlayerUtil.configurePlayerOptions(videoView!!.decoderConfigCopy))
            // Index 0 puts the video beneath any other children of the container, at the cover's
            // layout size.
            videoContainer.addView(videoView, 0,
                FrameLayout.LayoutParams(thumbnail.layoutParams.width, thumbnail.layoutParams.height))
            videoView!!.initPlayer(itemView.context, 1, false)
            videoView!!.setStreamType(2)
            videoView!!.setLayoutMode(1)
            videoView!!.setLayoutSize(thumbnail.layoutParams.width, thumbnail.layoutParams.height)
            videoView!!.setLooping(true)
            videoView!!.setAutoPlay(true)
            videoView!!.setAudioVolume(0f)
            // Videos under 3000 ms never get a tick, so each completion counts as one unit; for
            // longer ones schedule3Tick rearms the timer.
            videoView!!.setOnCompletionListener { player ->
                playedSeconds += 1f
                schedule3Tick(3000L)
                false
            }
            videoView!!.setOnPreparedListener { player ->
                playerProxy?.listener?.updateDecoder()
            }
            videoView!!.setOnPlayStateChangeListener { state ->
                PugLog.verbose(TAG, "[${getLogId()}]: setOnPlayStateChangeListener() -> state = $state")
                // Only the transition from 3 to 5 reports a (false, false) change; playState is
                // updated afterwards so the previous value is still visible here.
                if (playState == 3 && state == 5) {
                    playerProxy?.listener?.onPlayStateChanged(false, false)
                }
                playState = state
                // Entering state 5 stops the spinner and starts the three-second timer from the
                // current position.
                if (state == 5 && videoView != null) {
                    videoFlagIv?.clearAnimation()
                    startTickLoopVideo()
                }
                onPlayStateChange(state)
            }
            videoView!!.setOnInfoListener { player, what, extra ->
                if (what == 2) {
                    PugLog.verbose(TAG, "[${getLogId()}]: onStartRenderListener()")
                    // Cover width over height versus the video's: a 300x400 cover (0.75) with a
                    // 1080x1920 video (0.5625) differs by more than 0.001 and gets a black
                    // background, while 720x960 matches and gets none.
                    if (abs(thumbnail.width / thumbnail.layoutParams.height.toFloat() - videoWidth / videoHeight.toFloat()) > 0.001f) {
                        //视频比例与封面不一致时设置黑色背景
                        videoView?.setBackgroundResource(R.color.black)
                    } else {
                        videoView?.setBackgroundResource(0)
                    }
                    // The cover is hidden only here, on info 2; every other path makes it visible
                    // again.
                    thumbnail.visibility = View.INVISIBLE
                }
                // Info 2 and 13 are forwarded as the two flags of onPlayStateChanged.
                if (what == 2 || what == 13) {
                    playerProxy?.listener?.onPlayStateChanged(
                            what == 2,
                            what == 13
                    )
                }
                false
            }
            videoView!!.setOnErrorListener { player, what, extra ->
                playerProxy?.listener?.onError(player.currentPosition, what, extra)
                false
            }
            videoView!!.setOnBufferingProgressListener { player, progress ->
                PugLog.verbose(TAG, "[${getLogId()}]: OnBufferingProgress() -> progress = $progress")
                // At full buffer the timer resumes with what remains of the first three seconds,
                // e.g. position 1200 ms gives an 1800 ms delay.
                if (progress >= 100) {
                    videoFlagIv?.clearAnimation()
                    schedule3Tick(3000L - videoView!!.currentPosition)
                    playerProxy?.listener?.onStart()
                } else {
                    videoFlagIv?.apply {
                        //没有在转就开始转
                        if (animation == null || !animation.hasStarted()) {
                            playerProxy?.listener?.onSeek(player.currentPosition)
                            startAnimation(AnimationUtils.loadAnimation(itemView.context, R.anim.meitu_community_feed_item_video_ic_loading))
                        }
                    }
                    // The timer stays off during buffering and is rearmed only at 100 percent.
                    stopTickLoopVideo()
                }
            }
        } else {
            videoView!!.setLayoutSize(thumbnail.layoutParams.width, thumbnail.layoutParams.height)
        }
    }

    /** The list moved this row: a video no longer fully shown is paused. */
    open fun onVisibleChanged() {
        // Rows whose parent is not a RecyclerView are ignored.
        val recyclerView = itemView.parent as? RecyclerView ?: return
        if (!isVisibleInRecycler(recyclerView)) {
            pauseVideo()
        }
    }

    fun isVisibleInRecycler(recyclerView: RecyclerView): Boolean {
        // Both rects come from getGlobalVisibleRect, so they share screen coordinates and compare
        // directly.
        val hostRect = getVisibleRect(recyclerView)
        val coverRect = getCoverRect(thumbnail)

        // Playable only when the whole cover lies inside the host rect at full height.
        return hostRect.contains(coverRect) && coverRect.height() == thumbnail.height
    }

    open fun pauseVideo() {
        PugLog.info(TAG, "[${getLogId()}]: pauseVideo")
        // A view already in state 3 is not paused again, but the spinner is cleared and the cover
        // shown either way.
        if (videoView != null && playState != 3) {
            stopTickLoopVideo()
            onBeforeRemoveVideoView()
            videoView!!.pause()
            onPlayStateChange(3)
            // The paused position goes to the subclass; removeVideoView reports 0 there instead.
            onVideoPositionSaved(videoView!!.currentPosition)
        }
        videoFlagIv?.clearAnimation()
        thumbnail.visibility = View.VISIBLE
    }

    protected fun setPlayedSeconds(playedSeconds: Float) {
        this.playedSeconds = playedSeconds
    }


    /**
     * Builds the player if needed, then loads the URL through the proxy when the position is 0 or
     * resumes from a non-zero position; a view already playing is left untouched.
     */
    open fun startVideo(uniqueId: String?, videoUrl: String, overrideKey: String?, w: Int, h: Int) {
        PugLog.info(TAG, "[${getLogId()}]: startVideo")
        if (TextUtils.isEmpty(videoUrl)) {
            return
        }
        initVideoView(w, h)
        if (!videoView!!.isPlaying) {
            if (videoView!!.currentPosition == 0L) {
                val videoSource = VideoSource(videoUrl, overrideKey)
                videoSource.sourceTag = uniqueId
                videoView!!.videoPath = playerProxy!!.getPlayUrl(videoSource)
            } else {
                // On resume the cover stays up until the player reports rendering again.
                thumbnail.visibility = View.VISIBLE
                videoView?.resumePlayback()
            }
            // Volume is zeroed again on every start, keeping previews muted.
            videoView!!.setAudioVolume(0f)
            videoView!!.start()
            // onStart is reported here only for the first start after the view was created; later
            // ones come from the buffering listener.
            if (playState == 0) {
                playerProxy?.listener?.onStart()
            }
            // An invisible video view gets the spinner until buffering or state 5 clears it.
            if (videoView!!.visibility == View.INVISIBLE) {
                videoFlagIv?.startAnimation(AnimationUtils.loadAnimation(itemView.context, R.anim.meitu_community_feed_item_video_ic_loading))
            }
        }
    }

    open fun onPlayStateChange(playState: Int) {

    }

    protected open fun onBeforeRemoveVideoView() {

    }

    /**
     * 移除视频，展示视频缩略图
     */
    fun reset() {
        removeVideoView()
        // The thumbnail is shown again whenever it was hidden.
        if (thumbnail.visibility != View.VISIBLE) {
            thumbnail.visibility = View.VISIBLE
        }
    }

    //增加生命周期监听，页面退出时候销毁视频view
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun onDestroy() {
        // Going through removeVideoView also reports completion and saves position 0.
        removeVideoView()
    }

    //增加生命周期监听，页面退出时候视频暂停
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Only a playing video is paused; a missing or idle one keeps its state.
        videoView ?: return
        if (videoView!!.isPlaying) {
            pauseVideo()
        }
    }

    //更新视频
    fun updateVideo(uniqueId: String?, url: String?, overrideKey: String?, progress: Long, viewWidth: Int, viewHeight: Int) {
        // Every call clears the spinner and shows the cover; an empty URL hides the badge and
        // drops the video, zero progress drops the video but keeps the badge, and non-zero
        // progress prepares the video at that position.
        videoFlagIv?.clearAnimation()
        if (thumbnail.visibility != View.VISIBLE) {
            thumbnail.visibility = View.VISIBLE
        }
        if (TextUtils.isEmpty(url)) {
            PugLog.verbose(TAG, "[${getLogId()}]: update -> videoFlagIv GONE")
            videoFlagIv?.visibility = View.GONE
            removeVideoView()
        } else {
            videoFlagIv?.apply {
                visibility = View.VISIBLE
                setImageResource(R.drawable.meitu_community_icon_feed_video)
            }
            PugLog.debug(TAG, "[${getLogId()}]: update -> videoFlagIv VISIBLE")
            if (progress != 0L) {
                PugLog.debug(TAG, "[${getLogId()}]: update -> seekTo ${progress}ms")
                if (!TextUtils.isEmpty(url) && !shouldSkipVideo()) {
                    val videoSource = VideoSource(url, overrideKey)
                    videoSource.sourceTag = uniqueId
                    // Null while no proxy exists yet; the fallback after initVideoView asks the
                    // newly created proxy.
                    val videoUri = playerProxy?.getPlayUrl(videoSource)
                    // A different URL replaces the view instead of reusing it, so the old player
                    // is released first.
                    if (videoView != null && videoUri != videoView!!.videoPath) {
                        PugLog.debug(TAG, "[${getLogId()}]: update -> !videoUri.equals(videoView.getVideoUri()) -> removeVideoViewIfExists()")
                        removeVideoView()
                    }
                    initVideoView(viewWidth, viewHeight)
                    videoView!!.videoPath = videoUri ?: playerProxy?.getPlayUrl(videoSource)
                    videoView!!.seekTo(progress)
                    // Both the requested position and the player's position after the seek are
                    // reported.
                    playerProxy?.listener?.onProgress(progress, videoView!!.currentPosition)
                } else {
                    PugLog.debug(TAG, "[${getLogId()}]: update -> url == null -> removeVideoViewIfExists()")
                    removeVideoView()
                }
            } else {
                PugLog.debug(TAG, "[${getLogId()}]: update -> removeVideoViewIfExists()")
                removeVideoView()
            }
        }
    }

    /**
     * Returning true keeps updateVideo from preparing a video even with a non-zero progress.
     */
    protected open fun shouldSkipVideo(): Boolean {
        return false
    }

    /**
     * 也绑定数据
     */
    abstract fun onBind()

    /**
     * 是否自动播放
     */
    abstract fun isAutoPlayable(): Boolean

    /**
     * 是否可以播放视频
     */
    protected open fun canPlayVideo(): Boolean {
        // Returning false blocks only the three-second timer; startVideo still plays.
        return true
    }

    protected abstract fun findVideoContainer(itemView: View): FrameLayout

    protected abstract fun findThumbnail(itemView: View): ImageView

    protected abstract fun findVideoFlagIv(itemView: View): ImageView?

    /**
     * 日志中用于区分条目的标识
     */
    protected abstract fun getLogId(): Int

    /**
     * 记录当前播放位置
     */
    protected abstract fun onVideoPositionSaved(videoPosition: Long)

    /**
     * Does nothing without a view, when canPlayVideo is false, when videoFlag is 0 or less on a
     * restricted network, or for videos shorter than 3000 ms, which loop in full instead.
     */
    private fun schedule3Tick(delayMillis: Long) {
        videoView ?: return
        //开启定时
        if (!canPlayVideo()) {
            return
        }
        if (videoFlag <= 0 && NetworkUtils.isRestricted(BaseApplication.getApplication())) {
            return
        }
        //不足3秒不开启定时
        if (videoView!!.duration < 3000L) {
            return
        }
        if (tickRunnable != null) {
            videoView?.removeCallbacks(tickRunnable)
        } else {
            tickRunnable = Runnable { tickLoop() }
        }
        // A zero or negative delay means the first three seconds are already past, e.g. position
        // 3400 gives -400, so the rewind runs at once.
        if (delayMillis > 0L) {
            videoView?.postDelayed(tickRunnable, delayMillis)
        } else {
            tickRunnable?.run()
        }
    }

    /**
     * 3s 定时器
     */
    private fun tickLoop() {
        // The chain ends when the view is gone, the network gate applies or playback is not
        // running, since nothing reposts it in those cases.
        if (videoView == null) {
            return
        }
        if (videoFlag <= 0 && NetworkUtils.isRestricted(BaseApplication.getApplication())) {
            return
        }
        if (!videoView!!.isPlaying) {
            return
        }
        val currentPosition = videoView!!.currentPosition
        if (debugEnabled) {
            MelveBexLog.logDebug(TAG) { "startTickLoopVideo: 3秒循环" }
        }

        // Adds the share of three seconds actually played: a run at 3000 ms adds 1.0, a late one
        // at 4500 ms adds 1.5.
        playedSeconds += 1.0f * currentPosition / 3000L
        videoView?.seekTo(0)

        // Progress is reported as a jump from 0 to the position just after the seek.
        playerProxy?.listener?.onProgress(0, videoView!!.currentPosition)
        videoView?.postDelayed(tickRunnable, 3000)
    }

    /**
     * Completion is reported before release, while position and duration can still be read; then
     * the saved position is reset to 0 and the view detached and cleared.
     */
    private fun removeVideoView() {
        if (videoView != null) {
            stopTickLoopVideo()
            onBeforeRemoveVideoView()
            playerProxy?.listener?.onComplete(videoView!!.currentPosition,
                videoView!!.duration)
            videoView!!.release()
            onVideoPositionSaved(0)
            (videoView!!.parent as ViewGroup).removeView(videoView)
            videoView = null
        }
    }

    /**
     * Starts the timer for the remainder of the first three seconds from the current position.
     */
    private fun startTickLoopVideo() {
        if (videoView == null) {
            return
        }
        if (videoFlag <= 0 && NetworkUtils.isRestricted(BaseApplication.getApplication())) {
            return
        }
        val currentPosition = videoView!!.currentPosition
        schedule3Tick(3000L - currentPosition)
        if (debugEnabled) {
            MelveBexLog.logDebug(TAG) { "startTick: currentPosition = $currentPosition" }
        }
    }

    private fun stopTickLoopVideo() {
        // Logs only when debugEnabled is set and the view accepted the removal request.
        if (videoView?.removeCallbacks(tickRunnable) == true &&
                debugEnabled) {
            MelveBexLog.logDebug(TAG) { "stopTickLoopVideo: 暂停3秒计时" }
        }
    }

    companion object {
        private const val TAG = "BaseVideoHolder"

        //是否打开调试日志
        private val debugEnabled = ApiUrls.isPreview()

        /**
         * Read once when the companion initializes; a value of 0 or less lets a restricted network
         * block the timer.
         */
        private val videoFlag = AdConfig.instance.getVideoFlag()

        /**
         * In the four listed activities the top edge moves down by 48 dp plus the top inset, so
         * rows under that band are not counted as visible.
         */
        fun getVisibleRect(recyclerView: RecyclerView): Rect {
            val rect = Rect()
            recyclerView.getGlobalVisibleRect(rect)
            if (recyclerView.context is CommunityTopicsActivity ||
                    recyclerView.context is CommunityLandmarkActivity ||
                    recyclerView.context is CommunityTagActivity ||
                    recyclerView.context is CommunityFavoritesActivity) {
                rect.top += DensityUtils.dpToPx(48f) + WindowInsetsUtils.getTopInset()
            }
            return rect
        }

        fun getCoverRect(cover: ImageView): Rect {
            val rect = Rect()
            cover.getGlobalVisibleRect(rect)
            return rect
        }

        fun getVideoFlag(): Int = videoFlag
    }
}
