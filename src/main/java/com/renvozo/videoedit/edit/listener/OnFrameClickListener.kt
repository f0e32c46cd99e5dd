/*
 * Turns touches on a RecyclerView into single-tap and long-press callbacks, and ignores both while
 * the list is scrolling. Both touch hooks pass each event to one lazily built GestureDetector.
 * Each single-pointer ACTION_DOWN switches long press back on. Subclasses implement onSingleTap
 * and may override onFrameLongPress.
 */
package com.renvozo.videoedit.edit.listener

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.LazyThreadSafetyMode

/**
 * 帧单击/长按监听
 */
abstract class OnFrameClickListener(private val recyclerView: RecyclerView) :
    RecyclerView.SimpleOnItemTouchListener() {

    private val context: Context = recyclerView.context

    /**
     * Lazy because gestureListener is declared further down; the detector is first built on a
     * touch, after construction has set that field.
     */
    val gestureDetector: GestureDetector by lazy(LazyThreadSafetyMode.NONE) {
        GestureDetector(context, gestureListener).apply {
            // Long press starts off and is switched on only by a single-pointer ACTION_DOWN, so a
            // gesture without one never reaches onFrameLongPress.
            setIsLongpressEnabled(false)
        }
    }

    private val gestureListener = FrameGestureListener()

    private inner class FrameGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onLongPress(event: MotionEvent?) {
            super.onLongPress(event)
            // The detector is public, so the enabled flag read here can be changed from outside
            // between the down event and the long press.
            if (gestureDetector.isLongpressEnabled && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE && event != null) {
                onFrameLongPress(event)
            }
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                return false
            }
            onSingleTap(e)
            return false
        }

    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN && e.pointerCount == 1) {
            gestureDetector.setIsLongpressEnabled(true)
        }
        gestureDetector.onTouchEvent(e)
        // Always returns false so nothing is intercepted; children still get every event and the
        // detector only observes.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        if (e.action == MotionEvent.ACTION_DOWN && e.pointerCount == 1) {
            gestureDetector.setIsLongpressEnabled(true)
        }
        gestureDetector.onTouchEvent(e)
    }

    // 单击
    abstract fun onSingleTap(event: MotionEvent): Boolean

    // 长按
    open fun onFrameLongPress(event: MotionEvent): Boolean {
        return false
    }

}
