/*
 * Slides a view down and out of sight while a sibling RecyclerView scrolls down, and slides it
 * back when the list scrolls up. layoutDependsOn stores the view and declares a dependency on any
 * RecyclerView. onDependentViewChanged then attaches a scroll listener to that list, and the
 * listener picks hide or show from the scroll delta. The animatingOut flag, raised by the hide
 * animation's listener, stops a second hide from starting mid-animation, and the view becomes GONE
 * only when a hide finishes.
 */
package com.renvozo.mtcommunity.widget.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView

/**
 * describe: 滚动隐藏show
 **/
class ScrollingButtonBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<View>(context, attrs) {

    companion object {
        private val interpolator = FastOutSlowInInterpolator()
    }

    private var recyclerView: RecyclerView? = null

    private var button: View? = null

    /**
     * True from the start of a hide animation until it ends or is cancelled; show animations never
     * set it.
     */
    private var animatingOut = false

    private fun show(button: View) {
        button.visibility = View.VISIBLE
        // The listener is cleared so a show neither raises animatingOut nor sets the view to GONE.
        ViewCompat.animate(button)
                .translationY(0F)
                .setInterpolator(interpolator)
                .withLayer()
                .setListener(null)
                .start()
    }

    private fun hide(button: View) {
        // Moves the view down by its height plus bottom margin, for example 56 + 16 = 72 px.
        ViewCompat.animate(button)
                .translationY(button.height + getBottomMargin(button).toFloat())
                .setInterpolator(interpolator)
                .withLayer()
                .setListener(animatorListener)
                .start()

    }

    private val animatorListener = object : ViewPropertyAnimatorListener {
        override fun onAnimationEnd(view: View) {
            // Only hide attaches this listener, so only a finished hide makes the view GONE.
            if (animatingOut) view.visibility = View.GONE
            animatingOut = false
        }

        override fun onAnimationCancel(view: View) {
            animatingOut = false
        }

        override fun onAnimationStart(view: View) {
            animatingOut = true
        }
    }

    /**
     * Returns 0 when the layout params carry no margins.
     */
    private fun getBottomMargin(view: View): Int {
        var bottomMargin = 0
        val lp = view.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            bottomMargin = lp.bottomMargin
        }

        return bottomMargin
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, view: View, dependency: View): Boolean {
        button = view
        // Returning true only for a RecyclerView makes the coordinator report that list to
        // onDependentViewChanged.
        return dependency is RecyclerView
    }


    override fun onDependentViewChanged(parent: CoordinatorLayout, view: View, dependency: View): Boolean {
        val height = view.measuredHeight
        if (dependency is RecyclerView) {
            recyclerView = dependency
            // This callback runs repeatedly, so the listener is removed before being added to
            // avoid duplicates.
            recyclerView!!.removeOnScrollListener(scrollListener)
            recyclerView!!.addOnScrollListener(scrollListener)
        }

        return true
    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A delta of more than 2 px either way is needed, so dy = 1 does nothing. Hide runs
            // only while the view is visible and not already hiding; show runs only once it is no
            // longer visible.
            if (dy > 2 && !animatingOut && button!!.visibility == View.VISIBLE) {
                hide(button!!)
            } else if (dy < -2 && button!!.visibility != View.VISIBLE) {
                show(button!!)
            }
        }
    }
}
