/*
 * Music button for a detail page. It inflates an icon and a white text label, and on each icon tap
 * it flips the shared sound state, redraws the icon, has the player update its volume and
 * refreshes every holder in the detail pager. The state lives in ViewStateHolder, so all instances
 * and the player see one value: 0 after reset, 1 shows the mute icon, and 2 shows the volume icon
 * and lets the icon spin. The icon rotates only when mMusicId is positive.
 */
package com.renvozo.mtcommunity.widget.player

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import clickutil.RapidActionGuard

import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.detail.DetailViewPagerFragment
import com.renvozo.mtcommunity.detail.ViewStateHolder
import com.renvozo.mtcommunity.widget.ImageDetailLayout

class AudioControlTextview : LinearLayout {

    private var playerLayout: VideoPlayerLayoutNew? = null
    private var musicStateView: ImageView? = null
    private var musicInfoView: TextView? = null
    /**
     * Positive values pick the black icons and allow rotation; zero or less pick the old icons and
     * keep the icon at 0 degrees.
     */
    internal var mMusicId: Long = 0

    val currentVolumn: Float
        get() = ViewStateHolder.progress


    private val clickListener = View.OnClickListener { v -> onMusicStateClick(v) }
    /**
     * Lazy, so it is built on the first rotation call, after setupView has found musicStateView;
     * one full turn takes 7 seconds, repeating forever at constant speed.
     */
    private val rotateAnim: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(musicStateView, View.ROTATION, 0f, 360f).apply {
            duration = 7000
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
        }
    }

    constructor(context: Context, set: AttributeSet?) : super(context, set) {
        setupView(context)
    }

    constructor(context: Context, set: AttributeSet?, defStyle: Int) : super(context, set, defStyle) {
        setupView(context)
    }


    /**
     * Walks up the parent chain and returns the nearest ImageDetailLayout ancestor, or null once a
     * parent is missing or is not a View.
     */
    private fun findDetailLayout(view: View): ImageDetailLayout? {
        val parent = view.parent
        return when {
            parent != null -> {
                var imageDetailLayout: ImageDetailLayout? = null
                if (parent is ImageDetailLayout) {
                    imageDetailLayout = parent
                }
                imageDetailLayout ?: (parent as? View)?.let { findDetailLayout(it) }
            }
            else -> null
        }
    }

    private fun setupView(context: Context) {

        LayoutInflater.from(context)
                .inflate(R.layout.community_detail_music_layout, this, true)

        id = R.id.layout_music
        musicStateView = findViewById(R.id.iv_music_state)
        musicInfoView = findViewById(R.id.tv_music_info)
        musicInfoView?.setTextColor(Color.WHITE)

        musicStateView?.setOnClickListener(clickListener)
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun onMusicStateClick(view: View) {
        // Drops the tap when RapidActionGuard reports it as rapid, before any state changes.
        if (RapidActionGuard.isRapidTap()) {
            return
        }

        if (view.id == R.id.iv_music_state) {
            val imageDetailLayout = findDetailLayout(view) ?: return
            val player = imageDetailLayout?.getPlayerLayout() ?: return
            player?.audioControlTextView = this
            // The toggle comes first so refreshVolumeIcon and updateVolume both read the new
            // state; for example, state 1 becomes 2, the volume icon shows and comments are
            // requested.
            toggleAudioState()
            refreshVolumeIcon()
            player?.updateVolume()
            refreshDetailPager()
            if (ViewStateHolder.state == 2) {
                imageDetailLayout?.onCommentsRequested()
                if (player?.hasStartPlay == true) {
                    updateRotation()
                }
            }
            return
        }
    }

    private var pendingRunnable: Runnable? = null
    private var handler: Handler? = null
    private fun cancelPendingRunnable() {
        if (pendingRunnable == null) {
            return
        }
        if (handler == null) {
            return
        }
        handler?.removeCallbacks(pendingRunnable!!)
    }

    private fun refreshDetailPager() {
        (context as FragmentActivity).supportFragmentManager.findFragmentByTag(DetailViewPagerFragment::class.java.simpleName)?.let {
            if (it is DetailViewPagerFragment) {
                it.refreshAllHolders()
            }
        }
    }

    /**
     * Rotation is paused in both cases; without music the icon is also set back upright.
     */
    fun updateMuteIcon() {
        if (mMusicId > 0) {
            musicStateView?.setImageResource(R.drawable.community_detail_video_mute_icon_black)
            pauseRotation()
        } else {
            musicStateView?.setImageResource(R.drawable.community_detail_video_mute_icon_old)
            musicStateView?.rotation = 0f
            pauseRotation()
        }
    }

    fun updateVolumeIcon() {
        if (mMusicId > 0) {
            musicStateView?.setImageResource(R.drawable.community_detail_video_volume_icon_black)
        } else {
            musicStateView?.setImageResource(R.drawable.community_detail_video_volume_icon_old)
            musicStateView?.rotation = 0f
            pauseRotation()
        }
    }

    /**
     * resume continues a paused spin from its current angle, while start begins a new turn from 0.
     */
    fun updateRotation() {
        if (mMusicId > 0) {
            if (ViewStateHolder.state == 2) {
                if (rotateAnim.isPaused) {
                    rotateAnim.resume()
                } else {
                    rotateAnim.start()
                }
            } else {
                rotateAnim.pause()
            }
        } else {
            rotateAnim.pause()
        }
    }

    fun pauseRotation() {
        rotateAnim.pause()
    }

    fun refreshVolumeIcon() {
        // State 0 is moved to 1 here, so the first refresh after reset shows the mute icon and
        // later toggles start from 1.
        when (ViewStateHolder.state) {
            0 -> {
                ViewStateHolder.state = 1
                updateMuteIcon()
            }
            1 -> {
                updateMuteIcon()
            }
            2 -> {
                updateVolumeIcon()
            }
        }
    }


    private fun toggleAudioState() {
        // Any state other than 1 goes to 1 (0 and 2 both become 1), while 1 becomes 2; mode then
        // mirrors the new state.
        if (ViewStateHolder.state == 1) {
            ViewStateHolder.state = 2
        } else {
            ViewStateHolder.state = 1
        }
        ViewStateHolder.mode = ViewStateHolder.state
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelPendingRunnable()
    }

    fun setPlayerLayoutNew(playerLayoutNew: VideoPlayerLayoutNew) {
        playerLayout = playerLayoutNew
    }

    companion object {
        /** Back to the default audio state (muted, collapsed) for a fresh feed page. */
        fun reset() {
            ViewStateHolder.state = 0
            ViewStateHolder.mode = 0
        }
    }
}
