/*
 * Stacks three horizontally centred children in a frame: a 1dp line that fills the height from 9dp
 * down, a small 4dp circle, and a 16dp circle. Both circles have their centres at 9dp, where the
 * line begins. startPulse loops a grow-and-fade animation on the large circle only, and clearPulse
 * stops it. All sizes are multiples of the 1dp pixel width rounded down to an int, so at a density
 * of 2.75 the large circle is 32px rather than 44px.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R

/**
 * 扩散圆圈竖线动画
 */
class CircleLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val innerCircle: View

    init {
        val lineView = View(context)
        val lineViewWidth = ContextUtils2.dpToPx(context, 1f).toInt()
        lineView.setBackgroundResource(R.drawable.meitu_video_edit__tip_line_bg_gradient)
        lineView.layoutParams = LayoutParams(lineViewWidth, LayoutParams.MATCH_PARENT).also {
            it.gravity = Gravity.CENTER_HORIZONTAL
            it.topMargin = ContextUtils2.dpToPx(context, 9f).toInt()
        }
        addView(lineView)

        // A top margin of 7 plus half of 4 puts this circle's centre at 9dp.
        val outerCircleHeight = lineViewWidth * 4
        val outerCircleView = View(context)
        outerCircleView.setBackgroundResource(R.drawable.meitu_video_edit__tip_circle_bg)
        outerCircleView.layoutParams = LayoutParams(outerCircleHeight, outerCircleHeight).also {
            it.gravity = Gravity.CENTER_HORIZONTAL
            it.topMargin = ContextUtils2.dpToPx(context, 7f).toInt()
        }
        addView(outerCircleView)

        innerCircle = View(context)
        // A top margin of 1 plus half of 16 also puts the centre at 9 line widths.
        val innerRadius = lineViewWidth * 4 * 4//16dp
        innerCircle.setBackgroundResource(R.drawable.meitu_video_edit__tip_circle_bg_16dp)
        innerCircle.layoutParams = LayoutParams(innerRadius, innerRadius).also {
            it.gravity = Gravity.CENTER_HORIZONTAL
            it.topMargin = lineViewWidth
        }
        addView(innerCircle)

        clipToPadding = false
        clipChildren = false
    }

    fun clearPulse() {
        innerCircle.clearAnimation()
    }

    fun startPulse() {
        val animDuration = 800L
        val animationSet = AnimationSet(true).also {
            it.interpolator = AccelerateDecelerateInterpolator()
            it.repeatMode = Animation.RESTART
            it.repeatCount = Animation.INFINITE
            it.duration = animDuration
            // The first cycle waits 400ms, which is half the duration.
            it.startOffset = animDuration / 2
        }
        // Scaling from 0.25 of 16dp starts the circle at the small circle's 4dp size, and it grows
        // about its own centre.
        val scaleAnimation = ScaleAnimation(
            0.25f, 1f, 0.25f, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).also {
            it.duration = animDuration
            it.repeatMode = Animation.RESTART
            it.repeatCount = Animation.INFINITE
        }
        animationSet.addAnimation(scaleAnimation)

        // Fading over the same 800ms makes the circle vanish just as it reaches full size.
        val alphaAnimation = AlphaAnimation(1f, 0f).also {
            it.duration = animDuration
            it.repeatMode = Animation.RESTART
            it.repeatCount = Animation.INFINITE
        }
        animationSet.addAnimation(alphaAnimation)

        innerCircle.startAnimation(animationSet)
    }
}
