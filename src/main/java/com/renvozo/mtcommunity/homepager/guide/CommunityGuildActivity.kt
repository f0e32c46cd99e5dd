/*
 * Shows a full-screen guide that plays a bundled asset video on a TextureView, with close and mute
 * buttons. onCreate binds the views and installs the surface listener. When the surface becomes
 * available, prepareVideo builds a player and prepares it asynchronously, and onPrepared starts it
 * and reveals the layout. isPlaybackInitialized is true only while a preparation is pending, so
 * onResume knows to rebuild a player that onPause stopped. playedDuration adds up finished loops
 * plus the position at pause, and onPause reports the total in whole seconds.
 */
package com.renvozo.mtcommunity.homepager.guide

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import async.AsyncPlayer
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.pug.core.PugLog

class CommunityGuildActivity : CommunityBaseActivity() {

    private var mediaPlayer: AsyncPlayer? = null
    /**
     * True from the start of prepareVideo until onPrepared; it blocks a second preparation, and
     * once it is false it lets onResume rebuild the player.
     */
    private var isPlaybackInitialized = false
    private var textureView: TextureView? = null
    private var closeView: View? = null
    private var rootLayout: ViewGroup? = null
    /**
     * Milliseconds watched since the last preparation: each completed loop adds its duration, and
     * onPause adds the current position.
     */
    private var playedDuration = 0L
    private var musicIcon: ImageView? = null
    private val videoFileName: String = "community_guide_real.mp4"
    /**
     * Starts muted; prepareVideo reads it so the chosen volume carries over to a rebuilt player.
     */
    private var isMuted = true

    private val clickListener = View.OnClickListener { v -> onClick(v) }

    private fun initTextureListener() {
        textureView?.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                PugLog.recordLevel1Format(TAG, "onSurfaceTextureAvailable")
                if (!isPlaybackInitialized) {
                    isPlaybackInitialized = true
                    prepareVideo(surface)
                }
            }

            // Drops the player along with its surface; returning true lets the TextureView release
            // the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                PugLog.recordLevel1Format(TAG, "onSurfaceTextureDestroyed")
                if (mediaPlayer != null) {
                    mediaPlayer?.release()
                    mediaPlayer = null
                }
                return true
            }
        }
    }

    private fun onClick(v: View) {

        // Taps the guard reports as rapid are ignored.
        if (RapidActionGuard.isRapidTap()) {
            return
        }

        if (v.id == R.id.ivClose) {
            FeedEventReporter.reportOperatePopupClose("音乐弹窗", "")
            finish()
        } else if (v.id == R.id.iv_music) {
            // Each tap flips the state and keeps the icon and player volume in step; with no
            // player yet, only the flag and icon change.
            isMuted = !isMuted
            if (isMuted) {
                musicIcon?.setImageResource(R.drawable.community_guide_video_mute_icon)
                mediaPlayer?.setVolume(0f, 0f)
            } else {
                musicIcon?.setImageResource(R.drawable.community_guide_video_volume_icon)
                mediaPlayer?.setVolume(1f, 1f)
            }
        }
    }

    @Suppress("SpellCheckingInspection")
    private fun prepareVideo(texture: SurfaceTexture) {
        try {
            mediaPlayer = AsyncPlayer.create()

            val assetFd = assets.openFd(videoFileName)
            mediaPlayer?.setDataSource(
                assetFd.fileDescriptor, assetFd.startOffset, assetFd.length
            )
            assetFd.close()
            val surface = Surface(texture)
            mediaPlayer?.setSurface(surface)
            surface.release()
            mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer?.setLooping(false)
            if (isMuted) {
                mediaPlayer?.setVolume(0f, 0f)
            } else {
                mediaPlayer?.setVolume(1f, 1f)
            }
            mediaPlayer?.setOnPreparedListener { mp -> onPrepared(mp) }
            mediaPlayer?.setOnCompletionListener { mp -> onCompletion(mp) }
            mediaPlayer?.setOnErrorListener { mp, what, extra -> onError(mp, what, extra) }

            // Preparation ends in onPrepared or onError; an exception anywhere above is only
            // logged, and no playback starts.
            mediaPlayer?.prepareAsync()

        } catch (e: Throwable) {
            PugLog.recordLevel4Format(TAG, "error occur while preparing video!")
            e.printStackTrace()
        }
    }

    private fun onPrepared(mp: MediaPlayer) {
        PugLog.recordLevel1Format(TAG, "video player: on Prepared")
        closeView?.visibility = View.VISIBLE
        // Resetting the flag and counter marks this preparation done, so a later onResume rebuilds
        // the player and the count restarts from zero.
        if (mediaPlayer != null) {
            mediaPlayer?.setStatus(3)
            isPlaybackInitialized = false
            playedDuration = 0L
            startPlayback()
            rootLayout?.visibility = View.VISIBLE
        }
    }

    private fun onCompletion(mp: MediaPlayer) {
        // Looping is off, so each end adds the clip length and restarts playback by hand; a 10,000
        // ms clip played through twice gives 20,000.
        playedDuration += mp.duration
        mediaPlayer?.start()
    }

    private fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        // Shows the close button so the screen can still be left when the video fails.
        closeView?.visibility = View.VISIBLE
        return false
    }

    private fun startPlayback() {
        mediaPlayer?.start()
    }

    private fun stopPlayback() {
        if (mediaPlayer != null && mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
    }

    companion object {
        private const val TAG = "CommunityGuildActivity"

        @ExportedMethod
        @Suppress("unused")
        @JvmStatic
        fun startCommunityGuildActivity(activity: Activity?) {
            // A null caller is ignored; this flag and the zero transition in finish keep both
            // entry and exit unanimated.
            if (activity == null) return
            val intent = Intent(activity, CommunityGuildActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.startActivity(intent)
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_dialog_fragment_guide_real)
        rootLayout = findViewById(R.id.rl_root)
        closeView = findViewById(R.id.ivClose)
        textureView = findViewById(R.id.texture_view)
        closeView?.setOnClickListener(clickListener)
        musicIcon = findViewById(R.id.iv_music)
        musicIcon?.setOnClickListener(clickListener)
        initTextureListener()
        FeedEventReporter.reportOperatePopupExp("音乐弹窗", "")
    }

    override fun onPause() {
        PugLog.recordLevel1Format(TAG, "onPause")
        super.onPause()
        mediaPlayer?.let {
            // Position is added before stopping: a finished 10,000 ms loop plus 4,900 ms gives
            // 14,900, and the integer division reports "14".
            playedDuration += it.currentPosition
            EventReporter.onEvent("community_videoplay", "时长", Math.round((playedDuration / 1000).toFloat()).toString())
        }
        stopPlayback()
    }

    override fun onResume() {
        PugLog.recordLevel1Format(TAG, "onResume")
        super.onResume()
        // Rebuilds only when no preparation is pending; if no texture exists yet, the
        // surface-available callback starts playback instead.
        if (!isPlaybackInitialized) {
            mediaPlayer?.release()
            mediaPlayer = null
            textureView?.surfaceTexture?.let { prepareVideo(it) }
        }
    }
}
