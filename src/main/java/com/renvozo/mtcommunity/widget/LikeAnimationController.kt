/*
 * Shows a rotated like animation at the touch point inside a container. Views are reused from a
 * pool: finishListener detaches each view whose animation ends and returns it to the pool, and
 * obtainLikeView takes from the pool before creating new views.
 */
package com.renvozo.mtcommunity.widget

import android.app.Activity
import android.content.res.Resources
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.Random

class LikeAnimationController(private val activity: Activity) {

    companion object {
        /**
         * 96dp converted with the system density, so at density 3 it is 288px.
         */
        private val LIKE_VIEW_SIZE = (96 * Resources.getSystem().displayMetrics.density).toInt()
        private val halfLikeViewSize = LIKE_VIEW_SIZE / 2
        private const val MAX_ROTATION = 40
    }

    private val likeViewPool = mutableListOf<LikeAnimView>()
    private val random = Random()

    private val finishListener = object : AnimFinishListener {
        override fun onAnimFinish(animView: LikeAnimView) {
            // Only attached views are removed and pooled, so a view that is already detached is
            // not added twice.
            if (animView.parent != null) {
                (animView.parent as ViewGroup).removeView(animView)
                likeViewPool.add(animView)
            }
        }
    }

    private fun obtainLikeView() : LikeAnimView {
        if (likeViewPool.isEmpty()) {
            // The listener is attached once at creation; pooled views keep it.
            return LikeAnimView(activity).apply { setAnimFinishListener(finishListener) }
        }
        return likeViewPool.removeAt(0)
    }

    /**
     * nextInt(40) gives 0..39, so rotation ranges from -20 to 19 degrees.
     */
    private fun randomRotation() : Int = random.nextInt(MAX_ROTATION) - MAX_ROTATION / 2

    fun showLikeAnimation(upEvent: MotionEvent?, likeViewYOffset: Int, likeViewContainer: FrameLayout?) {
        if (upEvent == null || likeViewContainer == null) return
        if (likeViewContainer.visibility != View.VISIBLE) {
            likeViewContainer.visibility = View.VISIBLE
        }
        val likeView = obtainLikeView()
        val params = FrameLayout.LayoutParams(LIKE_VIEW_SIZE, LIKE_VIEW_SIZE)
        // Centres the view horizontally on the touch and puts its bottom edge at the touch y plus
        // likeViewYOffset; at 288px with y 500 and offset 0, top is 212.
        params.leftMargin = upEvent.x.toInt() - halfLikeViewSize
        params.topMargin = upEvent.y.toInt() - LIKE_VIEW_SIZE + likeViewYOffset
        likeView.rotation = randomRotation().toFloat()
        likeViewContainer.addView(likeView, params)

    }


    interface AnimFinishListener {

        fun onAnimFinish(animView: LikeAnimView)

    }
}
