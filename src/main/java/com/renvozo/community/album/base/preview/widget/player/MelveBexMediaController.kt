/*
 * Drives a video player's on-screen controls. It swaps the play and pause buttons as playback
 * state changes, animates the play button away, shows a buffering animation and hides the controls
 * after a delay. The base class calls onPlayStateChanged, showBuffering and hideBuffering.
 * initControllerView wires both buttons to one click handler, which checks network state and the
 * shared video cache before calling doPauseResume. With videoUrl empty, offline taps only show the
 * error toast and showBuffering skips its cache test. Fade-out timing goes through a handler
 * message that calls hide().
 */
package com.renvozo.community.album.base.preview.widget.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Application
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.airbnb.lottie.LottieAnimationView
import com.renvozo.community.album.base.R
import com.renvozo.community.album.base.extension.ContextExtension
import com.renvozo.community.album.base.extension.ViewExtension
import com.renvozo.community.album.base.util.NetworkUtil
import com.renvozo.mtplayer.widget.BaseMediaController
import com.renvozo.mtplayer.widget.MediaController
import java.lang.ref.WeakReference

class MelveBexMediaController(
    controllerView: View,
    player: MediaController.VideoPlayer
) : BaseMediaController(controllerView) {
    /**
     * Holds the controller only weakly, so a pending fade message does not keep it alive; built
     * with the no-argument Handler constructor, it uses the looper of the thread that creates this
     * controller.
     */
    private val fadeHandler: FadeHandler = FadeHandler(this)
    /**
     * Non-null only while the play button's hide animation runs; both listener callbacks set it
     * back to null.
     */
    private var hideAnimator: AnimatorSet? = null
    private val pauseButton: View? = controllerView.findViewById(R.id.media_controller_pause)
    private val playButton: View? = controllerView.findViewById(R.id.media_controller_play)
    private val player: MediaController.VideoPlayer = player
    private var bufferingView: LottieAnimationView? = null
    /**
     * Lets showBuffering show the animation at position 0 only once; later calls at position 0
     * return early.
     */
    var firstShowPending = true
    var controlsVisible = false
    /**
     * Used as the key for the isCached checks in showBuffering and in the click handler.
     */
    var videoUrl: String? = null

    /**
     * The flag goes on to updatePlayState as playing: false shows the controls, and true while
     * they are showing restarts the 3000 ms fade-out.
     */
    override fun onPlayStateChanged(show: Boolean) {
        if (!show) {
            show()
        } else if (isShowing()) {
            scheduleFadeOut(3000)
        }
        updatePlayState(show)
    }

    override fun hideBuffering() {
        bufferingView?.setVisibility(View.GONE)
    }

    override fun updatePlayState(playing: Boolean) {
        // When playing, the play button fades out by animation while pause appears at once.
        if (playing) {
            hidePlayButton()
            pauseButton?.setVisibility(View.VISIBLE)
            return
        }

        // Cancelling fires the listener's onAnimationCancel and then onAnimationEnd, which sets
        // the button INVISIBLE, so the visibility and the alpha 0 / scale 2 left by a half-run
        // animation must be reset after it.
        cancelHideAnimator()
        playButton?.setVisibility(View.VISIBLE)
        pauseButton?.setVisibility(View.GONE)
        playButton?.setAlpha(1f)
        playButton?.setScaleX(1f)
        playButton?.setScaleY(1f)
        hideBuffering()
    }

    override fun showBuffering(decoderBusy: Int) {
        // Returns early if initControllerView has not yet found the buffering view.
        val application = bufferingView?.context?.applicationContext as? Application ?: return
        // With decoderBusy 0 and a cached URL no spinner is shown; any other decoderBusy value
        // skips the cache test.
        if (decoderBusy == 0 && !TextUtils.isEmpty(videoUrl)) {
            val cache = VideoCacheManager.getCache(application)
            if (cache.isCached(videoUrl!!)) {
                return
            }
        }

        // At position 0 the spinner shows only for the first such call: the first call at 0 shows
        // it and a second at 0 returns, while calls at any later position always show it.
        if (player.getCurrentPosition() == 0L) {
            if (!firstShowPending) {
                return
            }
            firstShowPending = false
        }

        bufferingView?.setVisibility(View.VISIBLE)
        bufferingView?.playAnimation()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initControllerView(target: View) {
        super.initControllerView(target)
        val clickListener =
            View.OnClickListener { clickedView ->
                if (!NetworkUtil.isNetworkConnected(ViewExtension.run { target.getAppContext() })) {
                    if (TextUtils.isEmpty(videoUrl)) {
                        ContextExtension.run { ViewExtension.run { target.getAppContext() }.showToastResId(R.string.private_album_net_error) }
                        return@OnClickListener
                    }
                    val cache = VideoCacheManager.getCache(ViewExtension.run { target.getAppContext() } as Application)
                    if (!cache.isCached(videoUrl!!)) {
                        ContextExtension.run { ViewExtension.run { target.getAppContext() }.showToastResId(R.string.private_album_net_error) }
                        return@OnClickListener
                    }
                }
                doPauseResume()
            }

        // Looked up on the given view: this may run before the button properties are set.
        target.findViewById<View>(R.id.media_controller_pause)?.setOnClickListener(clickListener)
        target.findViewById<View>(R.id.media_controller_play)?.setOnClickListener(clickListener)
        bufferingView = target.findViewById(R.id.melveBexMediaControllerBufferingProgress)
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun hidePlayButton() {
        val targetView = playButton ?: return
        // Skips when an animation is already running or the button is not visible, so repeated
        // playing updates never start a second animation.
        if (hideAnimator?.isRunning == true || targetView.getVisibility() != View.VISIBLE) {
            return
        }

        // Unclickable during the 400 ms animation; both listener callbacks make it clickable
        // again.
        targetView.setClickable(false)
        // Fades alpha from 1 to 0 while scaling to twice the size, all three animators running
        // together in one set.
        val fadeAnimator = ObjectAnimator.ofFloat(targetView, "Alpha", 1f, 0f)
        val scaleXAnimator = ObjectAnimator.ofFloat(targetView, "ScaleX", 1f, 2f)
        val scaleYAnimator = ObjectAnimator.ofFloat(targetView, "ScaleY", 1f, 2f)
        val animatorSet = AnimatorSet()
        animatorSet.setDuration(400L)
        animatorSet.setInterpolator(DecelerateInterpolator())
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                hideAnimator = null
                playButton?.setClickable(true)
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // INVISIBLE keeps the button's layout space, unlike GONE.
                playButton?.setVisibility(View.INVISIBLE)
                hideAnimator = null
                playButton?.setClickable(true)
            }
        })
        animatorSet.playTogether(fadeAnimator, scaleXAnimator, scaleYAnimator)
        animatorSet.start()
        hideAnimator = animatorSet
    }

    private fun cancelHideAnimator() {
        hideAnimator?.cancel()
    }

    private fun scheduleFadeOut(timeout: Int) {
        // Removing pending messages first keeps only the newest timer; a timeout of zero or less
        // just cancels it.
        fadeHandler.removeMessages(1)
        if (timeout > 0) {
            fadeHandler.sendMessageDelayed(fadeHandler.obtainMessage(1), timeout.toLong())
        }
    }

    private class FadeHandler(controller: MelveBexMediaController) : Handler() {
        private val controllerRef = WeakReference<MelveBexMediaController>(controller)

        override fun handleMessage(message: Message) {
            val controller = controllerRef.get() ?: return
            // Code 1 is the only message code sent, by scheduleFadeOut.
            if (message.what == 1) {
                controller.hide()
            }
        }
    }
}
