/*
 * Drives a playback control overlay bound from a given view. It shows and hides the controller
 * group, mirrors the play state in the play and pause buttons, and tracks position on a 0..1000
 * progress bar. A Handler made on the constructing thread carries two messages. SHOW_PROGRESS
 * refreshes progress and reschedules itself near each whole second while the controller is shown,
 * playing and not dragged. FADE_OUT calls reset() to hide the controller. The seek listener stops
 * these updates while the user drags, then seeks and restarts them. Progress and toggling do
 * nothing until setMediaPlayer supplies a player.
 */
package mediacontrol

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.renvozo.mtplayer.R
import com.renvozo.mtplayer.widget.MediaController
import java.util.Formatter
import java.util.Locale

class MediaControllerView(controllerView: View) : MediaController {

    private var player: MediaController.VideoPlayer? = null
    private var controllerGroup: View? = null
    private var playProgress: ProgressBar? = null
    private var bufferingProgress: ProgressBar? = null
    private var progressText: TextView? = null
    private var durationText: TextView? = null
    private var currentTimeText: TextView? = null
    private var pauseButton: View? = null
    private var playButton: View? = null

    /**
     * True while the controller group is visible, so showWithTimeout and reset each change
     * visibility only once.
     */
    private var showing = false
    /**
     * Set from seek-bar touch start to touch stop, so updateProgress leaves the bar alone and
     * SHOW_PROGRESS stops rescheduling.
     */
    private var dragging = false

    private var touchListener: View.OnTouchListener? = null

    private var listener: ControllerListener? = null

    /**
     * The formatter writes into this builder, so formatTime clears it before each use; both are
     * created in bindViews.
     */
    private var timeBuilder: StringBuilder? = null
    private var formatter: Formatter? = null
    /**
     * Fade-out delay in ms, used by show() and after a seek ends.
     */
    private var timeout: Int = DEFAULT_TIMEOUT

    private val clickListener = View.OnClickListener {
        togglePlayPause()
    }

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        // Only user drags are handled. Progress is mapped to a time but no seek happens yet, e.g.
        // 250 of a 120000 ms duration shows 00:30.
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!fromUser) return

            listener?.onSeekProgress()

            val duration = (player?.duration ?: 0L)
            val newPosition = duration * progress / 1000L
            currentTimeText?.text = formatTime(newPosition.toInt().toLong())
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
            listener?.onSeekStart()

            // A one-hour timeout replaces the pending fade-out, so the controller stays up for the
            // whole drag.
            showWithTimeout(3600000)
            dragging = true
            handler.removeMessages(SHOW_PROGRESS)
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            dragging = false

            val duration = (player?.duration ?: 0L)
            val newPosition = duration * bar.progress / 1000L
            // The listener gets the position before the seek and the target, so it must run before
            // seekTo changes the position.
            listener?.onSeekEnd(player?.currentPosition ?: 0L, newPosition.toInt().toLong())
            player?.seekTo(newPosition)

            // dragging was cleared above, so updateProgress refreshes here instead of returning 0.
            updateProgress()
            refreshPlayState()

            // Restores the normal fade-out and restarts the progress loop removed at touch start.
            showWithTimeout(timeout)
            handler.sendEmptyMessage(SHOW_PROGRESS)
        }
    }

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val pos: Long

            when (msg.what) {
                FADE_OUT -> {
                    this@MediaControllerView.reset()
                }
                SHOW_PROGRESS -> {
                    pos = updateProgress()
                    if (!dragging && showing && player?.isPlaying == true) {
                        val message = obtainMessage(SHOW_PROGRESS)
                        // The delay lands the next update on the next whole second of position,
                        // e.g. pos 4300 gives 700 ms.
                        sendMessageDelayed(message, 1000L - pos % 1000L)
                    }
                }
            }
        }
    }

    /**
     * Returns 0 without touching views when there is no player or a drag is in progress. Otherwise
     * it sets the bar to position per mille of duration, e.g. 30000 of 120000 ms gives 250. It
     * fills both time labels and returns the position in ms.
     */
    private fun updateProgress(): Long {
        if (player == null || dragging) return 0

        val position = player?.currentPosition ?: 0L
        val duration = player?.duration ?: 0L

        if (duration > 0L) {
            val pos = position * 1000L / duration
            playProgress?.progress = pos.toInt()
        } else {
            // A duration of zero or less cannot be mapped, so the bar is disabled; only
            // setEnabled(true) turns it back on.
            setEnabled(false)
        }
        durationText?.text = formatTime(duration)
        currentTimeText?.text = formatTime(position)
        return position
    }

    /**
     * Truncates to whole seconds. Under an hour it gives mm:ss, e.g. 75000 ms is 01:15; otherwise
     * it gives h:mm:ss, e.g. 3725000 ms is 1:02:05.
     */
    private fun formatTime(timeMs: Long): String {
        val totalSeconds = (timeMs / 1000).toInt()

        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        // The formatter appends, so without this the text would keep the previous output.
        timeBuilder?.setLength(0)
        return if (hours > 0) {
            formatter?.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter?.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    private fun refreshPlayState() {
        updatePlayState(player?.isPlaying ?: false)
    }

    init {
        bindViews(controllerView)
    }

    /**
     * Every view is optional, and a missing id leaves its field null. Only a SeekBar gets the drag
     * listener; a plain ProgressBar just displays.
     */
    private fun bindViews(view: View) {
        pauseButton = view.findViewById<View>(R.id.media_controller_pause)?.also {
            it.setOnClickListener(clickListener)
        }
        playButton = view.findViewById<View>(R.id.media_controller_play)?.also {
            it.setOnClickListener(clickListener)
        }

        playProgress = (view.findViewById<View>(R.id.media_controller_play_progress) as? ProgressBar)?.also {
            if (it is SeekBar) {
                it.setOnSeekBarChangeListener(seekListener)
            }
        }
        // Playback progress is kept on a 0..1000 scale
        playProgress?.max = 1000

        bufferingProgress = view.findViewById<View>(R.id.media_controller_buffering_progress) as? ProgressBar
        progressText = view.findViewById<View>(R.id.media_controller_progress_text) as? TextView
        hideLoading()

        durationText = view.findViewById<View>(R.id.media_controller_duration) as? TextView
        currentTimeText = view.findViewById<View>(R.id.media_controller_time_current) as? TextView

        timeBuilder = StringBuilder()
        formatter = Formatter(timeBuilder, Locale.getDefault())

        controllerGroup = view.findViewById<View>(R.id.media_controller_group)?.also {
            // Starts hidden, matching showing being false.
            it.visibility = View.GONE
        }
    }

    private fun scheduleFadeOut(timeout: Int) {
        // Only the latest timeout counts. A timeout of zero or less leaves the controller shown
        // until reset().
        handler.removeMessages(FADE_OUT)
        if (timeout > 0) {
            val message = handler.obtainMessage(FADE_OUT)
            handler.sendMessageDelayed(message, timeout.toLong())
        }
    }

    fun setTimeout(timeout: Int) {
        this.timeout = timeout
    }

    /**
     * The first show makes the group visible and fills progress. Every call refreshes the buttons,
     * starts a progress update and replaces the pending fade-out.
     */
    fun showWithTimeout(timeout: Int) {
        if (!showing) {
            controllerGroup?.visibility = View.VISIBLE
            updateProgress()
            showing = true
        }

        refreshPlayState()
        handler.sendEmptyMessage(SHOW_PROGRESS)
        scheduleFadeOut(timeout)
    }

    /**
     * With false, the controller shows with no fade-out and the play button. With true, and only
     * if already shown, the next progress update is delayed 500 ms and the fade-out restarts. The
     * buttons follow the flag, not the player.
     */
    override fun setActive(visible: Boolean) {
        if (!visible) {
            showWithTimeout(-1)
        } else if (isShowing()) {
            handler.removeMessages(SHOW_PROGRESS)
            handler.sendEmptyMessageDelayed(SHOW_PROGRESS, 500L)
            scheduleFadeOut(timeout)
        }

        updatePlayState(visible)
    }

    /**
     * Always clears the percent text, and hides the buffering bar only if it is visible.
     */
    override fun hideLoading() {
        bufferingProgress?.also {
            if (it.visibility == View.VISIBLE) {
                it.visibility = View.GONE
            }
        }
        progressText?.text = ""
    }

    override fun setMediaPlayer(player: MediaController.VideoPlayer) {
        this.player = player
        refreshPlayState()
    }

    /**
     * Showing play also hides the loading indicator.
     */
    override fun updatePlayState(playing: Boolean) {
        if (playing) {
            playButton?.visibility = View.GONE
            pauseButton?.visibility = View.VISIBLE
        } else {
            playButton?.visibility = View.VISIBLE
            pauseButton?.visibility = View.GONE
            hideLoading()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun showLoading(percent: Int) {
        bufferingProgress?.visibility = View.VISIBLE

        if (percent > 0) {
            progressText?.text = "$percent%"
        }
    }

    /**
     * Does nothing without a player, and does not update the buttons itself.
     */
    override fun togglePlayPause() {
        if (player?.isPlaying == true) {
            player?.pause()
        } else {
            player?.start()
        }
    }

    /**
     * Does nothing when already hidden.
     */
    override fun reset() {
        if (showing) {
            // A FADE_OUT still pending later calls reset() again, which does nothing once showing is
            // false.
            handler.removeMessages(SHOW_PROGRESS)
            showing = false
            controllerGroup?.visibility = View.GONE
        }
    }

    override fun setEnabled(enabled: Boolean) {
        playProgress?.isEnabled = enabled
    }

    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        this.touchListener = onTouchListener
    }

    /**
     * Uses the timeout from setTimeout, 3000 ms unless changed.
     */
    override fun show() {
        showWithTimeout(timeout)
    }

    fun isShowing(): Boolean {
        return showing
    }

    fun setListener(listener: ControllerListener) {
        this.listener = listener
    }

    /**
     * FADE_OUT and SHOW_PROGRESS are the handler's message codes; DEFAULT_TIMEOUT is in ms.
     */
    companion object {
        private val DEFAULT_TIMEOUT = 3000

        private val FADE_OUT = 1
        private val SHOW_PROGRESS = 2
    }

    /**
     * onSeekStart fires at touch start and onSeekProgress on each user change. onSeekEnd fires
     * with the old position and the target just before the player seeks.
     */
    interface ControllerListener {

        fun onSeekStart()

        fun onSeekEnd(from: Long, to: Long)

        fun onSeekProgress()

    }

}
