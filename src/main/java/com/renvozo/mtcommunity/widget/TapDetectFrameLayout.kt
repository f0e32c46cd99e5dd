/*
 * Reports a double tap when two down events reach this layout's onTouchEvent less than 300 ms
 * apart, which happens only for touches no child consumed. lastTapTime holds the time of the last
 * unpaired down.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.core.view.MotionEventCompat

class TapDetectFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var tapListener: DoubleTapListener? = null

    private var lastTapTime: Long = 0

    interface DoubleTapListener {
        fun onDoubleTap()
    }

    init {
        initialize(context)
    }

    private fun initialize(context: Context) {

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - lastTapTime < doubleTapThreshold) {
                // Resetting the time makes a third quick tap start a new pair: downs at 1000, 1200
                // and 1400 ms give one double tap. With no listener, the assignment after this
                // block overwrites the reset.
                lastTapTime = 0

                tapListener?.let {
                    it.onDoubleTap()
                    // The second down is consumed only when a listener takes it.
                    return true
                }
            }

            lastTapTime = System.currentTimeMillis()
        }

        return super.onTouchEvent(event)
    }

    fun setTapListener(tapListener: DoubleTapListener) {
        this.tapListener = tapListener
    }

    companion object {
        private const val doubleTapThreshold = 300L
    }
}
