/*
 * A Lottie view used as a refresh header that forwards the view's animation start and end
 * callbacks to an Animation.AnimationListener. Only the single-argument constructor gives it a
 * filled circular background, elevation and an 8dp inset. The XML constructors leave it as a plain
 * Lottie view. Setting customAnimation loads that animation immediately.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.animation.Animation
import androidx.core.view.ViewCompat
import com.airbnb.lottie.LottieAnimationView
import mathutil.MathUtils2

class LottieRefreshHeaderView : LottieAnimationView {
    private var animationListener: Animation.AnimationListener? = null

    fun setAnimationListener(listener: Animation.AnimationListener?) {
        this.animationListener = listener
    }

    /**
     * Each assignment calls LottieAnimationView.setAnimation with the new name, so the animation
     * is replaced as soon as the property is set.
     */
    var customAnimation: String? = null
        set(value) {
            field = value
            setAnimation(value)
        }

    private var ringWidth: Int = 0

    constructor(context: Context) : super(context) {
        val scale = context.resources.displayMetrics.density
        // Converts 3.5dp to pixels; for example, density 2 gives 7.
        ringWidth = (3.5f * scale).toInt()
        val circle = ShapeDrawable(OvalShape())
        ViewCompat.setElevation(this, shadowElevationDp * scale)
        // The inset is 8dp on every side; for example, density 3 gives 24px of padding.
        val circleInsetHorizontal = MathUtils2.round(8.0f * context.resources.displayMetrics.density)
        val circleInsetVertical = circleInsetHorizontal
        setPadding(circleInsetHorizontal, circleInsetVertical, circleInsetHorizontal, circleInsetVertical)
        circle.paint.color = backgroundColor
        ViewCompat.setBackground(this, circle)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * View calls this when a view Animation ends. The listener needs an Animation, so a stub is
     * passed when none is attached.
     */
    override fun onAnimationEnd() {
        super.onAnimationEnd()
        if (this.animationListener != null) {
            animationListener?.onAnimationEnd(if (animation != null) animation else EndAnimationStub())
        }
    }

    override fun onAnimationStart() {
        super.onAnimationStart()
        if (this.animationListener != null) {
            animationListener?.onAnimationStart(if (animation != null) animation else StartAnimationStub())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Empty Animation subclasses that are only passed to the listener when the view has no
     * animation of its own.
     */
    private class EndAnimationStub : Animation()

    private class StartAnimationStub : Animation()

    companion object {
        /**
         * Used as the fill color of the circular background in the single-argument constructor.
         */
        private const val backgroundColor = -328966
        private const val ringWidthDp = 3.5f
        private const val shadowElevationDp = 4
        private const val shadowStartColor = 0x1E000000
        private const val shadowEndColor = 0x3D000000
        private const val unusedScale = 1.75f
    }
}
