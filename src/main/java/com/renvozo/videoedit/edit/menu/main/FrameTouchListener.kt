/*
 * Handles taps and long presses on the frame strip of the edit menu. A tap on the clip under the
 * play-head toggles its selection. A tap on another clip scrolls that point to the play-head after
 * 100 ms and selects the clip there only if something was selected. A long press on a clip, when
 * two or more clips exist, saves the session as a main action if it is undoable and opens the
 * sort/delete sub menu.
 */
package com.renvozo.videoedit.edit.menu.main

import android.view.MotionEvent
import android.view.View
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.listener.OnFrameClickListener
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.action.MainAction
import com.renvozo.videoedit.edit.widget.VideoFrameRecyclerView

internal class FrameTouchListener(
    private val fragment: EditMainMenuFragment,
    view: View
) : OnFrameClickListener(view as VideoFrameRecyclerView) {

    override fun onSingleTap(e: MotionEvent): Boolean {
        fragment.videoHelper()?.resumeIfIdle()

        val pressedView = fragment.findViewById<VideoFrameRecyclerView>(R.id.rvFrame)

        var clip = pressedView.findClipAt(e.x)
        if (clip != null) {
            // The clip at paddingLeft is the one under the play-head. This check compares with
            // equals rather than by identity.
            if (pressedView.findClipAt(pressedView.paddingLeft.toFloat()) == clip) {
                fragment.selectClip(if (fragment.selectedClip == clip) null else clip)
            } else {
                // The event is copied because the system may reuse the original after this
                // callback returns. The copy is recycled after the delayed scroll has read it.
                val tap = MotionEvent.obtain(e)
                pressedView.postDelayed({ scrollToTouch(fragment, tap); tap.recycle() }, 100)
            }
            return true
        }

        if (fragment.selectedClip != null) {
            fragment.selectClip(null)
        }
        return false
    }

    override fun onFrameLongPress(e: MotionEvent): Boolean {
        if (e.pointerCount > 1) {
            return false
        }

        val pressedView = fragment.findViewById<VideoFrameRecyclerView>(R.id.rvFrame)
        if (pressedView.findClipAt(e.x) != null) {
            // Without a helper, the press is still consumed.
            val helper = fragment.videoHelper() ?: return true

            if (helper.videoClipList2.size <= 1) {
                return false
            }

            helper.resumeIfIdle()

            fragment.context?.let {
                ContextUtils2.cancelVibrate(it)
            }

            // Only with undoable history does the session become a main action. The fragment's
            // backup must be non-null then, or !! throws.
            if (VideoActionHandler.INSTANCE.editActions.canUndo()) {
                VideoActionHandler.INSTANCE.mainActions.push(
                    MainAction.createVideoEditEdit(
                        helper.getVideoData().deepCopy(),
                        fragment.videoDataBackup()!!
                    )
                )
            }
            fragment.activityHandler()?.apply {
                openSubMenu("VideoEditSortDelete", true, "VideoEditEdit")
            }
        }

        return true
    }

    companion object {
        private fun scrollToTouch(fragment: EditMainMenuFragment, e: MotionEvent) {
            // Whether a clip was selected before the tap decides both canUpdate and whether the
            // tapped clip becomes the new selection. The scroll moves the tap point to the
            // play-head. Example: padding 540 and a tap at x 800 scroll by 260 px.
            fragment.canUpdate = fragment.selectedClip != null
            if (fragment.canUpdate) {
                fragment.selectClip(fragment.findViewById<VideoFrameRecyclerView>(R.id.rvFrame).findClipAt(e.x))
            }
            fragment.findViewById<VideoFrameRecyclerView>(R.id.rvFrame).smoothScrollBy(
                (e.x - fragment.findViewById<VideoFrameRecyclerView>(R.id.rvFrame).paddingLeft).toInt(),
                0
            )
        }
    }
}
