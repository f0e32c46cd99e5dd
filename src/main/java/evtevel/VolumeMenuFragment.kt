/*
 * A video-edit menu with two seek bars for video volume and music volume, mapping progress 0–100
 * to volume 0–1. On entry, onPrepareEnter reads the current values from the edit helper's video
 * data into fields and sets both bars. Moving a bar applies the volume live through the helper,
 * but does not change the saved fields. Back writes those fields back, which undoes the seek
 * changes, while OK and cancel only go to the activity handler.
 */
package evtevel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.FloatRange
import clickutil.RapidActionGuard
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtxx.views.ColorfulSeekBar
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.menu.main.TemplateMenuHost
import kotlinx.android.synthetic.main.fragment_menu_change_volume.*
import mathutil.MathUtils2

/**
 * 调节音量
 *
 */
class VolumeMenuFragment : AbsMenuFragment() {
    /**
     * Holds the volume as it was on entry; the seek listeners never change it, so back can restore
     * it.
     */
    @FloatRange(from = 0.0, to = 1.0)
    private var videoVolume: Float
    @FloatRange(from = 0.0, to = 1.0)
    private var musicVolume: Float
    /**
     * Records whether video sound was on at entry. It is restored on back along with the volume.
     */
    private var videoVolumeOn: Boolean = true

    override fun getFunctionTag(): String = "VideoEditMusicVolumeChange"

    init {
        videoVolume = 1.0f
        musicVolume = 1.0f
    }

    override fun getLayoutResId(): Int =
        BaseApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)

    /**
     * Restores the entry state; for example, entering at 0.8 with sound on and dragging to 0.3
     * puts the tracks back to 0.8. If the sound was off, the tracks get 0 while the stored volume
     * stays 0.8.
     */
    override fun onBackPressed(): Boolean {
        val videoEditHelper = editHelper
        if (videoEditHelper != null) {
            videoEditHelper.getVideoData().volume = videoVolume
            videoEditHelper.getVideoData().volumeOn = videoVolumeOn
            videoEditHelper.setVolumeOnTracks(if (videoVolumeOn) videoVolume else 0f)
            videoEditHelper.setMusicVolume(musicVolume)
        }
        return super.onBackPressed()
    }

    override fun onPrepareEnter() {
        val videoEditHelper = editHelper
        if (videoEditHelper != null) {
            val videoData = videoEditHelper.getVideoData()
            if (videoData != null) {
                videoVolumeOn = videoData.volumeOn
                videoVolume = videoData.volume
                val videoSeekBar = sb_video_volume

                // A muted video shows 0 on the bar even though its stored volume is kept.
                var volume = videoData.volume
                if (videoData.volumeOn) {
                    volume = videoData.volume
                } else {
                    volume = 0.0f
                }
                videoSeekBar.setProgress(MathUtils2.round(volume * 100.0f))
                val music = videoData.music
                // With no music, the bar is disabled and set to the middle, and musicVolume keeps
                // its previous value.
                if (music == null) {
                    sb_music_volume.setEnabled(false)
                    sb_music_volume.setProgress(50)
                } else {
                    musicVolume = music.volume
                    sb_music_volume.setEnabled(true)
                    sb_music_volume.setProgress(MathUtils2.round(musicVolume * 100.0f))
                }
            }
        }
    }

    /**
     * Taps that come too quickly after another one are ignored before either button is handled.
     */
    override fun onClick(view: View) {
        val activityHandler: TemplateMenuHost?
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        if (view == btn_cancel) {
            activityHandler = this.activityHandler
            if (activityHandler != null) {
                activityHandler.onCancel()
            }
        } else if (view == btn_ok) {
            activityHandler = this.activityHandler
            if (activityHandler != null) {
                activityHandler.onConfirm()
            }
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.fragment_menu_change_volume, viewGroup, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initListeners() {
        btn_cancel.setOnClickListener(this)
        btn_ok.setOnClickListener(this)
        sb_video_volume.setOnSeekBarListener(object : ColorfulSeekBar.OnSeekBarListener {
            override fun onProgressChanged(colorfulSeekBar: ColorfulSeekBar, progress: Int, fromUser: Boolean) {
                var helper = editHelper
                if (helper != null) {
                    helper.setVideoVolume(progress.toFloat() / 100.0f)
                }
                helper = editHelper
                if (helper != null) {
                    val videoData = helper.getVideoData()

                    // This reads the volume back after setVideoVolume, so volumeOn follows
                    // whatever value that call left in the video data; dragging to 0 turns the
                    // sound off.
                    videoData.volumeOn = if (videoData.volume > 0.0f) true else false
                }
            }

            override fun onSeekStart(colorfulSeekBar: ColorfulSeekBar) {}

            override fun onSeekStop(colorfulSeekBar: ColorfulSeekBar) {}
        })

        sb_music_volume.setOnSeekBarListener(object : ColorfulSeekBar.OnSeekBarListener {
            override fun onProgressChanged(colorfulSeekBar: ColorfulSeekBar, progress: Int, fromUser: Boolean) {
                val helper = editHelper
                if (helper != null) {

                    helper.setMusicVolume(progress.toFloat() / 100.0f)
                }
            }

            override fun onSeekStart(colorfulSeekBar: ColorfulSeekBar) {}

            // Reloads playback only when the drag ends, keeping the current play time and idle
            // state, instead of on every progress step.
            override fun onSeekStop(colorfulSeekBar: ColorfulSeekBar) {
                val helper = editHelper
                if (helper != null) {
                    helper.reloadVideoDataLoop(helper.getPlayTime(), helper.isIdle())
                }
            }
        })
    }

    companion object {
        /**
         * The arguments bundle is empty, but attaching it means the fragment always has arguments
         * set.
         */
        fun newInstance(): VolumeMenuFragment {
            val bundle = Bundle()
            val volumeMenuFragment = VolumeMenuFragment()
            volumeMenuFragment.setArguments(bundle)
            return volumeMenuFragment
        }
    }
}
