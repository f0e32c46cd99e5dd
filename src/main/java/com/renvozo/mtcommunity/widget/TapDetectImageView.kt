/*
 * ImageView that, when gesture detection is switched on, routes touches through a GestureDetector
 * and reports single and double taps to a listener. A double tap records its time. A confirmed
 * single tap is passed on only when more than tapIntervalMs has passed since that time.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView
import com.renvozo.mtcommunity.common.bean.FeedMedia

class TapDetectImageView(context: Context, attrs: AttributeSet) : ImageView(context, attrs) {

    private var tapListener: OnTapListener? = null
    private var lastTapTime: Long = 0
    internal var gestureDetector: GestureDetector? = null

    private var useGestureDetect = false

    companion object {
        private const val tapIntervalMs = 1000
    }

    init {
        initGestureDetector(context)
    }

    private fun initGestureDetector(context: Context) {
        gestureDetector = GestureDetector(context, TapGestureListener())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With detection off the view behaves as a plain ImageView and the listener receives
        // nothing.
        return if (useGestureDetect) gestureDetector?.onTouchEvent(event) ?: false
        else super.onTouchEvent(event)
    }

    fun setTapListener(tapListener: OnTapListener) {
        this.tapListener = tapListener
    }

    fun setUseGestureDetect(use: Boolean) {
        useGestureDetect = use
    }

    interface OnTapListener {
        fun onSingleTap()

        fun onDoubleTap(e: MotionEvent?)
    }

    fun setMedia(mMedia: FeedMedia) {
        //nothing
    }

    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            tapListener?.onDoubleTap(e)
            lastTapTime = System.currentTimeMillis()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Example: a single tap confirmed 800 ms after a double tap is dropped, while one at
            // 1200 ms is delivered.
            if (tapListener != null && System.currentTimeMillis() - lastTapTime > tapIntervalMs) {
                tapListener?.onSingleTap()
            }
            return true
        }

        override fun onDown(e: MotionEvent): Boolean {
            // Returning true claims the down event, so the view keeps receiving the rest of the
            // gesture needed to detect taps.
            return true
        }
    }
}
