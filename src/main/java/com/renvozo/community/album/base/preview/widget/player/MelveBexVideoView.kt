/*
 * Shows a video inside a FrameLayout that stacks a hidden cover ImageView, a render view inserted
 * later at index 0, and an inflated controller layout on top. Player callbacks update the
 * controller, the cover and keep-screen-on, and they report progress, state and errors to the
 * listener of a SourceResolver. initPlayer must run before any other call, because controller,
 * player and playerProxy are assigned only there. After setVideoSource stores a VideoSource,
 * start() creates the render view if needed, binds this view as the player's listener, sets the
 * data source from playerProxy.resolveUrl and starts playback. A rotation reported by the player
 * is cached per URL so that a recreated render view can apply it again.
 */
package com.renvozo.community.album.base.preview.widget.player

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import com.renvozo.community.album.base.R
import com.renvozo.community.album.base.util.AlbumLogger
import com.renvozo.community.album.base.util.NetworkUtil
import com.renvozo.community.album.base.util.toast
import com.renvozo.mtplayer.Downloader
import com.renvozo.mtplayer.MediaInfo
import com.renvozo.mtplayer.PlayerConfig
import com.renvozo.mtplayer.widget.MediaController
import com.renvozo.mtplayer.widget.MediaGLSurfaceView
import com.renvozo.mtplayer.widget.MediaSurfaceView
import com.renvozo.mtplayer.widget.MediaTextureView
import app.player.RenderView
import app.player.VideoPlayer
import media.player.VideoSource
import cache.PlayerCache
import utils.NetworkUtils
import kotlin.math.min

class MelveBexVideoView constructor(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs), MediaController.VideoPlayer,
    MediaInfo.PlayerListener, MediaInfo.OnPreparedListener,
    MediaInfo.OnBufferingUpdateListener, MediaInfo.OnCompletionListener,
    MediaInfo.OnInfoListener, MediaInfo.OnSeekCompleteListener,
    MediaInfo.OnErrorListener, MediaInfo.OnPlayStateChangeListener, MediaInfo.OnVideoSizeChangedListener {

    /**
     * Companion state is shared by every instance, so a rotation found by one view is reused by
     * another view showing the same URL, and the network warning appears once for all views.
     */
    companion object {
        // Rotation reported for a video, keyed by the hash of its URL
        private val rotationCache = SparseIntArray()
        private var netWarnShown = false

        /**
         * A rotation of zero is not stored. A nonzero rotation needs a non-null url, or the !!
         * throws. URLs with the same hashCode share one entry.
         */
        fun saveRotation(url: String?, rotation: Int) {
            if (rotation != 0) {
                rotationCache.put(url!!.hashCode(), rotation)
            }
        }

        /**
         * Returns 0 for a null or empty url, for an empty cache, and for a missing key, because
         * SparseIntArray.get defaults to 0.
         */
        fun getRotation(url: String?): Int {
            return if (rotationCache.size() != 0 && !TextUtils.isEmpty(url)) {
                rotationCache.get(url!!.hashCode())
            } else {
                0
            }
        }
    }

    /**
     * Either supplied to initPlayer or built by createPlayer.
     */
    lateinit var player: VideoPlayer
    /**
     * Built in initPlayer around the player's mediaPlayer. Its getListener() receives the
     * progress, buffering, state and error reports made throughout this class.
     */
    private lateinit var playerProxy: SourceResolver

    /**
     * Configured in the init block before any view is created. It is used only when createPlayer
     * builds the player.
     */
    private val playerOptions = PlayerConfig()
    private var coverView: ImageView? = null
    private lateinit var controller: MelveBexMediaController
    private lateinit var controllerView: View
    private var renderView: RenderView? = null
    /**
     * 1 selects a texture view, 2 selects a GL surface view, and any other value selects a surface
     * view. The attribute defaults to -1.
     */
    private var renderType = 0
    private var downloader: Downloader? = null

    /**
     * The last state seen by onPlayStateChanged, kept to detect a change from 3 straight to 5.
     */
    private var playState = 0
    /**
     * Kept so that a newly created render view gets the same layout mode again.
     */
    private var layoutMode = 1
    private var infoRotation = 0
    private var videoRotation = 0
    /**
     * Set when seekAndStart issues a seek and cleared by onSeekComplete or onError. While it is
     * set, a 100% buffering update leaves the buffering indicator shown.
     */
    private var seeking = false
    /**
     * True when the last buffering update was below 100, so the listener's seekTo fires only on
     * the first update of a buffering spell.
     */
    private var buffering = false

    private var videoSource: VideoSource? = null
    internal var path: String? = null

    var onPlayStateChangeListener: MediaInfo.OnPlayStateChangeListener? = null
    var onCompletionListener: MediaInfo.OnCompletionListener? = null

    /**
     * The next three values are cached so createPlayer and later calls can apply them again.
     */
    private var looping = false
    private var autoPlay = true
    private var showControllerOnPause = true
    /**
     * longPressing is true while a finger is down. longPressHandled tells the next ACTION_UP not
     * to toggle the controller.
     */
    private var longPressing = false
    private var longPressHandled = false
    private val longPressRunnable = object : Runnable {
        override fun run() {
            onLongPressTimeout()
        }
    }
    var onControllerStateChangedListener: ((Boolean) -> Unit)? = null
    var onCoverVisibilityChangedListener: ((ImageView, Boolean) -> Unit)? = null
    var onLongClickControllerListener: OnLongClickListener? = null
    /**
     * While false, start() pauses instead of playing, and a completed buffer pauses playback.
     */
    var pageVisible = true

    /**
     * The cover is added first and the controller second. createRenderView later inserts the
     * render view at index 0, below both.
     */
    init {
        configureOptions(playerOptions)
        init(context, attrs)
    }

    @SuppressLint("CustomViewStyleable")
    private fun init(context: Context, attrs: AttributeSet?) {
        val view = ImageView(context)
        this.coverView = view
        addView(view, -1, -1)
        setCoverVisible(false)
        if (attrs != null) {
            val array =
                context.obtainStyledAttributes(attrs, com.renvozo.mtplayer.R.styleable.MTVideoView)
            this.renderType =
                array.getInt(com.renvozo.mtplayer.R.styleable.MTVideoView_render_view, -1)
            val resourceId = array.getResourceId(
                com.renvozo.mtplayer.R.styleable.MTVideoView_media_controller_layout,
                R.layout.private_album_preview_media_controller_layout
            )
            // attachToRoot is false, so the layout gets params from this parent but is added
            // explicitly below.
            this.controllerView =
                LayoutInflater.from(context).inflate(resourceId, this, false)
            array.recycle()
        } else {
            this.controllerView =
                LayoutInflater.from(context).inflate(R.layout.private_album_preview_media_controller_layout, this, false)
        }
        addView(this.controllerView)
    }

    private fun configureOptions(options: PlayerConfig): PlayerConfig {
        options.setOption(1, false).setOption(2, false).setEnabled(true)
        return options
    }

    /**
     * GONE lets the cover take no layout space. The listener is notified on every call, even when
     * the visibility does not change.
     */
    private fun setCoverVisible(visibility: Boolean) {
        val view = this.coverView
        if (view != null) {
            view.visibility = if (visibility) View.VISIBLE else View.GONE
        }
        if (coverView != null && onCoverVisibilityChangedListener != null) {
            onCoverVisibilityChangedListener?.invoke(this.coverView!!, visibility)
        }
    }

    /**
     * Detaches the old render view from the player before removing it. On API M and below, a
     * texture view is always used, so renderType 2 on M still gives MediaTextureView. The display
     * size is read from this view's layoutParams, so the view must already have them. A rotation
     * left at 0 is looked up in the cache by the source's original URL, and both rotation and
     * layout mode are applied to the fresh view.
     */
    private fun createRenderView(context: Context, renderType: Int) {
        if (renderView != null) {
            player.setDisplay(null)
            val rv = renderView as View
            renderView = null
            removeView(rv)
        }
        this.renderType = renderType
        val newRenderView: RenderView = when {
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ->
                MediaTextureView(context)
            renderType == 1 -> MediaTextureView(context)
            renderType == 2 -> MediaGLSurfaceView(context)
            else -> MediaSurfaceView(context)
        }
        val view = newRenderView as View
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        newRenderView.setDisplaySize(layoutParams.width, layoutParams.height)
        lp.gravity = Gravity.CENTER
        addView(view, 0, lp)
        this.renderView = newRenderView
        player.setRenderView(newRenderView)
        if (videoRotation == 0) {
            videoRotation = getRotation(videoSource?.originalUrl)
        }
        setVideoRotation(videoRotation)
        setLayoutMode(layoutMode)
    }

    // Long press is detected by hand so that a plain tap toggles the controller
    private fun handleTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                longPressing = true
                removeCallbacks(longPressRunnable)
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_UP -> {
                longPressing = false
                if (longPressHandled) {
                    longPressHandled = false
                } else {
                    if (controller.isShowing()) {
                        controller.hide()
                    } else {
                        controller.show()
                    }
                    onControllerStateChangedListener?.invoke(controller.isShowing())
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                longPressing = false
                longPressHandled = false
            }
        }
        return true
    }

    /**
     * Acts only if the finger is still down. Child 0 is the render view when one exists, otherwise
     * the cover.
     */
    private fun onLongPressTimeout() {
        if (longPressing && onLongClickControllerListener != null) {
            longPressHandled = true
            onLongClickControllerListener!!.onLongClick(getChildAt(0))
        }
    }

    /**
     * Every prepareAsync also stops the proxy listener. That relies on playerProxy, which
     * initPlayer assigns only after this method returns. controller must already exist, and the
     * looping, autoPlay and downloader fields are applied to the new player.
     */
    private fun createPlayer() {
        this.player = object : VideoPlayer(this.playerOptions) {
            override fun prepareAsync() {
                super.prepareAsync()
                playerProxy.getListener().stop()
            }
        }
        setLooping(this.looping)
        controller.setMediaPlayer(this)
        controller.setEnabled(player.isActiveState)
        if (renderView != null) {
            player.setRenderView(renderView)
        }
        setAutoPlay(this.autoPlay)
        setDownloader(this.downloader)
    }

    /**
     * Called on every start(), so a player passed to initPlayer also reports to this view before
     * playback.
     */
    private fun bindPlayerListeners(player: VideoPlayer) {
        player.setOnPreparedListener(this)
        player.setOnBufferingUpdateListener(this)
        player.setOnSeekCompleteListener(this)
        player.setOnCompletionListener(this)
        player.setOnInfoListener(this)
        player.setOnErrorListener(this)
        player.setOnVideoSizeChangedListener(this)
        player.setOnPlayStateChangeListener(this)
    }

    private fun setDownloader(downloader: Downloader?) {
        this.downloader = downloader
        player.setDataResolver(downloader)
    }

    /**
     * The value is kept even without a render view so that createRenderView can apply it.
     * refreshFrame redraws the current frame with the new rotation.
     */
    private fun setVideoRotation(rotation: Int) {
        videoRotation = rotation
        if (renderView != null) {
            renderView?.setVideoRotation(rotation)
            syncPlayer()
        }
    }

    private fun releasePlayer() {
        player.release()
        if (renderView != null) {
            removeView(renderView as View?)
            renderView = null
        }
    }

    private fun syncPlayer() {
        player.refreshFrame()
    }

    private fun stopAndShowCover() {
        controller.setPlaying(false)
        controller.hide()
        this.setCoverVisible(true)
    }

    /**
     * The seek is skipped when the position already matches, so seeking is not left set while
     * waiting for a seek completion. For example, setVideoSource with resetStatus calls this with
     * (0, false): it seeks to 0 only if needed and does not start.
     */
    private fun seekAndStart(position: Long, autoPlay: Boolean) {
        if (position != player.currentPosition) {
            seeking = true
            player.seekTo(position)
        }
        if (autoPlay) {
            player.start()
            controller.setPlaying(true)
        }
    }

    /**
     * Reports the position and duration to the proxy listener before the player is stopped.
     */
    private fun stopPlayback() {
        playerProxy.getListener().updateProgress(player.currentPosition, player.duration)
        player.stop()
        stopAndShowCover()
    }

    /**
     * Changes the flag only on a real transition, so each log line marks a change.
     */
    private fun keepScreenOn(keepScreenOn: Boolean) {
        if (keepScreenOn) {
            if (!this.keepScreenOn) {
                this.keepScreenOn = true
                AlbumLogger.logInfo(false, "MelveBexVideoView") { "KeepScreenOn" }
            }
        } else {
            if (this.keepScreenOn) {
                this.keepScreenOn = false
                AlbumLogger.logInfo(false, "MelveBexVideoView") { "CancelKeepScreenOn" }
            }
        }
    }

    /**
     * Enables the controller whatever the player's active state is.
     */
    fun showController() {
        controller.setEnabled(true)
        controller.show()
    }

    override fun onCompletion(mp: MediaInfo): Boolean {
        setCoverVisible(true)
        controller.setPlaying(false)
        onCompletionListener?.onCompletion(mp)
        return true
    }

    /**
     * Trace: 40% with buffering false shows 40, sends the current position to the listener's
     * seekTo and sets buffering. A later 70% only updates the progress. At 100%, if not seeking,
     * the view pauses when the page is hidden and hides the indicator; in either case the
     * listener's start() is called and buffering is cleared.
     */
    override fun onBufferingUpdate(mp: MediaInfo, percent: Int) {
        if (percent < 100) {
            controller.setBufferingProgress(percent)
        } else if (!seeking) {
            if (!pageVisible) {
                player.pause()
            }
            controller.hideBuffering()
        }
        if (pageVisible && player.isPlaying) {
            keepScreenOn(true)
        }
        if (!buffering && percent < 100) {
            playerProxy.getListener().seekTo(mp.currentPosition)
        }
        if (percent >= 100) {
            playerProxy.getListener().start()
        }
        buffering = percent < 100
    }

    override fun onPrepared(mp: MediaInfo) {
        showController()
        playerProxy.getListener().setDecoder()
    }

    override fun onVideoSizeChanged(mp: MediaInfo, width: Int, height: Int, sarNum: Int, sarDen: Int) {}

    override fun onSeekComplete(mp: MediaInfo, completed: Boolean) {
        seeking = false
        controller.hideBuffering()
    }

    /**
     * State 3 releases keep-screen-on and state 4 sets it. A direct change from 3 to 5 is reported
     * as onStateChanged(false, false) before playState is updated.
     */
    override fun onPlayStateChanged(state: Int) {
        when (state) {
            3 -> keepScreenOn(false)
            4 -> keepScreenOn(true)
        }
        if (playState == 3 && state == 5) {
            playerProxy.getListener().onStateChanged(false, false)
        }
        playState = state
        onPlayStateChangeListener?.onPlayStateChanged(state)
    }

    /**
     * Clears seeking, asks the proxy to prepare the source again and shows the cover. The toast
     * appears only without a connection. Returns false.
     */
    override fun onError(mp: MediaInfo, what: Int, extra: Int): Boolean {
        seeking = false
        controller.firstShowPending = true
        playerProxy.prepareSource(videoSource)
        this.stopAndShowCover()
        if (!NetworkUtils.isNetworkConnected(context)) {
            toast(context, R.string.private_album_net_error)
        }
        playerProxy.getListener().reportError(mp.currentPosition, what, extra)
        return false
    }

    override fun onInfo(mp: MediaInfo, what: Int, extra: Int): Boolean {
        // Info code 4 carries the video rotation in extra
        if (what == 4) {
            infoRotation = extra
            if (extra != 0 && videoSource != null) {
                saveRotation(videoSource!!.originalUrl, infoRotation)
                setVideoRotation(extra)
            }
        }
        // Codes 2 and 13 both hide the cover, and the listener is told which of the two arrived
        // through two flags.
        if (what == 2 || what == 13) {
            setCoverVisible(false)
            playerProxy.getListener().onStateChanged(what == 2, what == 13)
        }
        return false
    }

    override fun getCurrentPosition(): Long {
        return player.currentPosition
    }

    override fun getDuration(): Long {
        return player.duration
    }

    override fun isPlaying(): Boolean {
        return player.isPlaying
    }

    override fun getLayoutMode(): Int {
        return layoutMode
    }

    /**
     * Showing the cover is a side effect of fetching it.
     */
    fun getCoverView(): ImageView {
        setCoverVisible(true)
        return coverView!!
    }

    /**
     * The controller is created first because createPlayer uses it. The proxy's lambdas read
     * this.player on each call instead of capturing the player.
     */
    fun initPlayer(player: VideoPlayer?) {
        this.controller = MelveBexMediaController(this.controllerView, this)
        if (player == null) {
            createPlayer()
        } else {
            this.player = player
        }
        val applicationContext = context.applicationContext as Application
        val mediaPlayer = this.player.mediaPlayer
        this.playerProxy = PlayerProxyImpl(
            applicationContext, { this.player.videoDecoder }, { this.player.duration }, mediaPlayer
        )
        controller.setMediaPlayer(this)
        controller.controlsVisible = true
        controller.setEnabled(this.player.isActiveState)
        controllerView.setOnTouchListener { v, event -> handleTouch(v, event) }
    }

    /**
     * Returns false when nothing was playing. The play icon is hidden only when
     * showControllerOnPause is set.
     */
    override fun pause(): Boolean {
        if (player.isPlaying) {
            player.pause()
            if (showControllerOnPause) {
                controller.setPlayIconVisible(false)
            }
            return true
        }
        return false
    }

    /**
     * Uses the same once-only flag as start(), so at most one of the two warnings appears.
     */
    fun showAutoPlayWarning() {
        if (isPlaying && !netWarnShown) {
            toast(context, R.string.private_album_net_warn_auto_play)
            netWarnShown = true
        }
    }

    /**
     * A seek from the controller always resumes playback.
     */
    override fun seekTo(position: Long) {
        seekAndStart(position, true)
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        player.setAutoPlay(autoPlay)
    }

    override fun setLayoutMode(layoutMode: Int) {
        this.layoutMode = layoutMode
        renderView?.setLayoutMode(layoutMode)
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
        player.setLooping(looping)
    }

    /**
     * With the page hidden, this only pauses. On a connection that is not Wi-Fi, the warning
     * appears once. Without a source, it returns early. The data source is set and playback
     * started only when the player is not playing or has completed; otherwise only the listeners
     * are bound again.
     */
    override fun start() {
        if (!pageVisible) {
            player.pause()
        } else {
            if (NetworkUtil.isNetworkConnected(context) && !NetworkUtil.isWifiConnected(context) && !netWarnShown) {
                toast(context, R.string.private_album_net_warn_auto_play)
                netWarnShown = true
            }
            if (videoSource == null) {
                return
            }
            if (renderView == null) {
                createRenderView(context, renderType)
            }
            bindPlayerListeners(player)
            if (!player.isPlaying || player.isCompleted) {
                if (player.isCompleted) {
                    setCoverVisible(false)
                } else if (coverView != null && coverView!!.visibility == View.VISIBLE) {
                    setCoverVisible(false)
                }
                player.setDataSource(playerProxy.resolveUrl(videoSource!!))
                player.start()
                controller.setPlayIconVisible(true)
                if (player.isBuffering) {
                    controller.setBufferingProgress(0)
                }
            }
        }
    }

    /**
     * Stops and reports progress, releases the player and removes the render view, then clears
     * keep-screen-on. Nothing shown here recreates the player afterwards.
     */
    fun release() {
        stopPlayback()
        releasePlayer()
        keepScreenOn(false)
    }

    /**
     * A render view is recreated only if one existed, giving a new surface with rotation and
     * layout mode applied again.
     */
    fun resetPlayback() {
        stopPlayback()
        player.reset()
        if (renderView != null) {
            createRenderView(context, renderType)
        }
    }

    /**
     * Does nothing while the player is idle.
     */
    fun resumePlayback() {
        if (!player.isIdle) {
            setCoverVisible(false)
            controller.setEnabled(true)
            controller.setPlaying(true)
            controller.hideBuffering()
            start()
        }
    }

    /**
     * An empty path is ignored. The source tag is the id as a decimal string.
     */
    fun setVideoSource(id: Long, videoPath: String, resetStatus: Boolean) {
        if (TextUtils.isEmpty(videoPath)) {
            return
        }
        this.path = videoPath
        videoSource = VideoSource(videoPath, "")
        videoSource!!.sourceTag = id.toString()
        controller.videoUrl = path
        if (resetStatus) {
            seekAndStart(0, false)
        }
        if (renderView != null) {
            player.setRenderView(renderView)
        }
    }

    // Keeps a downscaled snapshot of the current frame as cover before the render view is removed
    fun captureLastFrame() {
        val rv = renderView
        if (rv is MediaTextureView && rv.height > 0) {
            val aspectRatio = rv.width.toFloat() / rv.height
            val w = min(320, rv.width)
            val h = (w / aspectRatio).toInt()
            val bmp = rv.getBitmap(w, h)
            coverView?.setImageBitmap(bmp)
            coverView?.visibility = View.VISIBLE
        }
        if (renderView != null) {
            removeView(renderView as View?)
            renderView = null
        }
        PlayerCache.clear(player, path)
    }

    /**
     * layoutParams are updated for any values, but the render view is resized only when both sizes
     * are positive.
     */
    fun setViewSize(width: Int, height: Int) {
        layoutParams = layoutParams.apply {
            this.width = width
            this.height = height
        }
        if (width > 0 && height > 0) {
            if (renderView != null) {
                renderView!!.setDisplaySize(width, height)
            }
        }
    }
}
