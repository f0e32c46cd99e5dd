/*
 * Shows a one-shot like icon that pops in, holds and shrinks out as soon as it is attached to a
 * window, then reports to its AnimFinishListener. The companion keeps one bitmap pool shared by
 * all instances. loadFrames requests each URL through Glide at 74 × 65 dp, and BitmapTarget
 * appends each result as it arrives. Each attach shows a random pooled bitmap, or the bundled like
 * icon while the pool is empty. Register the listener before attaching, since the animation starts
 * in onAttachedToWindow.
 */
package com.renvozo.mtcommunity.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import display.DensityUtils
import frame.GlideRequestsFactory
import java.util.Random
import kotlin.math.sin

class LikeAnimView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    companion object {
        private val MIN_SCALE = 0.8f
        private val MAX_SCALE = 1.3f
        private val FRAME_DELAY = 100
        private val DURATION = 1000

        private val decelerateInterpolator = DecelerateInterpolator()
        private val MAX_RISE = -DensityUtils.dp2px(200f)
        private val SWAY_AMPLITUDE = DensityUtils.dp2px(50f).toFloat()// 摇摆时的最大X位移
        private val SWAY_FREQUENCY = 3f//摇摆

        /**
         * Shared across all instances and filled asynchronously. It keeps growing after loadFrames
         * returns, and its order follows load completion.
         */
        private var frames: MutableList<Bitmap>? = null
        private var random: Random? = null

        fun loadFrames(frames: List<String>?) {
            // Null or empty input clears the pool. A non-empty list appends to what is already
            // loaded rather than replacing it.
            if (frames.isNullOrEmpty()) {
                this.frames?.clear()
                return
            }
            if (this.frames == null) this.frames = mutableListOf()
            frames.forEach { loadFrame(it) }
        }

        private fun pickRandomFrame(): Bitmap? {
            if (frames.isNullOrEmpty()) return null
            if (random == null) random = Random()

            // nextInt(size) yields 0 to size − 1, so every loaded bitmap has an equal chance.
            val position = random!!.nextInt(frames!!.size)
            return frames?.get(position)
        }

        private fun loadFrame(it: String) {
            val size = DensityUtils.dp2px(74f)
            val height = DensityUtils.dp2px(65f)
            GlideRequestsFactory.with(BaseApplication.getApplication())
                .asBitmap()
                .load(it)
                .resize(size, height)
                .into(BitmapTarget())
        }

        class BitmapTarget : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // Runs when a load completes. loadFrames creates the list before issuing any
                // request, so it is non-null here.
                frames!!.add(resource)
            }

        }
    }

    init {
        setup()
    }

    private fun getTransYAnim(): ValueAnimator {
        val tempRotation = if (rotation >= 0) 0.0 else Math.PI
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.addUpdateListener {
            val factor = it.animatedFraction
            val translationX = sin(tempRotation + factor * SWAY_FREQUENCY).toFloat() * SWAY_AMPLITUDE
            val translationY = factor * MAX_RISE
            this.translationX = translationX
            this.translationY = translationY

        }

        return anim
    }

    private fun notifyAnimFinish() {
        listener?.onAnimFinish(this)
    }

    private var listener: LikeAnimationController.AnimFinishListener? = null

    private fun startAnim() {
        val bitmap = pickRandomFrame()
        // Null when no bitmap has finished loading yet.
        if (bitmap == null) {
            setImageResource(R.drawable.community_like_icon)
        } else {
            setImageBitmap(bitmap)
        }
        // Scale starts at 0 so the view is not shown at full size before the animator applies its
        // first keyframe.
        alpha = 1f
        scaleX = 0f
        scaleY = 0f

        // The animation is 28 steps of 40 ms each, and every keyframe fraction below is step / 28.
        val frame = 23f + 5f
        val delay = 40
        // Pops in: 0 at step 1 (40 ms), overshoots to 1.1 at step 5 (200 ms), dips to 0.95 at step
        // 8 (320 ms) and settles at 1 by step 10 (400 ms). It then holds until step 23 (920 ms)
        // and shrinks to 0 at step 28 (1120 ms).
        val scaleFrameX = PropertyValuesHolder.ofKeyframe(
            View.SCALE_X,
            Keyframe.ofFloat(1f / frame, 0f),
            Keyframe.ofFloat(5f / frame, 1.1f),
            Keyframe.ofFloat(8f / frame, 0.95f),
            Keyframe.ofFloat(10f / frame, 1f),
            Keyframe.ofFloat(23f / frame, 1f),
            Keyframe.ofFloat(28f / frame, 0f)
        )

        // Same curve as X, so the icon scales uniformly.
        val scaleFrameY = PropertyValuesHolder.ofKeyframe(
            View.SCALE_Y,
            Keyframe.ofFloat(1f / frame, 0f),
            Keyframe.ofFloat(5f / frame, 1.1f),
            Keyframe.ofFloat(8f / frame, 0.95f),
            Keyframe.ofFloat(10f / frame, 1f),
            Keyframe.ofFloat(23f / frame, 1f),
            Keyframe.ofFloat(28f / frame, 0f)
        )

        // Fades in with the scale, dips to 0.9 at step 8, then fades out over the last five steps
        // together with the shrink.
        val scaleFrameA = PropertyValuesHolder.ofKeyframe(
            View.ALPHA,
            Keyframe.ofFloat(1f / frame, 0f),
            Keyframe.ofFloat(5f / frame, 1f),
            Keyframe.ofFloat(8f / frame, 0.9f),
            Keyframe.ofFloat(10f / frame, 1f),
            Keyframe.ofFloat(23f / frame, 1f),
            Keyframe.ofFloat(28f / frame, 0f)
        )

        val scaleAnim = ObjectAnimator.ofPropertyValuesHolder(this, scaleFrameX, scaleFrameY, scaleFrameA)

        // 28 × 40 = 1120 ms.
        val totalDuration = (frame * delay).toLong()
        scaleAnim.duration = totalDuration
        // Finish is reported both when the animation ends and when it is cancelled.
        scaleAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                notifyAnimFinish()
            }
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                notifyAnimFinish()
            }

        })


        scaleAnim.start()
    }

    /**
     * Each attach starts a fresh animation, so re-attaching a view replays it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnim()
    }

    fun setAnimFinishListener(listener: LikeAnimationController.AnimFinishListener) {
        this.listener = listener
    }

    private fun setup() {

    }


}
