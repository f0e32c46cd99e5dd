package com.renvozo.videoedit.edit.menu.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.video.timeline.ClipRange
import app.video.timeline.TimelineSegment
import com.renvozo.library.application.BaseApplication
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoSticker
import com.renvozo.videoedit.edit.listener.ActiveTagTouchListener
import com.renvozo.videoedit.edit.listener.VideoTimelineListener
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.VideoEditHelper
import com.renvozo.videoedit.edit.widget.SeriesTagView
import com.renvozo.videoedit.edit.widget.TagLineView
import com.renvozo.videoedit.edit.widget.VideoStickerLayerView
import kotlinx.android.synthetic.main.fragment_menu_sticker_timeline.*
import video.effects.StickerTimelineManager

/**
 * The sticker and text timeline menu: the edited video's stickers and texts as tags over the frame
 * strip, its AR stickers as a series of tags under them. A tapped tag is selected (the select area
 * over its span); dragging it or its edges moves it, the video following the dragged edge; a tap on
 * the frame strip stops playing and drops the selection.
 */
class MenuStickerTimelineFragment : AbsMenuFragment() {

    companion object companion {
        /** "Word" or "Sticker": the tab the menu opens on. */
        private var tab: String? = null

        /** The redirect that opened the menu ("RedirectToSticker": straight to a sticker); none opens it here. */
        val redirectTarget: String? = null

        fun getSelectTab(): String? = tab

        fun setSelectTab(tab: String) {
            this.tab = tab
        }
    }

    /** Whether the AR-sticker tab shows its new-feature dot. */
    var isArPointShown = false
        private set

    fun setShowArPoint() {
        isArPointShown = true
    }

    private val tagListener by lazy { ActiveTagListener(this, tagView, tagView.context) }

    private val arTagListener by lazy { SeriesTagListener(this, arTagView, arTagView.context) }

    override fun getFunctionTag(): String = "VideoEditStickerTimeline"

    override fun getLayoutResId(): Int =
        BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_menu_sticker_timeline, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val halfScreenWidth = ContextUtils2.getScreenWidth(view.context) / 2
        rvFrame.setPadding(halfScreenWidth, 0, halfScreenWidth, 0)
        rvFrame.setHasBorder(false)
        rvFrame.addOnItemTouchListener(FrameClickListener(this, rvFrame))
        zoomFrameLayout.setTimeChangeListener(activity as? VideoTimelineListener)
        selectAreaView.eventHandle.setTouchEnable(true)
        tagView.eventHandle.selectArea = tagListener
        tagView.eventHandle.setTouchEnable(true)
        arTagView.eventHandle.selectArea = arTagListener
        tagView.setOnItemClickListener(object : TagLineView.OnItemClickListener {
            override fun onItemClick(item: TimelineSegment, item2Seconds: Float) = select(tagView, item, tagListener)

            override fun onGroupClick(groupData: List<TimelineSegment>, item2Seconds: Float) = select(tagView, groupData[0], tagListener)
        })
        arTagView.setOnItemClickListener(object : SeriesTagView.OnItemClickListener {
            override fun onItemClick(data: TimelineSegment, x: Float) = select(arTagView, data, arTagListener)
        })
    }

    /** The frame strip and the tags of the edited video's stickers, texts and AR stickers. */
    override fun onViewReady() {
        val helper = editHelper ?: return
        rvFrame.setVideoData(helper.videoClipList2)
        rvFrame.setVideoHelper(helper)
        zoomFrameLayout.setTimeLineValue(helper.playTimer)
        tagView.data.clear()
        helper.stickerList2.forEach {
            if (it.tagColor == 0) it.tagColor = tagView.getRandomColorForText()
            val text = if (it.isTypeText) it.textEditInfoList?.firstOrNull()?.text?.takeIf(String::isNotEmpty) ?: DefaultStickerText()
            else getString(R.string.meitu_app__video_edit_menu_sticker)
            tagView.data.add(TimelineSegment(it.tagColor, it.start, it.start + it.duration, it.type, text, it))
        }
        tagView.relayout()
        arTagView.clear()
        helper.videoData.galtaRenList.forEach { arTagView.newSegment(it.bitmapPath.orEmpty(), it.start, it.start + it.duration).tag = it }
        clearSelectionOf(postDraw = false)
        zoomFrameLayout.updateTimelineRange()
        zoomFrameLayout.refresh()
    }

    private fun select(tags: View, item: TimelineSegment, listener: ActiveTagTouchListener) {
        clearSelectionOf(postDraw = false)
        clearArSelectionOf(postDraw = false)
        (tags as ActiveTagTouchListener.EventTimeListener).activeItem = item
        listener.bindItem(editHelper, item)
        selectAreaView.setOnChangeListener(listener)
        selectAreaView.startTime = item.startTime
        selectAreaView.endTime = item.endTime
        selectAreaView.visibility = View.VISIBLE
    }

    /** The selected tag moved by time ms: the select area and its sticker follow it. */
    private fun updateSelection(tags: View, time: Long, force: Boolean) {
        val item = (tags as ActiveTagTouchListener.EventTimeListener).activeItem ?: return
        if (time == 0L) return
        (item.tag as? ClipRange)?.let {
            it.start = item.startTime
            it.duration = item.endTime - item.startTime
        }
        selectAreaView.startTime = item.startTime
        selectAreaView.endTime = item.endTime
        (tags as? TagLineView)?.relayout()
        if (force) selectAreaView.invalidate() else zoomFrameLayout.refresh()
    }

    private fun clearSelection(tags: View, postDraw: Boolean) {
        (tags as ActiveTagTouchListener.EventTimeListener).activeItem = null
        selectAreaView.visibility = View.GONE
        if (postDraw) tags.postInvalidate()
    }

    // The tag and frame listeners' calls (ActiveTagListener, SeriesTagListener, FrameClickListener).

    fun getHelperOf(): VideoEditHelper? = editHelper

    fun stopPlaybackOf() {
        editHelper?.stopPlayback()
    }

    /** The video goes to the time; the timeline views follow. */
    fun onPlaybackPositionOf(time: Long) {
        editHelper?.seekTo(time)
        zoomFrameLayout.refresh()
    }

    fun getStickerViewOf(): VideoStickerLayerView? = activityHandler?.getStickerLayerView()

    /** Shows or hides the sticker's own track in the video (while its layer view shows it). */
    fun setStickerTrackVisibleOf(sticker: VideoSticker?, visible: Boolean) {
        sticker ?: return
        sticker.track_visible = visible
        val groupId = sticker.groupId ?: return
        editHelper?.getTimeLine()?.let { StickerTimelineManager.setTextTrackVisible(it, groupId, visible) }
    }

    fun updateSelectAreaOf(time: Long, force: Boolean) = updateSelection(tagView, time, force)

    fun updateArSelectionOf(time: Long, force: Boolean) = updateSelection(arTagView, time, force)

    fun clearSelectionOf(postDraw: Boolean) = clearSelection(tagView, postDraw)

    fun clearArSelectionOf(postDraw: Boolean) = clearSelection(arTagView, postDraw)

    fun findCachedView(id: Int): View? = view?.findViewById(id)

    override fun onClick(v: View) {}
}
