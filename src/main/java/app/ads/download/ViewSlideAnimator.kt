/*
 * Slides one view in or out by animating its top margin between the negative of its height and 0
 * over 200 ms. Two lazily built animators share the expanding, collapsing and visible flags, which
 * their listeners keep up to date. collapse() and expand() read those flags, cancel the opposite
 * slide and ignore calls made within 250 ms of the last slide that started.
 */
package app.ads.download

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

/**
 * 处理view执行上滑和下移动画
 */
class ViewSlideAnimator(private val mView: View) {

    private var expandAnimator: ValueAnimator? = null
    private var collapseAnimator: ValueAnimator? = null

    /**
     * Each flag is true from its animator's start until cancel or end, and makes a repeat call in
     * the same direction return early.
     */
    private var expanding: Boolean = false
    private var collapsing: Boolean = false
    /**
     * Set only when a slide actually starts, so rejected calls do not extend the window. Example:
     * a slide started at 1000 ms blocks further calls until 1250 ms.
     */
    private var lastToggleTime: Long = 0
    /** 标记当前状态是否可见，默认是可见状态  */
    private var visible = true

    interface ToggleListener {
        fun onToggled(toggled: Boolean)
    }

    /**
     * The cast throws ClassCastException unless the parent gives the view margin layout params.
     * Only onAnimationEnd updates visible, and ValueAnimator also calls onAnimationEnd after a
     * cancel, so a cancelled slide still records its target state.
     */
    private fun createAnimator(expand: Boolean): ValueAnimator {

        val params = mView.layoutParams as ViewGroup.MarginLayoutParams
        if (expand) {
            val animator = ValueAnimator.ofInt(-mView.layoutParams.height, 0)
            animator.duration = 200
            animator.addUpdateListener { animation -> updateExpandMargin(params, animation) }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    expanding = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    expanding = false
                    visible = true
                }

                override fun onAnimationCancel(animation: Animator) {
                    expanding = false
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
            return animator
        } else {
            val animator = ValueAnimator.ofInt(0, -mView.layoutParams.height)
            animator.duration = 200
            animator.addUpdateListener { animation -> updateCollapseMargin(params, animation) }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    collapsing = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    collapsing = false
                    visible = false
                }

                override fun onAnimationCancel(animation: Animator) {
                    collapsing = false
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
            return animator
        }
    }

    /**
     * Writes each animated value into topMargin and reassigns the params so the view moves every
     * frame. updateCollapseMargin does the same.
     */
    private fun updateExpandMargin(params: ViewGroup.MarginLayoutParams,
                                   animation: ValueAnimator) {
        params.apply {
            topMargin = animation.animatedValue as Int
            mView.layoutParams = params
            mView.requestLayout()
        }
    }

    private fun updateCollapseMargin(params: ViewGroup.MarginLayoutParams,
                                     animation: ValueAnimator) {
        params.apply {
            topMargin = animation.animatedValue as Int
            mView.layoutParams = params
            mView.requestLayout()
        }
    }

    private fun ensureAnimators() {
        if (expandAnimator == null) {
            expandAnimator = createAnimator(true)
        }

        if (collapseAnimator == null) {
            collapseAnimator = createAnimator(false)
        }
    }

    /** 进行上移动画  */
    fun collapse() {

        ensureAnimators()

        val curTime = System.currentTimeMillis()
        if (curTime - lastToggleTime < 250) {
            return
        }

        if (collapsing) {
            return
        }

        // Cancelling the expand runs its end callback, which sets visible to true, so the check
        // below lets the collapse start from margin 0.
        if (expanding) {
            expandAnimator!!.cancel()
        }
        if (!visible) {
            return
        }

        // Prefers the measured height and falls back to the layout-param height before the first
        // layout (height 0). For a 120 px view the margin runs from 0 to -120.
        collapseAnimator!!.setIntValues(0,
                -(if (mView.height == 0) mView.layoutParams.height else mView.height))
        collapseAnimator!!.start()

        lastToggleTime = curTime
    }

    /** 进行下移动画  */
    fun expand() {

        ensureAnimators()

        val curTime = System.currentTimeMillis()
        if (curTime - lastToggleTime < 250) {
            return
        }

        if (expanding) {
            return
        }

        // Cancelling the collapse sets visible to false through its end callback, so the expand
        // below still runs.
        if (collapsing) {
            collapseAnimator!!.cancel()
        }

        if (visible) {
            return
        }

        expandAnimator!!.setIntValues(-(if (mView.height == 0) mView.layoutParams.height else mView
                .height), 0)
        expandAnimator!!.start()

        lastToggleTime = curTime
    }
}
