/*
 * Turns drags on the sticker tag line into timeline and preview updates through the fragment.
 * While a tag moves, onTimeChanged refreshes the selection area, writes the drag value into the
 * helper's play timer and asks for a render at that time. On release the timer is reset to -1 and
 * one more render is requested at the time it held before. On commit, playback stops, the fragment
 * seeks to the value, the sticker layer shows content with frame, and the track visibility call
 * gets the active sticker.
 */
package com.renvozo.videoedit.edit.menu.main

import android.content.Context
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoSticker
import com.renvozo.videoedit.edit.listener.ActiveTagTouchListener
import com.renvozo.videoedit.edit.widget.ActiveWideTextTagLineView
import com.renvozo.videoedit.edit.widget.PlayTimer
import com.renvozo.videoedit.edit.widget.SelectAreaView
import com.renvozo.videoedit.edit.widget.VideoStickerLayerView

class ActiveTagListener(fragment: MenuStickerTimelineFragment, tagView: ActiveWideTextTagLineView, context: Context) : ActiveTagTouchListener(tagView, context) {

    private val fragment = fragment

    override fun onTagReleased() {
        super.onTagReleased()
        // The time is read before the reset so the final render uses the last dragged position.
        getTimelineEntity()?.let { timer ->
            val pts = timer.time
            timer.time = -1L
            fragment.getHelperOf()?.requestRender(pts)
        }
    }

    override fun onTagCommitted() {
        fragment.stopPlaybackOf()
        // Playback has already stopped when this returns early on a null value.
        val time = getTimelineValue()?.toLong() ?: return
        fragment.onPlaybackPositionOf(time)
        fragment.getStickerViewOf()?.setDisplayMode(VideoStickerLayerView.DISPLAY_MODE.CONTENT_AND_FRAME)
        // A safe cast passes null when there is no active item or its tag is not a VideoSticker.
        fragment.setStickerTrackVisibleOf((fragment.findCachedView(R.id.tagView) as ActiveWideTextTagLineView).getActiveItem()?.tag as? VideoSticker, false)
        getTimelineEntity()?.time = time
        fragment.getHelperOf()?.requestRender(time)
    }

    /**
     * The time comes from the selection area's event handle, not from the play timer.
     */
    override fun getTimelineTime(): Long {
        return (fragment.findCachedView(R.id.selectAreaView) as SelectAreaView).getEventHandle().getTime()
    }

    override fun getTimelineEntity(): PlayTimer? {
        return fragment.getHelperOf()?.getPlayTimer()
    }

    override fun onTimeChanged(time: Long, forceUpdate: Boolean) {
        fragment.updateSelectAreaOf(time, forceUpdate)
        // The selection area is updated even when the value is null; only the timer write and
        // render are skipped.
        val value = getTimelineValue()?.toLong() ?: return
        getTimelineEntity()?.time = value
        fragment.getHelperOf()?.requestRender(value)
    }
}
