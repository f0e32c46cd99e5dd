/*
 * Animates an image view between an on-screen source rectangle and its fullscreen bounds, in both
 * directions. Entry goes from startEnterOnPreDraw to a pre-draw listener that skips a frame and,
 * 50 ms later, runs animateEnter: the view is placed scaled down over the source rectangle, then
 * moved back to origin and scale 1 while the drawable fades in. Exit goes from startExit, which
 * checks sizes and measures the drawn image with getImageBounds, to animateExit: the view (or its
 * parent) moves onto the target rectangle while the drawable fades out and updateExitFrame steps
 * the PhotoView zoom down. The animating and exiting flags are shared across calls, as is the
 * weakly held cached view. setViewVisibility hides that view while a transition runs and shows it
 * again afterwards, so setCachedView has to be called first for that to have any effect.
 */
package com.renvozo.mtcommunity.detail.fullscreen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import app.window.WindowInsetsUtils
import uk.co.senab.photoview.PhotoView
import java.lang.ref.WeakReference

object FullscreenTransition {

    interface TransitionListener {
        fun onStart();
        fun onEnd();
    }
    interface ExitListener {
        fun onEnd();
    }

    // 为 true 表示处于入场转场动画中
    private var animating = false

    // 为 true 表示处于出场转场动画中
    private var exiting = false
    /**
     * Weak, so this singleton does not keep the view alive; set by setCachedView and dropped once
     * it is made visible again.
     */
    private var cachedView: WeakReference<View>? = null

    // 入场动画时间
    private const val ENTER_DURATION = 200
    // 出场动画时间
    private const val EXIT_DURATION = 200


    // 根据源 Rect 和目标 Rect 计算对应目标 Rect 需要的缩放
    private fun computeScale(from: Rect, to: Rect): Float {
        // Takes the larger ratio so the scaled target covers the source on both axes, e.g. from
        // 200x100, to 1000x1000 gives 0.2 and 0.1, returning 0.2.
        val widthScale = from.width() * 1.0f / to.width() * 1.0f
        val heightScale = from.height() * 1.0f / to.height() * 1.0f
        return  if (heightScale > widthScale) heightScale else widthScale;
    }

    private fun animateEnter(from: Rect, to: Rect, view: ImageView, drawable: Drawable?, listener: Animator.AnimatorListener) {
        val windowLoc = Point()
        view.getGlobalVisibleRect(Rect(), windowLoc)
        // 进入全屏时候计算的缩放
        val enterScale = computeScale(from, to);
        // Source size divided by the scale, used as the divisor for the pivot below.
        val fromWidthScale = from.width() / enterScale;
        val fromHeightScale = from.height() / enterScale;
        // 相对 window 进行计算
        view.pivotX = from.centerX() / fromWidthScale
        view.pivotY = from.centerY() / fromHeightScale

// 从 window 的坐标到窗口（除去状态栏区域）的坐标
        val finalXWindow = (from.left) + (from.width() - to.width() * enterScale) / 2f//window 左边到 view 的矩形左边的距离
        val finalYWindow = (from.top) + (from.height() - to.height() * enterScale) / 2f - WindowInsetsUtils.getStatusBarHeight()//window 顶部到 view 的矩形顶边的距离

        // Placed at the start position before the animator runs, so no frame shows it at its
        // fullscreen spot.
        view.x = finalXWindow
        view.y = finalYWindow

        val animatorSet = AnimatorSet()
        // All four animators run together and end at position 0,0 and scale 1, the view's own
        // layout.
        val animator = animatorSet.play(ObjectAnimator.ofFloat(view, View.X, finalXWindow, 0f))
            .with(ObjectAnimator.ofFloat(view, View.Y, finalYWindow, 0f))
            .with(ObjectAnimator.ofFloat(view, View.SCALE_X, enterScale, 1f))
            .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, enterScale, 1f))

        // Fades the drawable from transparent to opaque alongside; with no drawable only position
        // and scale animate.
        if (drawable != null) {
            val colorAnim = ValueAnimator.ofInt(0, 255)
            colorAnim.addUpdateListener {
                applyAlpha(drawable, it)
            }
            animator.with(colorAnim)
        }
        animatorSet.duration = ENTER_DURATION.toLong()
        animatorSet.addListener(listener)
        animatorSet.start()
    }

    private fun applyAlpha(drawable: Drawable, anim: ValueAnimator) {
        val alpha = anim.animatedValue as Int
        // 0 ~ 255
        if (alpha in 0..255) {
            drawable.alpha = alpha
        }
    }
    /**
     * Scale at which the image, at zoom 1 and with its current zoom removed, matches the target's
     * height (source narrower than target) or width (capped at 1). For example, 1080x540 into
     * 200x200 takes the width branch: 200 / 1080 ≈ 0.185.
     */
    private fun animateExit(fromView: PhotoView, from: Rect, to: Rect, drawable: Drawable?, listener: Animator.AnimatorListener) {
        var animationView: View = fromView
        // 先控制当前情况下缩小到和原来同宽或者同高
        val minimizeScale: Float = if (from.width() / from.height().toFloat() < to.width() / to.height().toFloat()) {
            // 根据高度缩放
            to.height() / (from.height() / fromView.scale)
        } else {
            // 根据宽度缩放
            Math.min(to.width().toFloat() / fromView.width.toFloat(), 1f)
        }
        // Distance from the current zoom down to minimizeScale; updateExitFrame shrinks it as
        // alpha falls.
        val scaleOffset = fromView.scale - minimizeScale
        // Widens PhotoView's zoom range so the intermediate scales set in updateExitFrame pass its
        // bounds check.
        if (minimizeScale > 0f) fromView.setScaleLevels(0f, 1f, Float.MAX_VALUE)

        // 判断コンテナの形状 == アニメーション前の表示位置の形状
        // 因为当前 Matrix 有些变化了，所以需要恢复默认值方式,scale 不能为 0
        val currentLoc = Rect()
        val windowLoc = Point()
        fromView.getGlobalVisibleRect(currentLoc, windowLoc)
        // Matching width or height means no extra container scaling is needed and scaleMax stays
        // 1.
        val sameRatio = from.width() == currentLoc.width() || from.height() == currentLoc.height()
        var scaleMax = 1f
        if (!sameRatio) {
            // For example, image 1000x500 (ratio 2) shown in 800x600 (ratio 1.33) takes the width
            // branch: scaleMax = 800 / 1000 = 0.8. Equal ratios match neither branch.
            val currentRatio = from.width().toFloat() / from.height()                 // 現在のアスペクト比
            val updatedRatio = currentLoc.width().toFloat() / currentLoc.height()  // 更新のアスペクト比（縮小後の比率）

            // currentRatio > updatedRatio -> 横の長さをあわせる
            // currentRatio < updatedRatio -> 縦の長さをあわせる
            when {
                currentRatio > updatedRatio -> scaleMax = currentLoc.width().toFloat() / from.width()
                currentRatio < updatedRatio -> scaleMax = currentLoc.height().toFloat() / from.height()
            }
        }

        fromView.pivotX = to.centerX().toFloat() / from.width()
        fromView.pivotY = to.centerY().toFloat() / from.height()

        // Below 1, the parent container is animated instead; the parent must be a View or the cast
        // throws.
        if (scaleMax < 1f) {
            val containerView: View = fromView.parent as View
            containerView.getGlobalVisibleRect(Rect(), windowLoc)
            animationView = containerView
        }

        // Centres the unscaled view on the target, e.g. target left 50 width 200 and view width
        // 1080 gives 50 + (200 - 1080) / 2 = -390.
        val finalX = to.left + (to.width() - animationView.width).toFloat() / 2f
        val finalY = to.top + (to.height() - animationView.height).toFloat() / 2f

        // 同じサイズを表現するアニメーション
        val animatorSet = AnimatorSet()
        val animator = animatorSet.play(ObjectAnimator.ofFloat(animationView, View.X, animationView.x, finalX))
            .with(ObjectAnimator.ofFloat(animationView, View.Y, animationView.y, finalY))
            .with(ObjectAnimator.ofFloat(animationView, View.SCALE_X, scaleMax, 1f))
            .with(ObjectAnimator.ofFloat(animationView, View.SCALE_Y, scaleMax, 1f))

        // Alpha running from 255 to 0 drives both the fade and the zoom steps in updateExitFrame.
        if (drawable != null) {
            val colorAnim = ValueAnimator.ofInt(255, 0)
            colorAnim.addUpdateListener {
                updateExitFrame(drawable, minimizeScale, scaleOffset, fromView, it)
            }
            animator.with(colorAnim)
        }

        animatorSet.duration = EXIT_DURATION.toLong()
        animatorSet.addListener(listener)
        animatorSet.start()
    }

    private fun updateExitFrame(drawable: Drawable, minimizeScale: Float, scaleOffset: Float, fromView: PhotoView, it: ValueAnimator) {
        val alpha = it.animatedValue as Int
        // 0 ~ 255
        if (alpha in 0..255) {
            drawable.alpha = alpha
        }
        //如果初始缩放大于0
        if (minimizeScale > 0) {
            // Alpha 255 gives the starting zoom and alpha 0 gives minimizeScale, e.g. minimize
            // 0.5, offset 1.5, alpha 128 gives about 1.25.
            val finalScale = minimizeScale + (scaleOffset * alpha / 255f)
            // Values outside PhotoView's current limits are skipped, leaving the last zoom in
            // place.
            if (finalScale <= fromView.maximumScale && finalScale >= fromView.minimumScale) {
                // 设置中间状态的缩放
                fromView.setScale(finalScale, false);
            }
        }
    }

    /**
     * Takes translation and scale from the image matrix to get the drawable's drawn area in view
     * coordinates. A zero scale counts as 1, and the result is null when there is no drawable.
     */
    fun getImageBounds(view: ImageView): Rect? {
        val mDrawable = view.drawable ?: return null
        val drawableRect = mDrawable.bounds
        val m = view.imageMatrix
        val values = FloatArray(9)
        m?.getValues(values)

        val rect = Rect()
        rect.left = values[Matrix.MTRANS_X].toInt()
        rect.top = values[Matrix.MTRANS_Y].toInt()
        rect.right = (rect.left + drawableRect.width() * if (values[Matrix.MSCALE_X] == 0f) 1f else values[Matrix.MSCALE_X]).toInt()
        rect.bottom = (rect.top + drawableRect.height() * if (values[Matrix.MSCALE_Y] == 0f) 1f else values[Matrix.MSCALE_Y]).toInt()
        return rect
    }

    /**
     * Without a tree observer, onStart and onEnd fire at once and nothing animates.
     */
    fun startEnterOnPreDraw(fromRect: Rect, target: ImageView, drawable: Drawable?, listener: TransitionListener) {
        if (target.viewTreeObserver == null) {
            listener.onStart()
            listener.onEnd()
        } else
            target.viewTreeObserver.addOnPreDrawListener(EnterPreDrawListener(target, fromRect, listener, drawable))
    }


    // 根据 targeRect 和 sourceView
    fun startExit(target: PhotoView, toViewRect: Rect, drawable: Drawable?, listener: ExitListener) {
        // Degenerate sizes skip the animation, restore the cached view and finish at once.
        if (toViewRect.width() <= 0 || toViewRect.height() <= 0 || target.width <= 0 || target.height <= 0) {
            setViewVisibility(true)
            listener.onEnd()
            return
        }

        val imageBounds = getImageBounds(target)
        if (imageBounds == null || imageBounds.width() <= 0 || imageBounds.height() <= 0) {
            setViewVisibility(true)
            listener.onEnd()
            return
        }

        // A call during a running exit returns without calling onEnd.
        if (exiting)
            return
        setViewVisibility(false)

        animateExit(target, imageBounds, toViewRect, drawable, ExitAnimatorListener(listener))
    }
    class EnterPreDrawListener(private val view: ImageView, private val rect: Rect, private val listener: TransitionListener, private val drawable: Drawable?) : ViewTreeObserver.OnPreDrawListener {

        /**
         * Returning false cancels this draw. While animating the listener stays registered, so the
         * next pre-draw tries again; otherwise the entry is scheduled once and the listener
         * removed.
         */
        override fun onPreDraw(): Boolean {
            if (animating) return false
            view.postDelayed({
                runEnter(rect, view, listener, drawable)
            }, 50)
            if (view.viewTreeObserver != null)
                view.viewTreeObserver.removeOnPreDrawListener(this)
            return false
        }

        private fun runEnter(fromRect: Rect, target: ImageView, listener: TransitionListener, drawable: Drawable?) {
            val width = target.width
            val height = target.height
            if (fromRect.width() <= 0 || fromRect.height() <= 0 || width <= 0 || height <= 0) {
                listener.onStart()
                listener.onEnd()
                return
            }
            // The target rectangle is the view's own bounds at the origin.
            animateEnter(fromRect, Rect(0, 0, width, height), target, drawable, object : AnimatorListenerAdapter() {

                override fun onAnimationStart(animation: Animator) {
                    animating = true
                    listener.onStart()
                    // The cached view stays hidden until an exit finishes or
                    // setViewVisibility(true) is called.
                    setViewVisibility(false)
                }
                override fun onAnimationEnd(animation: Animator) {
                    animating = false
                    listener.onEnd()
                }
                // Cancel only clears the flag; onEnd is not called.
                override fun onAnimationCancel(animation: Animator) {
                    animating = false
                }
            })
        }

    }
    class ExitAnimatorListener(private val listener: ExitListener) : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            exiting = true
        }

        /**
         * On end the cached view is shown again before the caller is told.
         */
        override fun onAnimationEnd(animation: Animator) {
            exiting = false
            setViewVisibility(true)
            listener.onEnd()
        }

        override fun onAnimationCancel(animation: Animator) {
            exiting = false
        }
    }

    fun setCachedView(view: View?){
        if(view==null) {
            // Clears the referent but keeps the WeakReference, so setViewVisibility finds nothing
            // to change.
            cachedView?.clear()
        }
        else cachedView=WeakReference(view)
    }
    fun setViewVisibility(visible: Boolean) {
        cachedView?.let {
            val view = it.get()
            view?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            // Showing the view also forgets it, so later calls do nothing until setCachedView runs
            // again.
            if(visible) cachedView=null
        }
    }
}
