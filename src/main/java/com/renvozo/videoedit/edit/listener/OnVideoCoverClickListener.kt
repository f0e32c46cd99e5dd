/*
 * Routes taps and long presses on a thumbnail RecyclerView either to items or to the gaps between
 * them, which the list's first item decoration locates. One lazily built GestureDetector receives
 * every event from both touch hooks, and nothing fires while the list scrolls. A tap is first
 * tested against the gaps: an enabled gap goes to onItemTap, a disabled one shows a toast, and any
 * other tap goes to onChildTap. A long press prefers the child under the finger and falls back to
 * the gap.
 */
package com.renvozo.videoedit.edit.listener

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.widget.VideoClipThumbnailDecoration
import kotlin.LazyThreadSafetyMode
import toast.ToastUtil

/**
 * 视频封面单击/长按监听
 */
abstract class OnVideoCoverClickListener(private val recyclerView: RecyclerView) :
    RecyclerView.SimpleOnItemTouchListener() {

    private val context: Context = recyclerView.context

    private val gestureDetector: GestureDetector by lazy(LazyThreadSafetyMode.NONE) {
        GestureDetector(context, gestureListener)
    }

    /**
     * Requires the decoration at index 0 to be a VideoClipThumbnailDecoration when this listener
     * is built; any other decoration makes the cast throw.
     */
    private val coverDecoration = recyclerView.getItemDecorationAt(0) as VideoClipThumbnailDecoration

    private val gestureListener = CoverGestureListener()

    private inner class CoverGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onLongPress(e: MotionEvent) {
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                return
            }

            val child = recyclerView.findChildViewUnder(e.x, e.y)
            if (child != null) {
                val adapterPosition = recyclerView.getChildAdapterPosition(child)
                onItemLongPress(adapterPosition)
                return
            }

            // Reached only when no child is under the point; a negative gap index means neither,
            // and no callback runs.
            val gapIndex = coverDecoration.findGapPosition(recyclerView, e.x, e.y)
            if (gapIndex >= 0) {
                onItemLongPress(gapIndex)
            }
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // 滚动不处理点击事件
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                return false
            }

            val gapIndex = coverDecoration.findGapPosition(recyclerView, e.x, e.y)
            if (gapIndex >= 0) {
                // 点击在间隙上
                return if (!coverDecoration.isPositionDisabled(gapIndex)) {
                    onItemTap(gapIndex)
                    true
                } else {
                    // 显示不可点击Toast
                    ToastUtil.showResToast(R.string.meitu_app__video_edit_transition_time_not_allow_current)
                    // Returns true even though no callback ran, so the up event on a disabled gap
                    // is still consumed.
                    true
                }
            }

            // 点击在child上
            val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return false
            val adapterPosition = recyclerView.getChildAdapterPosition(child)
            onChildTap(child, adapterPosition)
            return true
        }

    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // A handled tap-up makes the detector return true, so the list intercepts that event and
        // its children do not receive it.
        return gestureDetector.onTouchEvent(e)
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        gestureDetector.onTouchEvent(e)
    }

    // 点击可点击的间隙
    abstract fun onItemTap(position: Int)

    // 点击子视图
    abstract fun onChildTap(view: View, position: Int)

    // 长按
    abstract fun onItemLongPress(position: Int)

}
