package com.renvozo.mtcommunity.widget.player

import android.view.View
import android.widget.ProgressBar
import com.renvozo.mtplayer.widget.MediaController
import mediacontrol.MediaControllerView

/**
 * The feed player's controller: the player controls of its layout, the address it plays (kept for
 * the error state) and an outside progress bar that follows playback.
 */
class CommunityMediaController private constructor(
    private val view: View,
    private val controls: MediaControllerView
) : MediaController by controls {

    constructor(view: View) : this(view, MediaControllerView(view))

    private var player: MediaController.VideoPlayer? = null
    private var progressBar: ProgressBar? = null
    var videoUrl: String? = null
        private set

    private val progressTick = object : Runnable {
        override fun run() {
            val bar = progressBar ?: return
            val duration = player?.duration ?: 0L
            if (duration > 0L) {
                bar.progress = ((player?.currentPosition ?: 0L) * bar.max / duration).toInt()
            }
            if (player?.isPlaying == true) {
                view.postDelayed(this, 500L)
            }
        }
    }

    fun setVideoUrl(url: String?) {
        videoUrl = url
    }

    /** The failed state shows the controller with its play button, so a tap tries again. */
    fun showErrorView(show: Boolean) {
        if (show) {
            updatePlayState(false)
            show()
        }
    }

    fun setProgressBar(progressBar: ProgressBar) {
        this.progressBar = progressBar
        progressBar.max = 1000
    }

    override fun setMediaPlayer(player: MediaController.VideoPlayer) {
        this.player = player
        controls.setMediaPlayer(player)
    }

    override fun updatePlayState(playing: Boolean) {
        controls.updatePlayState(playing)
        view.removeCallbacks(progressTick)
        if (playing) {
            view.post(progressTick)
        }
    }
}
