/*
 * Turns drags on the series tag view into AR selection updates and preview renders. While
 * dragging, onTimeChanged updates the AR selection, writes the drag value into the play timer and
 * renders at it. Release resets the timer to -1 and renders at its previous time.
 */
package com.renvozo.videoedit.edit.menu.main

import android.content.Context
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.listener.TagDragHandler
import com.renvozo.videoedit.edit.widget.PlayTimer
import com.renvozo.videoedit.edit.widget.SelectAreaView
import com.renvozo.videoedit.edit.widget.SeriesTagView

class SeriesTagListener(fragment: MenuStickerTimelineFragment,arTagView:SeriesTagView, context:Context) : TagDragHandler(arTagView, context) {

    private val fragment = fragment

    override fun onTagReleased() {
        super.onTagReleased()
        getTimelineEntity()?.let { timer ->
            val pts = timer.time
            timer.time = -1L
            fragment.getHelperOf()?.requestRender(pts)
        }
    }

    override fun onTagCommitted() {
        // Commit only stops playback: it neither seeks nor renders, unlike ActiveTagListener.
        fragment.stopPlaybackOf()
    }

    override fun getTimelineTime(): Long {
        return (fragment.findCachedView(R.id.selectAreaView) as SelectAreaView).getEventHandle().getTime()
    }

    override fun getTimelineEntity(): PlayTimer? {
        return fragment.getHelperOf()?.getPlayTimer()
    }

    override fun onTimeChanged(time: Long, forceUpdate: Boolean) {
        // The AR selection is updated before the null check, so it changes even when no timer
        // value is written.
        fragment.updateArSelectionOf(time, forceUpdate)
        val value = getTimelineValue()?.toLong() ?: return
        getTimelineEntity()?.time = value
        fragment.getHelperOf()?.requestRender(value)
    }
}
