/*
 * Turns touches on one view into double-tap and single-tap callbacks through a GestureDetector.
 * attach must receive a non-null view to install the touch listener, and the listener can be set
 * before or after that. Each double tap stores its time, and a confirmed single tap reaches the
 * listener only when more than TAP_INTERVAL milliseconds have passed since the last double tap.
 */
package com.renvozo.mtcommunity.detail

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class DoubleTapDetector {
    var view: View? = null
        private set
    private var tapListener: TapListener? = null
    private var gestureDetector: GestureDetector? = null
    private var lastTapTime: Long = 0
    private val enabled = true

    fun attach(context: Context, view: View?) {
        if (view == null)
            return
        this.view = view
        gestureDetector = GestureDetector(context, GestureListener())
        // Replaces any touch listener already on the view, and consumes an event only when the
        // detector handles it.
        view.setOnTouchListener { _, event -> enabled && gestureDetector?.onTouchEvent(event) ?: false }
    }

    fun setTapListener(tapListener: TapListener) {
        this.tapListener = tapListener
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean {
            // Claiming the down event lets the detector receive the rest of the gesture, which it
            // needs to recognise taps.
            return true
        }

        override fun onDoubleTap(event: MotionEvent): Boolean {
            tapListener?.onDoubleTap(event)
            lastTapTime = System.currentTimeMillis()
            return true
        }

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            // For example, with a double tap at 0 ms, a single tap confirmed at 600 ms is dropped,
            // while one confirmed at 1200 ms is delivered.
            if (tapListener != null && System.currentTimeMillis() - lastTapTime > TAP_INTERVAL) {
                tapListener!!.onSingleTap()
            }
            return true
        }
    }

    interface TapListener {
        fun onDoubleTap(event: MotionEvent)
        fun onSingleTap()
    }

    companion object {
        private const val TAP_INTERVAL = 1000
    }
}
