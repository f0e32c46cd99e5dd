/*
 * Previews a cutout effect as looping video through an MVEditor, playing a white still frame sized
 * to the current output. setupEditor builds the editor on a background thread, using a timeline
 * factory that asks MTCutoutEffect for the timeline, and publishes it under the object lock. This
 * lets onDestroy stop it even when destruction comes first. updateSize changes the save size and
 * restarts playback, and the player-view-ready listener then resumes play once if a render is
 * pending. Lifecycle callbacks pause, resume and stop the player, and do nothing until the editor
 * exists.
 */
package com.renvozo.meitupic.modularembellish

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.async.BackgroundExecutor
import videoeditor2.BitrateCalculator
import com.renvozo.core.cutoutengine.MTCutoutEffect
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine
import com.renvozo.library.media.model.mv.MVInfo
import com.renvozo.media.mtmvcore.MTMVConfig
import com.renvozo.pug.core.PugLog
import com.renvozo.util.StoragePaths
import app.file.FileUtils
import eh.ApplicationListener
import eh.AudioSourceConfig
import player.EffectSourceConfig
import app.player.listener.OnPlayerPlayListener
import media.info.MvSaveInfoFactory
import media.info.PlayViewInfoFactory
import media.info.PlayerStrategyInfoFactory
import app.media.timeline2.AbsTimeLineFactory
import app.media.timeline2.BaseTimeLineEditor
import app.media.timeline2.MVEditor
import app.player.dispatch.MVPlayer
import app.media.timeline.DefaultTimeline
import ui.BitmapUtils
import java.io.File

class CutoutVideoHelper(private val bitmap: Bitmap,
                        private val videoViewGroup: ViewGroup,
                        private val mActivity: Activity,
                        private val mOnPlayerSaveListener: EffectSourceConfig) : LifecycleObserver {

    companion object {}

    /**
     * Null until the background task in setupEditor finishes; it is written under the object lock
     * together with the read of destroyed.
     */
    private var editor: MVEditor? = null

    /**
     * Set by onDestroy and read by setupEditor right after publishing the editor, so an editor
     * finished after destruction is stopped at once.
     */
    private var destroyed = false

    interface PlayerCallback {
        fun onReady()
        fun complete()
    }

    /**
     * Current preview size, set from the bitmap in setupEditor and by updateSize;
     * createTimelineInfo reads it whenever the editor builds its timeline.
     */
    private var width = 0
    private var height = 0

    private var timelineStart = -1L
    private var timelineEnd = -1L

    /**
     * Prefix for the cached white frame; createTimelineInfo appends the size, so 720 by 1280 gives
     * a file ending in cutout_video_img720x1280.
     */
    private val cachePath = StoragePaths.getCutoutCacheDir() + File.separator + "cutout_video_img"


    /**
     * Builds timeline info for the current width and height: a white JPEG of that size is written
     * once per size and reused later, and the timeline shows it for 10000 ms.
     */
    private fun createTimelineInfo(): MTCutoutEffectInterDefine.CutoutTimelineInfo {
        return MTCutoutEffectInterDefine().let {
            val info = it.CutoutTimelineInfo()
            info.mWidth = width
            info.mHeight = height

            val filePath = cachePath + "${info.mWidth}x${info.mHeight}"
            // The existence check avoids re-encoding the frame on every timeline build; a file
            // left by an earlier run with the same size is reused as it is.
            if (!FileUtils.fileExists(filePath)) {
                Bitmap.createBitmap(info.mWidth, info.mHeight, Bitmap.Config.ARGB_8888)
                        .let {
                            Canvas(it).drawColor(Color.WHITE)
                            it
                        }.run {
                            BitmapUtils.saveBitmap(this, filePath, Bitmap.CompressFormat.JPEG)
                        }
            }
            info.mDurationMs = 10000
            info.mPhotoPath = filePath
            return info
        }
    }

    /**
     * Starts true so that the first view-ready callback starts play; updateSize sets it to its
     * render flag, so after a resize play resumes only when render is true.
     */
    private var pendingRender = true

    /**
     * The size and the save info change at once on the calling thread. The outer background task
     * sets pendingRender only when an editor exists, and a further background task stops the
     * player and calls start. Without an editor only the size update takes effect.
     */
    fun updateSize(newWidth: Int, newHeight: Int, render: Boolean) {
        width = newWidth
        height = newHeight
        updateOutputSize(newWidth, newHeight)
        BackgroundExecutor.submit {
            editor?.let {
                pendingRender = render
                BackgroundExecutor.execute {
                    it.playerControl?.stopPlayerSync()
                    it.start()
                }
            }
        }
    }

    /**
     * playerCallback.onReady fires only if the helper was not destroyed while the editor was being
     * built, and complete fires on every player-view-ready event.
     */
    fun setupEditor(playerCallback: PlayerCallback?, mtCutoutEffect: MTCutoutEffect) {
        BackgroundExecutor.execute {
            width = bitmap.width
            height = bitmap.height
            // The global MV size must be set before the save info below, which reads it back as
            // its output width and height.
            MTMVConfig.setMVSize(width, height)

            //初始化PlayViewInfo
            val playViewInfo = PlayViewInfoFactory.createPlayViewInfo(videoViewGroup)
            playViewInfo.setUseImmersiveMode(true)
            playViewInfo.setHideNavigationBar(true)
            playViewInfo.setPlayViewType(1)

            MTMVConfig.setEnableMediaCodec(BitrateCalculator.getInstance().isNotAdaptable())
            MTMVConfig.setEnableCleanPlayerCachedFrame(false)
            // The decoder limit set to 3 here is set back to 8 when the native application is
            // destroyed.
            MTMVConfig.setMaxDecoderSize(3)

            //设置MVEditor的播放策略
            val playerStrategyInfo = PlayerStrategyInfoFactory.createPlayerStrategyInfo()
            playerStrategyInfo.setLooping(true)
            playerStrategyInfo.setIsNeedFirstFrameBitmap(true)
            playerStrategyInfo.setSavedAutoPrepared(true)

            //设置保存配置
            val saveInfo = MvSaveInfoFactory.createSaveInfo(MTMVConfig.getMVSizeWidth(),
                    MTMVConfig.getMVSizeHeight()).also {
                it.setIsHardWardSave(BitrateCalculator.getInstance().isNotAdaptable())
                it.fps = 25
                // Bitrate comes from the output size and the 25 fps set just above;
                // updateOutputSize recomputes it the same way after a resize.
                it.setVideoOutputBitrate(
                        BitrateCalculator.getInstance().calcVideoBitrate(it.outputWidth, it.outputHeight, it.fps.toFloat()))


            }

            val playListener = object : OnPlayerPlayListener {
                override fun onPlayerPrepared() {

                    PugLog.recordLevel1Format("CutoutVideoEditHelper", "onPlayerPrepared")
                }

                fun onVolumeChanged(volume: Float, isMute: Boolean) {

                }

                override fun onPlayEnd() {
                    PugLog.recordLevel1Format("CutoutVideoEditHelper", "onPlayEnd")
                }

                override fun onPlayPause() {

                    PugLog.recordLevel1Format("CutoutVideoEditHelper", "onPlayPause")
                }

                override fun onPlayError(errorCode: Int) {

                    PugLog.recordLevel1Format("CutoutVideoEditHelper", "onPlayError")
                }

                override fun onPlayStart() {

                    PugLog.recordLevel1Format("CutoutVideoEditHelper", "onPlayStart")
                }

                override fun onPlayerProgress(current: Long, total: Long) {

                }
            }

            // Runs on each player-view render-ready event; play is resumed only for the first
            // event after setup, or after a resize with render true, before complete is reported.
            val viewChangedListener = AudioSourceConfig {
                PugLog.recordLevel1Format("CutoutVideoEditHelper", "onPlayerViewRenderReady")
                if (pendingRender) {
                    pendingRender = false
                    resumePlayer()
                }
                if (playerCallback != null) {
                    playerCallback.complete()
                }
            }

            val built = MVEditor.Builder(mActivity, mActivity)
                    .setPlayViewInfo(playViewInfo)
                    .setMVInfo(MVInfo())
                    .setMVSaveInfo(saveInfo)
                    .setPlayerStrategyInfo(playerStrategyInfo)
                    .setBgMusicVolume(1f)
                    .setVolume(1f)
                    .setAudioFadeIn(0)
                    .setAudioFadeOut(0)
                    .addOnPlayerPlayListener(playListener)
                    .addOnSaveListener(mOnPlayerSaveListener)
                    .addOnPlayerViewChangedListener(viewChangedListener)
                    .addNativeApplicationListener(object : ApplicationListener {
                        override fun onApplicationDestroyed() {
                            PugLog.recordLevel1Format("CutoutVideoEditHelper", "onApplicationDestroyed : setMaxDecoderSize(8)")
                            // On native teardown the larger decoder limit is restored and
                            // uinitialize is called on the cutout effect passed to setupEditor.
                            MTMVConfig.setMaxDecoderSize(8)
                            mtCutoutEffect.uinitialize()
                        }

                        override fun onApplicationEvent() {
                            PugLog.recordLevel1Format("CutoutVideoEditHelper", "onApplicationCreated")
                        }
                    })
                    .setEditorConfig(object : AbsTimeLineFactory() {
                        // The timeline uses width and height as they are when the editor builds
                        // it, and the effect's video view size is set to the same values.
                        override fun buildTimeLine(context: Context, editor: MVEditor): BaseTimeLineEditor {
                            val timelineInfo = createTimelineInfo()
                            val timeline = mtCutoutEffect.createTimeline(timelineInfo)
                            mtCutoutEffect.setVideoViewWH(timelineInfo.mWidth, timelineInfo.mHeight)
                            return DefaultTimeline(editor).also {
                                it.setTimeLine(timeline)
                            }
                        }

                    }).build()

            // Storing the editor and reading destroyed in one locked block means that either
            // onDestroy sees the editor and stops it, or this code sees destroyed and stops it.
            // Without the lock, an editor built after destruction could keep playing.
            val stopNow = synchronized(this@CutoutVideoHelper) {
                editor = built
                destroyed
            }
            if (stopNow) {
                built.playerControl?.stopPlayerSync()
                built.stop()
                return@execute
            }

            playerCallback?.onReady()
        }
    }

    fun getEditor(): MVEditor? {
        return editor
    }

    fun getPlayerController(): MVPlayer? {
        return editor?.playerControl
    }

    fun pausePlayer() {
        getPlayerController()?.pause()
    }

    fun resumePlayer() {
        getPlayerController()?.start()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // The flag is set and the editor read under the lock, but the editor is stopped outside
        // it; the field keeps its reference afterwards.
        synchronized(this) {
            destroyed = true
            editor
        }?.let {
            it.playerControl?.stopPlayerSync()
            it.stop()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        pausePlayer()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        resumePlayer()
    }

    /**
     * Save size and bitrate change only if the editor exists, but the global MV size is always
     * updated, even before setup.
     */
    fun updateOutputSize(newWidth: Int, newHeight: Int) {
        editor?.mvSaveInfo?.apply {
            outputWidth = newWidth
            outputHeight = newHeight
            setVideoOutputBitrate(BitrateCalculator.getInstance()
                    .calcVideoBitrate(outputWidth, outputHeight, fps.toFloat()))

        }
        MTMVConfig.setMVSize(newWidth, newHeight)
    }

    fun stopPlayer() {
        editor?.playerControl?.stopPlayerSync()
    }
}
