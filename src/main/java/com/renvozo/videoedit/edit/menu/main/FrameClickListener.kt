/*
 * Handles single taps on the video frame strip. Each tap stops playback and, only while the
 * selection area is visible, clears both the normal and the AR selection, passing postDraw = true.
 */
package com.renvozo.videoedit.edit.menu.main

import android.view.MotionEvent
import android.view.View
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.listener.OnFrameClickListener
import com.renvozo.videoedit.edit.widget.SelectAreaView
import com.renvozo.videoedit.edit.widget.VideoFrameRecyclerView

class FrameClickListener(private val fragment: MenuStickerTimelineFragment, rvFrame: VideoFrameRecyclerView) : OnFrameClickListener(rvFrame) {

    override fun onSingleTap(e: MotionEvent): Boolean {
        fragment.stopPlaybackOf()
        if ((fragment.findCachedView(R.id.selectAreaView) as SelectAreaView).visibility == View.VISIBLE) {
            fragment.clearSelectionOf(postDraw = true)
            fragment.clearArSelectionOf(postDraw = true)
        }
        // Returns true on every tap, whether or not anything was cleared.
        return true
    }
}
