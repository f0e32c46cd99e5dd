package com.renvozo.mtcommunity.widget.player

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtplayer.widget.MediaController
import com.renvozo.mtplayer.widget.MediaGLSurfaceView
import com.renvozo.mtplayer.widget.MediaSurfaceView
import com.renvozo.mtplayer.widget.MediaTextureView
import com.renvozo.music.PlaybackReporter
import com.renvozo.pug.core.PugLog
import com.renvozo.util.MediaPlayerUtil
import app.player.VideoPlayer
import mediacontrol.MediaControllerView
import app.player.RenderView
import media.player.VideoSource
import com.renvozo.mtplayer.MediaInfo
import com.renvozo.mtplayer.Downloader
import com.renvozo.mtplayer.PlayerConfig
import cache.PlayerCache
import toast.ToastUtil
import utils.NetworkUtils
import storage.StorageUtil

/**
 * A FrameLayout that stacks a render view at index 0, a cover ImageView and an optional inflated
 * controller, and routes every player callback to the controller, the cover and the player proxy's
 * listener. Settings made while no player exists are kept in fields, and initPlayer replays them
 * onto each new player, so they can be set before or after start.
 */
open class CommunityVideoView : FrameLayout, MediaController.VideoPlayer,
    MediaInfo.OnPreparedListener, MediaInfo.OnBufferingUpdateListener,
    MediaInfo.OnSeekCompleteListener, MediaInfo.OnCompletionListener,
    MediaInfo.OnInfoListener, MediaInfo.OnErrorListener,
    MediaInfo.OnVideoSizeChangedListener, MediaInfo.OnPlayStateChangeListener {
    /**
     * Null until start creates or restores one; onError, captureCoverAndDetach and release set it
     * back to null.
     */
    var player: VideoPlayer? = null
        protected set
    /**
     * When null, the next start builds a new render view through createVideoView.
     */
    private var playerView: RenderView? = null
    /**
     * Raw value of the render_view attribute, or -1 when it is absent, which createVideoView
     * treats as a SurfaceView on newer SDKs.
     */
    private var renderViewType = 0
    private var controllerView: View? = null
    protected var mController: MediaController? = null
    protected var mCoverView: ImageView? = null
    private var coverSrcRect: Rect? = null
    private var coverDstRect: Rect? = null
    /**
     * Previous state seen by onPlayStateChanged, used to detect a direct change from state 3 to
     * state 5.
     */
    private var lastState = 0
    /**
     * Fraction of the view height, measured from the top; with the default 0, no touch at y ≥ 0
     * falls inside, so the listener never consumes an event.
     */
    private var touchShowControllerArea = 0f
    private var completionListener: MediaInfo.OnCompletionListener? = null
    private var errorListener: MediaInfo.OnErrorListener? = null
    private var preparedListener: MediaInfo.OnPreparedListener? = null
    private var playClickListener: OnClickListener? = null

    /**
     * 若视频被挂起，同Surface分离时置为true
     */
    protected var inBackground = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var maxLoadingTime: Long = 0
    /**
     * Stored so initPlayer can replay it; audioVolume below is replayed the same way, including
     * its initial 0.
     */
    private var playbackRate = 1f
    private var audioVolume = 0f
    /**
     * Written by onInfo from the rotation info event and only read there.
     */
    private var pendingRotation = 0
    private var currentRotation = 0

    /**
     * 是否自动修正视频方向
     */
    private var autoRotate = true
    private var looping = false
    private var autoPlay = true
    private var isSeeking = false
    private var screenOnWhilePlaying = false
    private var buffering = false

    /**
     * 视频下载器
     */
    private var downloader: Downloader? = null
    private var streamType = 0
    /**
     * Passed to the render view on every createVideoView call.
     */
    private var layoutMode = 1
    /**
     * Both this and layoutHeight stay -1 (unset) unless a setter is called; createVideoView
     * applies them only when both are positive.
     */
    private var layoutWidth = -1
    private var layoutHeight = -1
    private var showWatermark = false

    private var watermarkListener: WatermarkListener? = null
    /**
     * Gets media info on prepare, has its count increased on info 13, and is finished with the
     * current position in destroy.
     */
    protected var mTencentMusicReport = PlaybackReporter(4)
    private val playerConfig = PlayerConfig()
    /**
     * Built together with each player, in initPlayer or restorePlayer; its listener gets the
     * buffering, seek, state and error reports.
     */
    private var playerProxy: PlayerProxy? = null
    protected var dataSource: VideoSource? = null
        set(value) {
            field = value
            mController?.let {
                if (it is CommunityMediaController) {
                    it.setVideoUrl(value!!.proxyUrl)
                }
            }
        }

    /**
     * 暂停时是否显示播放按钮
     */
    private var showPlayButtonOnPause = true
    /**
     * Replayed by initPlayer through setNativeLogLevel.
     */
    private var nativeLogLevel = 8

    /**
     * 触摸点位于控制器显示区域比例（自顶部起）以内时交给控制器处理
     */
    private val touchListener =
        OnTouchListener { view: View, motionEvent: MotionEvent ->
            val videoHeight = height
            val controler = mController

            if (controler != null) {
                if (motionEvent.y < videoHeight * touchShowControllerArea) {
                    controler.show()
                    return@OnTouchListener true
                }
            }
            return@OnTouchListener false
        }

    /**
     * Only the XML constructor exists, so all setup runs through init with the inflation
     * attributes.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(
        context, attrs
    ) {
        init(context, attrs)
    }

    /**
     * Creates a player whose prepareAsync also releases the proxy listener after each prepare,
     * wires this view as every listener, attaches any existing render view, and then replays all
     * stored settings so a new player matches the old one.
     */
    private fun initPlayer() {
        player = object : VideoPlayer(playerConfig) {
            override fun prepareAsync() {
                super.prepareAsync()
                val proxy = playerProxy
                proxy?.listener?.release()
            }
        }
        // The lambdas read the player field at call time, so after onError nulls the field they
        // report 0 instead of the failed player's values.
        playerProxy = PlayerProxyImpl(
            BaseApplication.getApplication(),
            { player?.videoDecoder ?: 0 },
            { player?.duration ?: 0L },
            player?.mediaPlayer
        )
        setPlayerListeners(player!!)
        val view = playerView
        if (view != null) {
            player?.setRenderView(view)
        }
        setNativeLogLevel(nativeLogLevel)
        setStreamType(streamType)
        setMaxLoadingTime(maxLoadingTime)
        setPlaybackRate(playbackRate)
        setAudioVolume(audioVolume)
        setLooping(looping)
        setAutoPlay(autoPlay)
        setDownloader(downloader)
    }

    /**
     * The shared PlayerConfig is configured before any player is built from it; the controller
     * inflated by parseAttributes is then wrapped and attached.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        MediaPlayerUtil.configurePlayerOptions(playerConfig)
        parseAttributes(context, attrs)
        setMediaControllerView(controllerView)
    }

    private fun setPlayerListeners(player: VideoPlayer) {
        player.setOnPreparedListener(this)
        player.setOnBufferingUpdateListener(this)
        player.setOnSeekCompleteListener(this)
        player.setOnCompletionListener(this)
        player.setOnInfoListener(this)
        player.setOnErrorListener(this)
        player.setOnVideoSizeChangedListener(this)
        player.setOnPlayStateChangeListener(this)
    }

    /**
     * The cover and controller views are created only when attributes are given, so without them
     * mCoverView stays null and setCoverVisible has no view to change.
     */
    private fun parseAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            var typedArray: TypedArray = context
                .obtainStyledAttributes(attrs, R.styleable.CommunityVideoView)
            showWatermark = typedArray.getBoolean(R.styleable.CommunityVideoView_show_watermark, false)
            typedArray.recycle()
            typedArray = context
                .obtainStyledAttributes(attrs, com.renvozo.mtplayer.R.styleable.MTVideoView)
            renderViewType = typedArray.getInt(com.renvozo.mtplayer.R.styleable.MTVideoView_render_view, -1)

            //Cover
            mCoverView = ImageView(context)
            // Added before the controller, so the controller lies above the cover; the render view
            // added later at index 0 lies below both.
            addView(mCoverView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            setCoverVisible(false)

            //Controller
            val controllerLayoutId =
                typedArray.getResourceId(com.renvozo.mtplayer.R.styleable.MTVideoView_media_controller_layout, 0)
            if (controllerLayoutId != 0) {
                inflateControllerView(context, controllerLayoutId)
            }
            typedArray.recycle()
        }
    }

    /**
     * 更新屏幕常亮的状态
     * @param isOn 是否常亮
     */
    private fun updateKeepScreenOn(isOn: Boolean) {
        // Does nothing unless setScreenOnWhilePlaying(true) was called, and changes the flag only
        // when it differs, so each change is logged once.
        if (screenOnWhilePlaying) {
            if (isOn) {
                if (!this.keepScreenOn) {
                    keepScreenOn = true
                    PugLog.log("CommunityVideoView", "KeepScreenOn")
                }
            } else {
                if (this.keepScreenOn) {
                    setKeepScreenOn(false)
                    PugLog.log("CommunityVideoView", "CancelKeepScreenOn")
                }
            }
        }
    }

    private fun inflateControllerView(context: Context, resId: Int) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the root's XML layout params are dropped and addView gives
        // it FrameLayout's default params.
        controllerView = inflater.inflate(resId, null)
        addView(controllerView)
    }

    /**
     * Releases the player, removes the render view and recycles any saved snapshot; the cover and
     * controller views stay attached.
     */
    private fun release() {
        if (player != null) {
            player?.release()
            player = null
        }
        if (playerView != null) {
            removeView(playerView as View?)
            playerView = null
        }
        if (mBitmap != null && !mBitmap!!.isRecycled) {
            mBitmap!!.recycle()
            mBitmap = null
        }
    }

    private fun resetControllerAndCover() {
        if (mController != null) {
            mController?.setActive(false)
            mController?.reset()
        }
        setCoverVisible(true)
    }

    private fun stopPlayback() {
        // The position and duration are read before stop, so the listener sees the values at the
        // moment playback ends.
        if (playerProxy != null && playerProxy?.listener != null) {
            playerProxy?.listener?.onComplete(
                player?.currentPosition ?: 0L,
                player?.duration ?: 0L
            )
        }
        player?.stop()
        // Turns the controller off and shows the cover, so the view goes back to its idle look.
        resetControllerAndCover()
    }

    override fun onCompletion(mp: MediaInfo): Boolean {
        // An outside listener returning true takes over completely; otherwise the cover is shown
        // again and the controller turned off, and true is always returned.
        if (completionListener != null) {
            if (completionListener!!.onCompletion(mp)) {
                return true
            }
        }
        setCoverVisible(true)
        mController?.setActive(false)
        return true
    }

    /**
     * 缓冲未完成时显示加载进度，缓冲开始和结束时上报
     */
    override fun onBufferingUpdate(mp: MediaInfo, percent: Int) {
        // While seeking, reaching 100 keeps the loading indicator, because onSeekComplete hides it
        // instead.
        if (percent < 100) {
            mController?.showLoading(percent)
        } else if (!isSeeking) {
            mController?.hideLoading()
        }
        updateKeepScreenOn(true)
        // Reports a seek only when buffering starts: updates 40, 70, 100 with buffering false give
        // onSeek at 40, nothing at 70, then onStart at 100.
        if (!buffering && percent < 100) {
            playerProxy?.listener?.onSeek(mp.currentPosition)
        }
        if (percent >= 100) {
            // Fires on every update at 100 or above, not only when buffering ends.
            playerProxy?.listener?.onStart()
        }
        // Stored for the next update, so the first update below 100 after a full one counts as a
        // new buffering start.
        buffering = percent < 100
    }

    override fun onPrepared(mp: MediaInfo) {
        // The reporter gets the media info before the outside listener and the controller react.
        mTencentMusicReport.setMediaInfo(mp)
        if (preparedListener != null) {
            preparedListener?.onPrepared(mp)
        }
        showController()
        playerProxy?.listener?.updateDecoder()
    }

    override fun onSeekComplete(mp: MediaInfo, finished: Boolean) {
        // Cleared so a later full buffering update can hide the loading indicator again; the
        // indicator is hidden whether or not the seek finished.
        isSeeking = false
        mController?.hideLoading()
    }

    override fun onVideoSizeChanged(mp: MediaInfo, width: Int, height: Int, sarNum: Int, sarDen: Int) {
        videoWidth = width
        videoHeight = height
    }

    override fun onPlayStateChanged(state: Int) {
        // State 3 clears the keep-screen-on flag and state 4 sets it; other states leave it as it
        // is.
        when (state) {
            3 -> updateKeepScreenOn(false)
            4 -> updateKeepScreenOn(true)
            else -> {}
        }
        // Only a direct change from 3 to 5 is reported; any state in between breaks the match.
        if (lastState == 3 && state == 5) {
            playerProxy?.listener?.onPlayStateChanged(false, false)
        }
        lastState = state
    }

    override fun onError(mp: MediaInfo, what: Int, extra: Int): Boolean {
        // Seeking is cleared first, so a stuck seek cannot keep the loading indicator after the
        // error.
        isSeeking = false
        // An outside listener returning true skips the error view, the toasts and the teardown
        // below; otherwise false is returned after teardown.
        if (errorListener != null) {
            if (errorListener!!.onError(mp, what, extra)) {
                return true
            }
        }
        val innerController = mController
        if (innerController != null && innerController is CommunityMediaController) {
            innerController.showErrorView(true)
        }
        // The player is dropped here, so later calls see no player and the proxy lambdas report 0.
        // It is released at the end, once the error report has read it.
        val failedPlayer = player
        player = null
        playerProxy?.onPlayError(dataSource)
        resetControllerAndCover()
        // The storage toast needs both a network and less than 100 * 1024 available storage; with
        // no network the network toast shows whatever the storage.
        if (NetworkUtils.isNetworkAvailable(context) && StorageUtil.getAvailableStorage() < 100 * 1024) {
            ToastUtil.showResToast(R.string.storage_no_enough)
        } else {
            ToastUtil.showResToast(R.string.feedback_error_network)
        }
        // The position comes from the callback's MediaInfo, since the player field is already
        // null.
        playerProxy?.listener?.onError(mp.currentPosition, what, extra)
        if (failedPlayer != null) {
            // Releasing the player also releases its render view's surface, so the view goes too
            // and the next start makes a new one.
            failedPlayer.release()
            removeView(playerView as View?)
            playerView = null
        }
        return false
    }

    /**
     * getVideoRotation: 获取视频旋转度数
     *
     * @return 视频旋转度数
     */
    fun getVideoRotation(): Int = currentRotation

    /**
     * 更新视频方向
     *
     * @param rotation 视频方向
     */
    fun setVideoRotation(rotation: Int) {
        // Stored even without a render view, so createVideoView can apply it later; with a view
        // the frame is redrawn at once.
        currentRotation = rotation
        if (playerView != null) {
            playerView!!.setVideoRotation(rotation)
            updateDisplay()
        }
    }

    /**
     * 设置自动修正视频方向
     */
    fun setAutoRotate(autoRotate: Boolean) {
        this.autoRotate = autoRotate
    }

    /**
     * With no player these report not playing, not buffering, idle, and a position and duration of
     * 0.
     */
    override fun isPlaying(): Boolean = player?.isPlaying ?: false

    val isBuffering: Boolean
        get() = player?.isBuffering ?: false

    val isPlayerIdle: Boolean
        get() = player?.isIdle ?: true

    val videoUri: String?
        get() = dataSource?.originalUrl

    override fun getCurrentPosition(): Long = player?.currentPosition ?: 0L

    override fun getDuration(): Long = player?.duration ?: 0L

    /**
     * Info 2 hides the cover; info 4 carries a rotation in extra, which is cached by URL and
     * applied when autoRotate is on and it is non-zero; info 13 counts on the reporter. Info 2 and
     * 13 also go to the proxy listener, and false is always returned.
     */
    override fun onInfo(mp: MediaInfo, what: Int, extra: Int): Boolean {
        when (what) {
            2 -> setCoverVisible(false)
            4 -> {
                pendingRotation = extra
                if (autoRotate && extra != 0 && dataSource != null) {
                    saveRotation(dataSource!!.originalUrl, pendingRotation)
                    setVideoRotation(extra)
                }
            }
            13 -> mTencentMusicReport.increaseCount()
        }
        if (what == 2 || what == 13) {
            if (playerProxy?.listener != null) playerProxy?.listener?.onPlayStateChanged(
                what == 2,
                what == 13
            )
        }
        return false
    }

    override fun getLayoutMode(): Int = layoutMode

    /**
     * Stores the mode and applies it to the current render view at once.
     */
    override fun setLayoutMode(layoutMode: Int) {
        this.layoutMode = layoutMode
        playerView?.setLayoutMode(layoutMode)
    }

    /**
     * Only stores the mode; it reaches a render view at the next createVideoView.
     */
    fun setLayoutModeOnly(layoutMode: Int) {
        this.layoutMode = layoutMode
    }

    fun setMediaController(mediaController: MediaController?) {
        // A null controller with an inflated view attached removes that view and drops the
        // controller; a null with no view just clears the controller below.
        if (mediaController == null && controllerView != null) {
            this.mController = null
            removeView(controllerView)
            return
        }
        this.mController = mediaController
        if (mediaController != null) {
            this.mController?.setMediaPlayer(this)
            // The controller is enabled only if a player exists and is in an active state, so one
            // set before start begins disabled.
            this.mController?.setEnabled(player?.isActiveState ?: false)
            this.mController?.setOnTouchListener(touchListener)
        }
    }

    /**
     * 设置自定义视频控制层
     */
    open fun setMediaControllerView(controllerView: View?) {
        // A null view gives a null controller, which setMediaController handles as removal.
        setMediaController(controllerView?.let { MediaControllerView(it) })
    }

    fun setStreamType(type: Int) {
        streamType = type
        player?.setStreamMode(type)
    }

    fun setMaxLoadingTime(time: Long) {
        // The stored time reaches the player as its progress interval, both now and in initPlayer.
        maxLoadingTime = time
        if (player != null) {
            player!!.setProgressInterval(time)
        }
    }

    fun setPlaybackRate(rate: Float) {
        playbackRate = rate
        player?.setPlaybackRate(rate)
    }

    protected fun setAudioVolume(volume: Float) {
        audioVolume = volume
        player?.setAudioVolume(volume)
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
        player?.setLooping(looping)
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        player?.setAutoPlay(autoPlay)
    }

    /**
     * 设置视频下载器
     */
    fun setDownloader(downloader: Downloader?) {
        this.downloader = downloader
        player?.setDataResolver(downloader)
    }

    /**
     * Snapshot of the last frame from captureCoverAndDetach, drawn by onDraw until restorePlayer
     * or release recycles it.
     */
    private var mBitmap:Bitmap?=null

    /**
     * 截取视频封面，并将播放器与渲染View分离
     */
    fun captureCoverAndDetach(keepCover: Boolean) {
        // Only a player that is not idle is parked in PlayerCache under the original URL, so
        // restorePlayer can pick it up; an idle player stays in the field.
        if (player != null && !player!!.isIdle && dataSource != null) {
            inBackground = true
            PlayerCache.put(player, dataSource!!.originalUrl)
            player = null
        }
        if (playerView != null) {
            // A snapshot is taken only from a texture view and only when keepCover is true; other
            // render views are removed with no cover.
            if (keepCover && playerView is MediaTextureView) {
                val textureView = playerView as MediaTextureView
                if ((mBitmap != null) && !mBitmap!!.isRecycled) {
                    mBitmap!!.recycle()
                }

                if (textureView.height > 0) {
                    //最大宽度320
                    val scale = textureView.width.toFloat() / textureView.height
                    val maxWidth = 320
                    val bitmapWidth = Math.min(
                        maxWidth,
                        textureView.width
                    )
                    mBitmap = textureView.getBitmap(bitmapWidth, (bitmapWidth / scale).toInt())
                } else {
                    mBitmap = null
                }
                if (coverSrcRect == null) {
                    coverSrcRect = Rect()
                }
                if (coverDstRect == null) {
                    coverDstRect = Rect()
                }
                if (mBitmap == null) {
                    // Calls Rect.set(0, 0, 0, 0) through Kotlin's indexed assignment, giving an
                    // empty source when there is no bitmap.
                    coverSrcRect!![0, 0, 0] = 0
                } else {
                    coverSrcRect!![0, 0, mBitmap!!.width] = mBitmap!!.height
                }
                // The destination is the texture view's area in this view's coordinates, so the
                // snapshot covers the spot where the video was.
                textureView.getDrawingRect(coverDstRect)
                coverDstRect!!.offset(textureView.left, textureView.top)
            }
            removeView(playerView as View?)
            playerView = null
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Drawing after super.onDraw and before the children puts the snapshot below the cover and
        // the controller.
        super.onDraw(canvas)
        if ((mBitmap != null) && !mBitmap!!.isRecycled) {
            canvas.drawBitmap(mBitmap!!, coverSrcRect, coverDstRect!!, null)
        }
    }

    override fun pause(): Boolean {
        // Returns true only when a playing player was paused; the play button is updated only if
        // showPlayButtonOnPause is on.
        if (player != null && player!!.isPlaying) {
            player?.pause()
            mController?.let {
                if (showPlayButtonOnPause) {
                    it.updatePlayState(false)
                }
            }
            return true
        }
        return false
    }

    fun showCoverView(): ImageView {
        setCoverVisible(true)
        return mCoverView!!
    }

    fun updateDisplay() {
        player?.refreshFrame()
    }

    fun setCoverVisible(visible: Boolean) {
        // With watermarks on, the cover is never changed and the watermark is shown whenever the
        // cover would be hidden.
        if (showWatermark) {
            if (watermarkListener != null) {
                watermarkListener?.setWatermarkVisible(!visible)
            }
        } else {
            mCoverView?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun seekTo(mesc: Long) {
        val internalPlayer = player
        if (internalPlayer != null) {
            // Marked as seeking before the call, so a full buffering update before onSeekComplete
            // keeps the loading indicator.
            isSeeking = true
            internalPlayer.seekTo(mesc)
            // Reports the target and the position read right after the seek call, which can still
            // be the old one.
            playerProxy?.listener?.onProgress(mesc, internalPlayer.currentPosition)
        }
    }

    override fun start() {
        // A cached player for the same URL is reused first; only without one is a new player
        // built.
        restorePlayer()
        if (player == null) {
            initPlayer()
        }

        // A player is created even without a source; start returns here before any render view or
        // playback.
        if (dataSource == null) {
            return
        }

        if (playerView == null) {
            createVideoView(context, renderViewType)
        }

        // Already playing and not completed means nothing to do; a completed player hides the
        // cover and starts again.
        if (player!!.isPlaying && !player!!.isCompleted) {
            return
        }

        if (player!!.isCompleted) {
            setCoverVisible(false)
        }
        // The URL is resolved through the proxy on every start, so the player always gets the
        // proxy's current URL.
        player?.setDataSource(playerProxy!!.getPlayUrl(dataSource!!))
        player?.start()
        playClickListener?.onClick(this)
        mController?.let {
            it.updatePlayState(true)
            // The controller shows loading at 0 when the player is already buffering after start.
            if (player!!.isBuffering) {
                it.showLoading(0)
            }
        }
    }

    /**
     * 尝试复用播放器
     */
    fun restorePlayer() {
        // An idle cached player is ignored and the current player is kept; in every path the
        // snapshot is recycled and the background flag cleared.
        val p = PlayerCache.obtain(dataSource?.originalUrl)
        if (p != null) {
            if (p.isIdle) {
                return
            }
            player = p
            // Unlike initPlayer, these lambdas capture the cached player itself, not the field.
            playerProxy = PlayerProxyImpl(
                BaseApplication.getApplication(),
                { p.videoDecoder },
                { p.duration },
                p.mediaPlayer
            )
            setPlayerListeners(player!!)
            val view = playerView
            if (view != null) {
                player?.setRenderView(view)
            }

            setCoverVisible(false)
            if (mController != null) {
                mController?.setEnabled(true)
                mController?.setActive(true)
            }
        }
        if ((mBitmap != null) && !mBitmap!!.isRecycled) {
            mBitmap?.recycle()
            mBitmap = null
        }
        inBackground = false
    }

    fun setViewSize(width: Int, height: Int) {
        // Needs layoutParams to be set already, as it changes them in place before reassigning
        // them.
        val params = layoutParams
        params.width = width
        params.height = height
        layoutParams = params
        // The display size reaches the render view only when both sizes are positive.
        if (width > 0 && height > 0) {
            playerView?.setDisplaySize(width, height)
        }
    }

    fun setLayoutWidth(layoutWidth: Int) {
        this.layoutWidth = layoutWidth
    }

    fun setLayoutHeight(layoutHeight: Int) {
        this.layoutHeight = layoutHeight
    }

    fun createVideoView(context: Context, viewType: Int) {
        // The old display is detached from the player before the view is removed, so the player no
        // longer draws to it.
        if (playerView != null) {
            player?.setDisplay(null)
            val toRemove = playerView as View
            playerView = null
            removeView(toRemove)
        }
        renderViewType = viewType
        val targetView: RenderView
        val view: View
        // Up to SDK M a texture view is always used; later, type 1 is a texture view, 2 a GL
        // surface view, and any other value, including -1, a surface view.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            val textureView = MediaTextureView(context)
            view = textureView
            targetView = textureView
        } else {
            when (viewType) {
                1 -> {
                    val textureView = MediaTextureView(context)
                    view = textureView
                    targetView = textureView
                }
                2 -> {
                    val glSurfaceView = MediaGLSurfaceView(context)
                    view = glSurfaceView
                    targetView = glSurfaceView
                }
                else -> {
                    val surfaceView = MediaSurfaceView(context)
                    view = surfaceView
                    targetView = surfaceView
                }
            }
        }

        // Index 0 keeps the render view below the cover and the controller.
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        lp.gravity = Gravity.CENTER
        addView(view, 0, lp)
        playerView = targetView
        if (player != null) {
            player?.setRenderView(targetView)
        }
        // A rotation of 0 is refilled from the cache for this URL, so a rotation seen earlier in
        // the process survives a new view; a rotation of 90 already set is kept.
        if (currentRotation == 0) {
            currentRotation = getRotation(dataSource?.originalUrl)
        }
        setVideoRotation(currentRotation)
        setLayoutMode(layoutMode)
        if (layoutWidth > 0 && layoutHeight > 0) {
            setViewSize(layoutWidth, layoutHeight)
        }
    }

    fun showController() {
        // Enabling happens before show, so the controller takes input as soon as it appears.
        if (mController != null) {
            mController?.setEnabled(true)
            mController?.show()
        }
    }

    /**
     * 手动释放播放器
     */
    fun destroy() {
        // The position is read before stopPlayback and release clear the player; afterwards it
        // would be 0.
        mTencentMusicReport.finish(getCurrentPosition())
        stopPlayback()
        release()
        updateKeepScreenOn(false)
    }

    fun setOnErrorListener(listener: MediaInfo.OnErrorListener) {
        errorListener = listener
    }

    fun setOnCompletionListener(listener: MediaInfo.OnCompletionListener) {
        completionListener = listener
    }

    fun setNativeLogLevel(logLevel: Int) {
        nativeLogLevel = logLevel
        player?.setLogLevel(logLevel)
    }

    fun setScreenOnWhilePlaying(screenOnWhilePlaying: Boolean) {
        this.screenOnWhilePlaying = screenOnWhilePlaying
    }

    fun setShowPlayButtonOnPause(showPlayButtonOnPause: Boolean) {
        this.showPlayButtonOnPause = showPlayButtonOnPause
    }

    fun setWatermarkListener(listener: WatermarkListener) {
        watermarkListener = listener
    }

    fun setOnPlayListener(listener: OnClickListener) {
        playClickListener = listener
    }

    fun setOnPreparedListener(listener: MediaInfo.OnPreparedListener?) {
        preparedListener = listener
    }

    interface WatermarkListener {
        fun setWatermarkVisible(visible: Boolean)
    }

    fun setTouchShowControllerArea(area: Float) {
        touchShowControllerArea = area
    }

    companion object {
        /**
         * Shared by every instance for the life of the process and keyed by the URL's hashCode, so
         * URLs with equal hashes share one entry.
         */
        private val rotationCache = SparseIntArray()

        fun saveRotation(key: String?, rotation: Int) {
            // A rotation of 0 is never stored, so an entry is never reset to 0; a non-zero
            // rotation needs a non-null key.
            if (rotation != 0) {
                rotationCache.put(key!!.hashCode(), rotation)
            }
        }

        fun getRotation(key: String?): Int {
            // An empty cache or an empty key gives 0, and SparseIntArray also gives 0 for a key it
            // does not hold.
            return if (rotationCache.size() == 0 || TextUtils.isEmpty(key)) {
                0
            } else rotationCache[key!!.hashCode()]
        }
    }
}
