/*
 * Drives the scene (lens effect) editing menu. A tag timeline shows each VideoScene of the edited
 * video as a colored segment, and a selection overlay lets the user move or resize the active one.
 * The scene list comes from editHelper in onPrepareEnter and is turned into segments by
 * updateTagItems, and showTagItem binds the chosen segment to the overlay and its touch listener.
 * Drags go through SelectAreaEventListener, which writes times back to the scene via
 * updateSelectArea and seeks the player. Add and delete events arrive through sceneLiveData and
 * change camera effects on the timeline.
 */
package com.renvozo.videoedit.edit.menu.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.lifecycle.Observer
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoScene
import com.renvozo.videoedit.edit.listener.ActiveTagTouchListener
import com.renvozo.videoedit.edit.listener.OnFrameClickListener
import com.renvozo.videoedit.edit.listener.VideoTimelineListener
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.VideoEditHelper
import com.renvozo.videoedit.edit.video.action.MainAction
import com.renvozo.videoedit.edit.widget.ActiveFullTextTagLineView
import com.renvozo.videoedit.edit.widget.PlayTimer
import com.renvozo.videoedit.edit.widget.SelectAreaTipsPopWindow
import com.renvozo.videoedit.edit.widget.TagLineView
import com.renvozo.videoedit.edit.widget.TagPopWindow
import com.renvozo.videoedit.edit.widget.ZoomFrameLayout
import app.window.WindowInsetsUtils
import video.effects.CameraEffectHolder
import kotlinx.android.synthetic.main.fragment_menu_scene.*
import app.prefs.PreferenceUtils
import app.peltara.SceneSelectFragment
import app.video.timeline.TimelineSegment
import videoedit.core.TimelineTouchHandler

class MenuSceneFragment : AbsMenuFragment() {

    /**
     * Read once at construction and used only to offset the merged-tag popup vertically.
     */
    private val statusBarHeight = WindowInsetsUtils.getStatusBarHeight()
    /**
     * True only while the stored flag is still false; showSelectAreaTipsIfNeeded clears it and
     * stores true, so the tip is shown once.
     */
    private var shouldShowSelectAreaTips = !PreferenceUtils.getBoolean4(
            BaseApplication.getApplication(),
            "edit_select_area_with_move_tips_show",
            false
    )
    private var tagPopWindow: TagPopWindow? = null
    /**
     * Aliases editHelper's videoData.sceneList, so adding, removing or reordering here changes the
     * video data itself; it must be assigned in onPrepareEnter before any use, or the lateinit
     * access throws.
     */
    private lateinit var mSceneList: ArrayList<VideoScene>
    /**
     * Lazy because tagView is a view reference that exists only after inflation; its first access
     * is in initListeners.
     */
    private val selectAreaChangeListener: ActiveTagTouchListener by lazy {
        SelectAreaEventListener(this, tagView, tagView.context)
    }

    /**
     * -1 means no pending selection; the live-data case 3 sets it, and updateTagItems consumes it
     * to select the newly added scene.
     */
    private var selectedEffectId = -1L

    /**
     * Null when nothing is selected or the active segment's tag is not a VideoScene.
     */
    val activeScene: VideoScene?
        get() = tagView.activeItem?.tag as? VideoScene


    override fun getLayoutResId(): Int {
        return BaseApplication.getApplication()
                .resources
                .getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
    }

    override fun getReportKey(): String = "sp_lenspage"

    override fun getFunctionTag(): String {
        return "VideoEditScene"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val timeListener = context as? VideoTimelineListener
        if (timeListener != null) {
            zoomFrameLayout?.let {
                it.setTimeChangeListener(timeListener)
            }
        }
    }

    override fun onBackPressed(): Boolean {
        EventReporter.onEvent("sp_lensno")
        // When the current video data differs from the backup taken on entry, the scene list is
        // rolled back before leaving.
        if (editHelper?.videoData != functionBackup) {
            //返回时还原数据
            editHelper?.setSceneList2(functionBackup!!.sceneList)
        }
        return super.onBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //设置列表 padding
        rvFrame.setPadding(ContextUtils2.getScreenWidth(view.context) / 2, 0,
                ContextUtils2.getScreenWidth(view.context) / 2, 0)
        //不显示 item 选中边框
        disableFrameBorder()
        initListeners()
    }

    /**
     * 禁止调节进度条
     */
    private fun disableSeekBar() {
        // Called when leaving with a full state, and undone by enableSeekBar when entering with a
        // full state.
        activityHandler?.getRootLayout()?.let {
            (it.findViewById<View>(R.id.sb_progress) as AppCompatSeekBar).isEnabled = false
        }
    }

    /**
     * 恢复调节进度条
     */
    private fun enableSeekBar() {
        activityHandler?.getRootLayout()?.let {
            (it.findViewById<View>(R.id.sb_progress) as AppCompatSeekBar).isEnabled = true
        }
    }

    /**
     * 显示并处理选中区域
     */
    private fun showTagItem(activeItem: TimelineSegment, needScroll: Boolean) {
        // The active item and overlay bounds are set before scrolling or invalidating, so the
        // redraw uses the new times.
        tagView.activeItem = activeItem
        selectAreaView.startTime = activeItem.startTime
        selectAreaView.endTime = activeItem.endTime
        selectAreaView.visibility = View.VISIBLE
        selectAreaView.invalidate()
        if (needScroll) {
            tagView.scrollToItem(activeItem)
        } else {
            tagView.invalidate()
        }
        iv_delete.visibility = View.VISIBLE

        // Ties drag edits on the overlay to this segment and the helper.
        selectAreaChangeListener.bindItem(editHelper, activeItem)

        // effect dur limit and bring to top
        val scene = activeItem.tag as? VideoScene
        if (scene != null) {
            // Caps resizing to the scene's own maximum effect duration.
            selectAreaChangeListener.setMaxDuration(scene.maxEffectDurationMs.toLong())
            if (needScroll) {
                // Uses identity, so only this exact scene moves to the front, e.g. [A, B, C] with
                // C selected becomes [C, A, B]; this reordering happens only when needScroll is
                // true.
                val index = mSceneList.indexOfFirst { it === scene }
                if (index >= 0) {
                    mSceneList.removeAt(index)
                }
                mSceneList.add(0, scene)
            }
        }
    }


    private fun initListeners() {
        btn_cancel.setOnClickListener(this)
        btn_ok.setOnClickListener(this)
        iv_undo.setOnClickListener(this)
        iv_redo.setOnClickListener(this)
        iv_delete.setOnClickListener(this)
        iv_copy.setOnClickListener(this)
        tv_add_scene.setOnClickListener(this)
        // Wires the timeline listener once the views exist; skipped when the host activity does
        // not implement VideoTimelineListener.
        val timeListener = activity as? VideoTimelineListener
        if (timeListener != null) {
            zoomFrameLayout?.let {
                it.setTimeChangeListener(timeListener)
            }
        }
        tagView.setOnItemClickListener(object : TagLineView.OnItemClickListener {
            override fun onItemClick(item: TimelineSegment, item2Seconds: Float) {
                // A single segment is selected in place, without scrolling.
                showTagItem(item, false)
                editHelper?.resumeIfIdle()
            }

            override fun onGroupClick(groupData: List<TimelineSegment>, item2Seconds: Float) {
                editHelper?.resumeIfIdle()
                val active = tagView.activeItem
                // 判断选中 item 是否在合并区域内，如果在，弹出合并菜单，否则选中该 item
                val hitActive = active != null && groupData.any { it === active }
                if (hitActive) {
                    showTagPopWindow(groupData, item2Seconds)
                    EventReporter.onEvent("sp_duplens_unfold")
                } else {
                    showTagItem(groupData[0], false)
                }
            }
        })

        // Tapping empty timeline space clears the selection.
        zoomFrameLayout.setOnClickListener {
            hideSelectArea()
        }

        rvFrame.addOnItemTouchListener(object : OnFrameClickListener(rvFrame) {
            // Consumes the tap after resuming playback state and hiding any visible selection.
            override fun onSingleTap(e: MotionEvent): Boolean {
                editHelper?.resumeIfIdle()
                if (selectAreaView.visibility == View.VISIBLE) {
                    hideSelectArea()
                }
                return true
            }
        })

        // Both touch handlers share this callback, so whole-move mode stays on while either the
        // overlay or the tag view is edge-scrolling.
        val scrollListener = object : TimelineTouchHandler.EdgeScrollListener {
            override fun onEdgeScrollingChanged() {
                selectAreaView.setWholeMoveMode(selectAreaView.eventHandle.edgeScrolling || tagView.eventHandle.edgeScrolling)
                selectAreaView.invalidate()
            }
        }
        selectAreaView.setOnChangeListener(selectAreaChangeListener)
        selectAreaView.eventHandle.setTouchEnable(true)
        selectAreaView.eventHandle.callback = scrollListener

        // 允许触摸 tag 设置选中区域
        tagView.eventHandle.selectArea = selectAreaChangeListener
        // The tag view now feeds touches to the same listener as the overlay, so dragging a tag
        // edits the selection.
        tagView.eventHandle.setTouchEnable(true)
        tagView.eventHandle.callback = scrollListener

        //缩放开始时显示 ruler，结束后隐藏
        zoomFrameLayout.scaleListener = object : ZoomFrameLayout.ScaleListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
                rulerView.visibility = View.VISIBLE
                return super.onScaleBegin(detector)
            }

            override fun onScaleEnd() {
                rulerView.visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View) {
        // Taps arriving in quick succession are dropped.
        if (RapidActionGuard.isRapidTap()) return
        if (v == btn_cancel) {
            activityHandler?.onCancel()
        } else if (v == btn_ok) {
            val videoData = editHelper?.videoData
            // Only when the data changed: scenes running past the video end are clamped, e.g.
            // total 10000 ms, start 8000 and duration 3000 gives duration 2000.
            if (videoData != functionBackup) {
                editHelper?.let { videoEditHelper ->
                    val duration = videoEditHelper.totalDurationMs
                    videoEditHelper.videoData.sceneList.forEach { scene ->
                        if (scene.startAtMs + scene.duration > duration) {
                            scene.duration = duration - scene.startAtMs
                        }
                    }
                    videoEditHelper.videoData.correctEffectClipAndOffset(videoEditHelper.videoData.sceneList, videoEditHelper)
                }
                // Records the new and backup scene lists and topic schemes together as one main
                // action.
                VideoActionHandler.INSTANCE.mainActions.push(
                        MainAction.createVideoEditScene(
                                videoData?.sceneList,
                                functionBackup?.sceneList,
                                editHelper?.videoData?.topicScheme,
                                functionBackup?.topicScheme
                        )
                )
            }
            // Confirm happens whether or not anything changed.
            activityHandler?.onConfirm()
            EventReporter.onEvent("sp_lensyes")
        } else if (v == iv_undo || v == iv_redo) {
            /* no-op */
        } else if (v == iv_delete) {
            // Does nothing without a selection; otherwise the camera effect is removed first, then
            // the scene leaves the shared list, and the data-change notification follows.
            activeScene?.let {
                CameraEffectHolder.removeEffect(editHelper?.getTimeLine(), it.effectId)
                editHelper?.resumeIfIdle()
                mSceneList.remove(it)
                editHelper?.notifyVideoDataChanged()
                EventReporter.onEvent("sp_deletelens")
            }
        } else if (v == iv_copy) {
            /* no-op */
        } else if (v == tv_add_scene) {
            activityHandler?.openMenuFragment("VideoEditSceneselect", true)
            EventReporter.onEvent("sp_addlens_butt")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to the fragment lifecycle. Status 1 adds an effect spanning startPosition to
        // startPosition plus defaultEffectDuration, e.g. 2000 and 3000 give 2000 to 5000; status 2
        // removes it; status 3 appends the scene.
        editHelper?.sceneLiveData?.observe(this, Observer { sceneEntity ->
            when (sceneEntity?.actionStatus) {
                1 -> {//添加
                    val effectId = sceneEntity.removeEffectId
                    if (effectId != 0L) {
                        CameraEffectHolder.removeEffect(editHelper?.getTimeLine(), effectId)
                        // Cleared so the same entity does not remove that effect a second time.
                        sceneEntity.removeEffectId = 0L
                    }
                    val startPosition = sceneEntity.startPosition
                    val endPosition = startPosition + sceneEntity.defaultEffectDuration
                    val newEffectId = CameraEffectHolder.addEffect(editHelper?.getTimeLine(), sceneEntity.runLuaFile, startPosition.toInt(), endPosition.toInt())
                    // The entity keeps its previous effectId when no new effect is returned.
                    if (newEffectId != null) {
                        sceneEntity.effectId = newEffectId
                    }
                    editHelper?.videoData?.addTopicScheme(sceneEntity.getTopicScheme())
                }
                2 -> {//删除
                    CameraEffectHolder.removeEffect(editHelper?.getTimeLine(), sceneEntity.effectId)
                    // Zeroed so the entity no longer points at the removed effect.
                    sceneEntity.effectId = 0
                    editHelper?.resetPeriod()
                }
                3 -> {
                    val lensScene = VideoScene.fromEntity(sceneEntity)!!
                    mSceneList.add(lensScene)
                    // Lets the next updateTagItems select the scene just appended.
                    selectedEffectId = sceneEntity.effectId
                    editHelper?.videoData?.addTopicScheme(sceneEntity.getTopicScheme())
                    editHelper?.notifyVideoDataChanged()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_scene, container, false)
    }

    /**
     * Leaving with a non-full state resets the scene picker's first-load flag and clears the
     * selection; a full state only locks the seek bar.
     */
    override fun onExitWithState(fullState: Boolean) {
        super.onExitWithState(fullState)
        if (fullState == false) {
            SceneSelectFragment.setFirstLoad(true)
            hideSelectArea()
        } else {
            disableSeekBar()
        }
    }

    /**
     * Entering with a non-full state opens the picker when there are no scenes; a full state
     * re-enables the seek bar locked on exit.
     */
    override fun onEnterWithState(fullState: Boolean) {
        editHelper?.resumeIfIdle()
        if (fullState == false) {
            //当进入场景并为空的时候，直接进入素材选择界面
            showSceneSelectIfEmpty()
            EventReporter.onEvent("sp_lens")
        } else {
            enableSeekBar()
        }
    }

    override fun onPrepareEnter() {
        super.onPrepareEnter()
        // If editHelper is null here, mSceneList stays unassigned.
        editHelper?.let {
            mSceneList = it.videoData.sceneList
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        // Without a helper nothing is laid out.
        val videoHelperNonNull: VideoEditHelper = editHelper ?: return
        zoomFrameLayout.setScaleEnable(true)
        rvFrame.setVideoData(videoHelperNonNull.videoClipList2)
        rvFrame.setVideoHelper(editHelper)

        val videoData = videoHelperNonNull.videoData
        val sceneList = videoData.sceneList
        // Time source, range and scale are set before tags are built, so segments lay out at the
        // current zoom.
        zoomFrameLayout.setTimeLineValue(videoHelperNonNull.playTimer)
        zoomFrameLayout.updateTimelineRange()
        zoomFrameLayout.dispatchScaleChange()

        // Tags are rebuilt first so the tip check sees the current selection.
        updateTagItems(sceneList)
        showSelectAreaTipsIfNeeded()
    }

    /**
     * 显示 Lens 时，如果没有素材，直接进入素材选择界面
     */
    private fun showSceneSelectIfEmpty() {
        // Also true when the video data or its scene list is null.
        if (editHelper?.videoData?.sceneList.isNullOrEmpty()) {
            activityHandler?.openMenuFragment("VideoEditSceneselect", true)
        }
    }

    /**
     * 显示合并项弹窗
     */
    private fun showTagPopWindow(groupData: List<TimelineSegment>, item2Seconds: Float) {
        // Created once and reused; picking an item selects it with scrolling, which also moves its
        // scene to the list front, then dismisses.
        if (tagPopWindow == null) {
            tagPopWindow = TagPopWindow(zoomFrameLayout.context).also {
                it.setItemClickListener { _, item, _ ->
                    showTagItem(item, true)
                    tagPopWindow?.dismiss()
                }
            }
        }
        val popWindow = tagPopWindow!!
        popWindow.setTags(groupData, tagView.activeItem)
        val location = IntArray(2)
        tagView.getLocationInWindow(location)
        // The x position is item2Seconds truncated; the y offset is the status bar height minus
        // tagView's window top, e.g. 60 and 1500 give -1440.
        popWindow.show(tagView, item2Seconds.toInt(), statusBarHeight - location[1])
    }

    /**
     * 显示技巧提示
     */
    private fun showSelectAreaTipsIfNeeded(): Boolean {
        val activity = activity ?: return false
        val playTimer = editHelper?.playTimer ?: return false
        val hasActiveItem = tagView.activeItem != null
        // Needs a playhead, the one-time flag and an active segment.
        if (playTimer != null && shouldShowSelectAreaTips && hasActiveItem) {
            shouldShowSelectAreaTips = false
            PreferenceUtils.putBoolean3(activity, "edit_select_area_with_move_tips_show", true)
            val pop = SelectAreaTipsPopWindow(activity, true)
            pop.setOnDismissListener {
                if (tagView.activeItem != null) {
                    selectAreaView.visibility = View.VISIBLE
                }
                pop.release()
            }
            // The overlay is hidden while the tip shows; on dismiss it returns only if something
            // is still selected.
            selectAreaView.visibility = View.GONE

            pop.show(rvFrame)
            // If the playhead sits left of the popup's minimum x, the timeline scrolls by the gap
            // after layout, e.g. 40 and 120 give a scroll of 80.
            val currentOffset = playTimer.timeToX(playTimer.getTime())
            if (currentOffset < pop.getMinOffsetX()) {
                zoomFrameLayout.post {
                    zoomFrameLayout.scrollByOffset(pop.getMinOffsetX() - currentOffset, 0f)
                }
            }
            return true
        }
        return false
    }

    private fun disableFrameBorder() {
        rvFrame.setHasBorder(false)
    }


    /**
     * 更新合并项列表
     */
    private fun updateTagItems(sceneList: ArrayList<VideoScene>) {
        // Segments are rebuilt from scratch, so selection is cleared and restored by effect id.
        tagView.data.clear()
        // 取消选中
        val activeItem = tagView.activeItem
        tagView.activeItem = null
        // A pending selectedEffectId wins and is reset to -1, e.g. 42 gives activeId 42; otherwise
        // the previous active scene's effectId is used, else -1.
        var activeId = if (selectedEffectId != -1L) {
            selectedEffectId.also { selectedEffectId = -1L }
        } else {
            (activeItem?.tag as? VideoScene)?.effectId ?: -1L
        }
        sceneList.forEach { scene ->
            if (scene.tagColor == 0) {
                scene.tagColor = tagView.getRandomColorForText()
            }
            // The segment spans startAtMs to startAtMs plus defaultEffectDurationMs, not the
            // scene's duration.
            val textItem = TimelineSegment(
                    scene.tagColor,
                    scene.startAtMs,
                    scene.startAtMs + scene.defaultEffectDurationMs,
                    1,
                    scene.materialName,
                    scene
            )
            tagView.data.add(textItem)
            tagView.layoutItem(textItem)
            // If several scenes share the id, the last one is selected.
            if (activeId == scene.effectId) {
                tagView.activeItem = textItem
            }
        }
        // Relayout runs once after all items are added; then the selection is shown with
        // scrolling, or hidden when nothing matched.
        tagView.relayout()
        tagView.activeItem?.let {
            showTagItem(it, true)
        } ?: hideSelectArea()
    }

    /**
     * Also clears the active item, so activeScene becomes null and delete is hidden.
     */
    private fun hideSelectArea() {
        selectAreaView.visibility = View.GONE
        tagView.activeItem = null
        iv_delete.visibility = View.GONE
    }

    /**
     * 处理 Lens 时间对齐问题
     */
    private fun updateSelectArea(seekTarget: Long, needUpdate: Boolean) {
        // A zero delta has nothing to apply.
        if (seekTarget == 0L) return

        // 更新 SelectArea
        tagView.relayout()
        val activeItem = tagView.activeItem
        if (activeItem != null) {
            selectAreaView.startTime = activeItem.startTime
            selectAreaView.endTime = activeItem.endTime

            // Segment times are written back, e.g. 1500 to 4000 gives startAtMs 1500 and
            // defaultEffectDurationMs 2500.
            activeScene?.let {
                it.startAtMs = activeItem.startTime
                it.defaultEffectDurationMs = (activeItem.endTime - activeItem.startTime).toInt()
            }
        }

        // With needUpdate only the overlay redraws; otherwise the play timer advances by
        // seekTarget and the timeline refreshes.
        if (needUpdate) {
            selectAreaView.invalidate()
        } else {
            val playTimer = editHelper?.playTimer ?: return
            playTimer.setTime(playTimer.getTime() + seekTarget)
            zoomFrameLayout.refresh()
        }
    }


    override fun onReleaseResources() {
        super.onReleaseResources()
        zoomFrameLayout.refresh()
        // Selection is cleared only when a helper exists and is idle.
        if (editHelper != null && editHelper?.isIdle() == true) {
            hideSelectArea()
        }
    }

    /**
     * Translates overlay and tag drags into scene edits and player seeks through the fragment it
     * holds.
     */
    private class SelectAreaEventListener(private val fragment: MenuSceneFragment, view: ActiveFullTextTagLineView, context: Context) : ActiveTagTouchListener(view, context) {
        /**
         * Falls back to 0 when the overlay has no time source.
         */
        override fun getCurrentTime(): Long = fragment.selectAreaView.timeLineValue?.getTime() ?: 0L

        override fun getTimeLine(): PlayTimer? = fragment.editHelper?.playTimer

        /**
         * The segment is updated first, then the timer is pinned to the seek time and the player
         * follows; with no seek time it stops after the update.
         */
        override fun onTimeChanged(newTime: Long, needUpdate: Boolean) {
            fragment.updateSelectArea(newTime, needUpdate)
            val target = getSeekTime()?.toLong() ?: return
            timeLine?.setFixedTime(target)
            fragment.editHelper?.seekTo(target)
        }

        /**
         * Pins the timer at drag start so playback shows the dragged edge.
         */
        override fun onDragStart() {
            fragment.editHelper?.resumeIfIdle()
            val target = getSeekTime()?.toLong() ?: return
            timeLine?.setFixedTime(target)
            fragment.editHelper?.seekTo(target)
        }

        /**
         * The edited times are pushed to the camera effect, then the pin is released with -1 and
         * the player returns to the timer's seek time.
         */
        override fun onDragEnd() {
            super.onDragEnd()
            fragment.activeScene?.let { CameraEffectHolder.updateEffect(it) }
            val line = timeLine ?: return
            val rollback = line.getSeekTime()
            line.setFixedTime(-1)
            fragment.editHelper?.seekTo(rollback)
        }
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): MenuSceneFragment {
            return MenuSceneFragment().also {
                it.arguments = Bundle()
            }
        }
    }

}
