/*
 * Lets the user set the clip's own sound level and the background music level with two seek bars,
 * previewing each change live. On entry it copies the current clip volume, its on/off flag and the
 * music volume into fields, then positions both bars from them. Dragging a bar sends the new level
 * straight to editHelper. Confirming pushes an undoable volume action when the data differs from
 * functionBackup, and back writes the copied values back, so onPrepareEnter must have run before
 * onBackPressed.
 */
package com.renvozo.videoedit.edit.menu.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.FloatRange
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtxx.views.ColorfulSeekBar
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.action.EditAction
import kotlinx.android.synthetic.main.fragment_menu_edit_volume.*
import kotlin.math.roundToInt

class VideoEditVolumeFragment : AbsMenuFragment() {

    /**
     * Kept in 0..1 and shown on the bar as value × 100 rounded, so 0.456 appears as progress 46.
     */
    @FloatRange(from = 0.0, to = 1.0)
    private var videoVolume : Float = 1f
    @FloatRange(from = 0.0, to = 1.0)
    private var musicVolume: Float = 1f
    /**
     * Copied at entry so back can restore it; when false the bar shows 0 but videoVolume keeps the
     * stored level.
     */
    private var videoVolumeOn: Boolean = true

    companion object {
        fun newInstance(): VideoEditVolumeFragment {
            return VideoEditVolumeFragment().apply {
                arguments = Bundle()
            }
        }
    }

    override fun getFunctionTag(): String {
        return "VideoEditEditVolume"
    }

    override fun onPrepareEnter() {
        editHelper?.getVideoData()?.let { videoData ->
            videoVolume = videoData.volume
            videoVolumeOn = videoData.volumeOn
            // A muted clip shows progress 0, while videoVolume still holds the real level for a
            // later restore.
            val value = if (videoData.volumeOn) videoVolume else 0F
            sb_video_volume.setProgress((value * 100).roundToInt())
            videoData.music.let { musicData ->
                if (musicData == null) {//没有音乐时禁用音乐音量条
                    // With no music the bar is disabled and parked at 50, and musicVolume keeps
                    // its previous value (1f by default), which onBackPressed still passes to
                    // setMusicVolume.
                    sb_music_volume.isEnabled = false
                    sb_music_volume.setProgress(50)
                } else {
                    musicVolume = musicData.volume
                    sb_music_volume.isEnabled = true
                    sb_music_volume.setProgress((musicVolume * 100).roundToInt())
                }
            }
        }

        EventReporter.onEvent("sp_voice")
    }

    override fun getLayoutResId(): Int {
        return BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
    }

    override fun onPrepareExit() {

    }

    override fun onClick(v: View) {
        if (v == btn_cancel) {
            activityHandler?.onCancel()
        } else if (v == btn_ok) {
            // When the data equals the backup no action is recorded, but confirm and analytics
            // still run.
            if (editHelper?.getVideoData() != functionBackup) {
                //保存音量变化
                val videoData = editHelper?.getVideoData() ?: return
                // A missing video data or backup returns early, which also skips onConfirm and
                // both analytics events.
                val backupVideoData = functionBackup ?: return
                // The action holds new and old levels; absent music counts as 0F on either side,
                // and only the backup's on/off flag is stored.
                VideoActionHandler.INSTANCE.editActions.push(
                    EditAction.createVolume(
                        videoData.volume,
                        backupVideoData.volume,
                        videoData.music?.volume ?: 0F,
                        backupVideoData.music?.volume ?: 0F,
                        backupVideoData.volumeOn
                    )
                )
            }
            activityHandler?.onConfirm()
            EventReporter.onEvent("sp_voiceyes")
            val map = HashMap<String, String>(2)
            // Bar progress is reported as 0..100; a disabled music bar is reported as a fixed
            // placeholder string rather than its parked 50.
            map["原声"] = sb_video_volume.getProgress().toString()
            map["音乐"] = if (sb_music_volume.isEnabled) sb_music_volume.getProgress().toString() else "无"
            EventReporter.onEvent("sp_voice_apply", map)
        }
    }

    override fun onBackPressed(): Boolean {
        editHelper?.let {
            // Restores the values copied in onPrepareEnter, undoing any live changes from
            // dragging.
            it.getVideoData().volume = videoVolume
            it.getVideoData().volumeOn = videoVolumeOn
            // A muted clip gets 0 on its tracks while the stored volume keeps its level.
            val value = if (it.getVideoData().volumeOn) videoVolume else 0F
            it.setVolumeOnTracks(value)
            it.setMusicVolume(musicVolume)
        }
        EventReporter.onEvent("sp_voiceno")
        return super.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_edit_volume, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindListeners()
    }

    private fun bindListeners() {
        btn_cancel.setOnClickListener(this)
        btn_ok.setOnClickListener(this)

        sb_video_volume.setOnSeekBarListener(object : ColorfulSeekBar.OnSeekBarListener {

            override fun onSeekStart(seekBar: ColorfulSeekBar) {
            }

            override fun onProgressChanged(seekBar: ColorfulSeekBar, progress: Int, fromUser: Boolean) {
                editHelper?.let {
                    // Converts 0..100 progress to 0..1, for example 73 becomes 0.73.
                    val value = progress.toFloat() / 100
                    it.setVideoVolume(value)
                }
                editHelper?.let {
                    // Reads the volume after setVideoVolume has run, so dragging to 0 marks the
                    // clip muted and any positive level turns it back on.
                    it.getVideoData().volumeOn = it.getVideoData().volume > 0
                }
            }

            override fun onSeekStop(seekBar: ColorfulSeekBar) {
            }
        })

        sb_music_volume.setOnSeekBarListener(object : ColorfulSeekBar.OnSeekBarListener {

            override fun onSeekStop(seekBar: ColorfulSeekBar) {
                editHelper?.let {
                    // Music reload happens only on release, not on every progress step, using the
                    // current play time and idle state.
                    it.reloadVideoDataLoop(it.getPlayTime(), it.isIdle())
                }
            }

            override fun onProgressChanged(seekBar: ColorfulSeekBar, progress: Int, fromUser: Boolean) {
                editHelper?.let {
                    val value = progress.toFloat() / 100
                    it.setMusicVolume(value)
                }

            }

            override fun onSeekStart(seekBar: ColorfulSeekBar) {
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
