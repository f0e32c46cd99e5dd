/*
 * Runs the music menu of the video editor. It shows the attached music as a waveform under the
 * video frame strip, and lets the user add, delete or mute sound and move or trim the music's span
 * through a selectable area on the timeline. Every click goes through the single onClick
 * dispatcher. Changes to the video data reach the view through the helper's LiveData and reload
 * the waveform. Drags on the selection area or the waveform go to MusicSelectAreaListener, which
 * edits the VideoMusic fields in place and clamps them to the play timer's range, and then
 * applyTimelineOffset moves the timer and seeks.
 */
package com.renvozo.videoedit.edit.menu.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoMusic
import com.renvozo.videoedit.edit.listener.OnFrameClickListener
import com.renvozo.videoedit.edit.listener.TimelineSnapListener
import com.renvozo.videoedit.edit.listener.VideoTimelineListener
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.action.MainAction
import com.renvozo.videoedit.edit.widget.PlayTimer
import com.renvozo.videoedit.edit.widget.SelectAreaTipsPopWindow
import com.renvozo.videoedit.edit.widget.VideoFrameRecyclerView
import com.renvozo.videoedit.edit.widget.ZoomFrameLayout
import kotlinx.android.synthetic.main.fragment_menu_music.*
import kotlin.math.abs
import toast.ToastUtil
import app.prefs.PreferenceUtils
import videoedit.core.TimelineTouchHandler

class MusicMenuFragment : AbsMenuFragment() {

    /**
     * Read once when the fragment is built. showSelectAreaTips clears it and stores the
     * preference, so the move tips popup shows only while that preference is still unset.
     */
    private var shouldShowMoveTips =
        !PreferenceUtils.getBoolean4(
            BaseApplication.getApplication(), "edit_select_area_with_move_tips_show", false
        )
    /**
     * Assigned in bindClickListeners during onViewCreated. showMusicSelectArea uses it, so it must
     * not run before the view exists.
     */
    private lateinit var selectAreaChangeListener: TimelineSnapListener

    override fun getFunctionTag(): String {
        return "VideoEditMusic"
    }

    /**
     * Returns the pixel size of the menu-height dimension resource; the view itself is inflated
     * from fragment_menu_music in onCreateView.
     */
    override fun getLayoutResId(): Int {
        val screenHeight = BaseApplication.getApplication().resources
            .getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
        return screenHeight;
    }

    override fun onBackPressed(): Boolean {
        EventReporter.onEvent("sp_musicno")
        // The position is reapplied only when the data differs from the backup taken at entry. The
        // argument is the helper's idle state, or true when there is no helper.
        if (editHelper?.videoData != functionBackup) {
            applyCurrentPosition(editHelper?.isIdle() ?: true)
        }

        return super.onBackPressed()
    }

    override fun onExitWithState(enterState: Boolean) {
        super.onExitWithState(enterState)
        // Hides the selection area on leaving, so it is not still shown on re-entry.
        resetSelectArea()
    }

    override fun onEnterWithState(enterState: Boolean) {
        // Runs only when enterState is false: it sets helper status 3, then opens the preview if
        // no music is attached, or clears templates if music is attached.
        if (!enterState) {
            editHelper?.setStatusAndNotify(3)
            if (editHelper?.videoData?.music == null) {
                activityHandler?.showPreview()
            } else {
                activityHandler?.clearTemplates()
            }
            EventReporter.onEvent("sp_music")
        }
    }

    override fun onReleaseResources() {
        super.onReleaseResources()

        zoomFrameLayout.refresh()
    }

    override fun onClick(v: View?) {
        // Drops taps that come too soon after the last one, so a double tap cannot push two
        // actions or open two menus.
        if (RapidActionGuard.isRapidTap()) return

        when (v) {
            btn_cancel -> {
                activityHandler?.onCancel()
            }
            btn_ok -> {
                // Both music objects are deep-copied because MusicSelectAreaListener mutates
                // VideoMusic fields in place, and later drags would otherwise change the recorded
                // states.
                if (editHelper?.videoData != functionBackup) {
                    // If either the current data or the backup is missing, the method returns
                    // without confirming.
                    val oldVideoData = editHelper?.videoData ?: return
                    val newVideoData = functionBackup ?: return
                    VideoActionHandler.INSTANCE.mainActions.push(
                        MainAction.createVideoEditMusic(
                            oldVideoData.music?.deepCopy(),
                            newVideoData.music?.deepCopy(),
                            oldVideoData.volume,
                            newVideoData.volume,
                            newVideoData.volumeOn,
                            oldVideoData.volumeOn
                        )
                    )
                }

                activityHandler?.onConfirm()
                EventReporter.onEvent("sp_musicyes")
            }

            iv_music -> {
                editHelper?.setStatusAndNotify(3)
                activityHandler?.showPreview()
                EventReporter.onEvent("sp_add_music", "分类", "音乐按钮")
            }

            iv_delete -> {
                // resumeIfIdle runs first. Then the music is cleared, and the data is reloaded at
                // the current play time so playback is rebuilt without the track.
                editHelper?.let {
                    it.resumeIfIdle()
                    it.videoData.music = null
                    it.reloadVideoDataAt(it.getPlayTime())
                    reportSubButtonClick("删除")
                }
            }

            iv_volume -> {
                activityHandler?.openMenuFragment("VideoEditMusicVolumeChange", true)
                reportSubButtonClick("音量按钮")
            }

            soundWaveView -> {
                // With music attached and the area hidden, a tap opens the selection area. With no
                // music, or with the area already showing, it opens the music picker.
                if (soundWaveView.music != null && !selectAreaView.isShown) {
                    showMusicSelectArea()
                } else {
                    editHelper?.setStatusAndNotify(3)
                    activityHandler?.showPreview()
                    EventReporter.onEvent("sp_add_music", "分类", "添加音乐")
                }
            }

            zoomFrameLayout -> {
                resetSelectArea()
            }

            llVolumeOff -> {
                toggleVolume()
            }
        }
    }

    private fun reportSubButtonClick(category: String) {
        EventReporter.onEvent("sp_music_subbutt", "点击", category)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets status 9 and seeks to position 0 before any view is created.
        editHelper?.setStatusAndNotify(9)
        editHelper?.seekInternal(0, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu_music, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val screenWidth = ContextUtils2.getScreenWidth(view.context)
        val halfScreenWidth = screenWidth / 2
        // Half a screen of padding on each side lets both time 0 and the last frame scroll to the
        // horizontal centre.
        rvFrame.setPadding(halfScreenWidth, 0, halfScreenWidth, 0)
        resetActionButtons()
        bindClickListeners()
        observeMusic()
    }

    protected override fun getReportKey(): String? {
        return "sp_musicpage"
    }

    override fun onViewReady() {
        super.onViewReady()
        val helper = editHelper ?: return

        // If music starts later than the video duration minus the minimum duration, no
        // minimum-length span fits, so the music is dropped. For example, with duration 10000,
        // minimum 1000 and start 9500, 9500 > 9000 and the music is removed.
        helper.videoData.music?.let {
            if (it.startAtVideoMs > helper.playTimer.duration - helper.playTimer.getMinDuration()) {
                helper.videoData.music = null
                updateMusicView(null)
            }
        }

        // The frame strip gets its clips and helper before the timeline is bound to the play
        // timer, and the range and zoom are reset only after that.
        zoomFrameLayout.setScaleEnable(true)
        rvFrame.setVideoData(helper.videoClipList2)
        rvFrame.setVideoHelper(editHelper)
        zoomFrameLayout.setTimeLineValue(helper.playTimer)
        zoomFrameLayout.updateTimelineRange()
        zoomFrameLayout.resetZoom()
        updateVolumeIcon(helper.videoData.volumeOn)
    }

    private fun resetActionButtons() {
        iv_undo.visibility = View.INVISIBLE
        iv_redo.visibility = View.INVISIBLE
        // Delete starts disabled; updateMusicView enables it once music arrives.
        setIconEnabled(iv_delete, false)
        rvFrame.setHasBorder(false)
    }

    private fun bindClickListeners() {
        btn_cancel.setOnClickListener(this)
        btn_ok.setOnClickListener(this)
        iv_undo.setOnClickListener(this)
        iv_redo.setOnClickListener(this)
        iv_music.setOnClickListener(this)
        iv_delete.setOnClickListener(this)
        iv_volume.setOnClickListener(this)
        zoomFrameLayout.setOnClickListener(this)
        soundWaveView.setOnClickListener(this)
        llVolumeOff.setOnClickListener(this)
        (this.activity as? VideoTimelineListener)?.let { handler ->
            zoomFrameLayout?.setTimeChangeListener(handler)
        }
        with(rvFrame) {
            addOnItemTouchListener(MusicFrameClickListener(this))
        }
        // The ruler is visible only while a pinch zoom is in progress.
        zoomFrameLayout.scaleListener = object : ZoomFrameLayout.ScaleListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                rulerView.visibility = View.VISIBLE
                return super.onScaleBegin(detector)
            }

            override fun onScaleEnd() {
                rulerView.visibility = View.GONE
            }
        }
        selectAreaChangeListener = MusicSelectAreaListener(selectAreaView.context)
        // Shared by both views. Whole-move mode stays on while either view is edge-scrolling, and
        // resumeIfIdle is called when it turns on.
        val edgeScrollListener = object : TimelineTouchHandler.EdgeScrollListener {
            override fun onEdgeScrollingChanged() {
                selectAreaView.isWholeMoveMode =
                    selectAreaView.eventHandle.edgeScrolling || soundWaveView.eventHandle.edgeScrolling
                if (selectAreaView.isWholeMoveMode) {
                    editHelper?.resumeIfIdle()
                }
                selectAreaView.invalidate()
            }
        }
        selectAreaView.setOnChangeListener(selectAreaChangeListener)
        // The selection area starts with longPressPending true and the waveform with false.
        // showMusicSelectArea sets the waveform's flag to true and resetSelectArea sets it back to
        // false.
        selectAreaView.eventHandle.longPressPending = true
        selectAreaView.eventHandle.callback = edgeScrollListener
        // Waveform drags report to the same listener as the selection area, so both views move the
        // music through MusicSelectAreaListener.
        soundWaveView.eventHandle.selectArea = selectAreaChangeListener
        soundWaveView.eventHandle.longPressPending = false
        soundWaveView.eventHandle.callback = edgeScrollListener
        rvFrame.setHasBorder(false)
    }

    private fun observeMusic() {
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed. Each new
        // VideoData value reloads the waveform from its music.
        editHelper?.videoDataLiveData?.observe(viewLifecycleOwner) {
            val music = it?.music
            updateMusicView(music)
        }
    }

    private fun updateMusicView(videoMusic: VideoMusic?) {
        // With no music, the waveform is cleared, delete is disabled and the selection area is
        // hidden. Otherwise the waveform gets the music's source length and start, then loads the
        // file.
        if (videoMusic == null) {
            soundWaveView.reset()
            setIconEnabled(iv_delete, false)
            resetSelectArea()
        } else {
            setIconEnabled(iv_delete, true)
            soundWaveView.music = videoMusic
            soundWaveView.setMusicRange(videoMusic.originalDurationMs, videoMusic.startAtMs)
            soundWaveView.loadMusicFile()
        }
    }


    private fun showMusicSelectArea() {
        val helper = editHelper ?: return
        val music = helper.videoData.music ?: return
        editHelper?.resumeIfIdle()
        selectAreaView.startTime = music.startAtVideoMs
        // A durationAtVideoMS of zero or less means the music runs to the video's end, so the end
        // is the timer duration. Otherwise the end is start plus duration, capped at that
        // duration. For example, start 2000 and duration 5000 in a 6000 video give an end of 6000.
        selectAreaView.endTime =
            when {
                music.durationAtVideoMS <= 0L -> {
                    helper.playTimer.duration
                }
                else -> {
                    val endTime = music.startAtVideoMs + music.durationAtVideoMS
                    minOf(endTime, helper.playTimer.duration)
                }
            }
        selectAreaView.visibility = View.VISIBLE
        selectAreaView.invalidate()
        // Snap points are recomputed from the helper each time the area is shown.
        selectAreaChangeListener.updateSnapPoints(editHelper)
        soundWaveView.eventHandle.longPressPending = true
        soundWaveView.isSelected = true
        llVolumeOff.updateLayoutPosition()
        showSelectAreaTips()
    }

    private fun showSelectAreaTips(): Boolean {
        val act = this.activity ?: return false
        val helper = editHelper ?: return false
        val playTimer = helper.playTimer ?: return false
        // Only the first call gets past this check. The flag is cleared and stored before the
        // popup is built, so a later call never shows it again.
        if (!shouldShowMoveTips) return false
        shouldShowMoveTips = false
        PreferenceUtils.putBoolean3(act, "edit_select_area_with_move_tips_show", true)
        val tipsWindow = SelectAreaTipsPopWindow(act, true)
        tipsWindow.setOnDismissListener {
            if (editHelper?.videoData?.music != null) {
                selectAreaView.visibility = View.VISIBLE
            }
            tipsWindow.release()
        }
        // The area stays hidden while the popup is open. The dismiss listener brings it back only
        // if music is still attached.
        selectAreaView.visibility = View.GONE
        tipsWindow.show(rvFrame)
        // If the current time's x position lies left of the popup's minimum offset, the timeline
        // scrolls by the difference after layout. For example, startX 40 and a minimum of 120
        // scroll it by 80.
        val startX = playTimer.timeToX(playTimer.getTime())
        if (startX < tipsWindow.getMinOffsetX()) {
            zoomFrameLayout.post {
                zoomFrameLayout.scrollByOffset(tipsWindow.getMinOffsetX() - startX, 0f)
            }
        }
        return true
    }

    private fun resetSelectArea() {
        // Undoes the view changes made by showMusicSelectArea.
        selectAreaView.visibility = View.GONE
        soundWaveView.eventHandle.longPressPending = false
        soundWaveView.isSelected = false
        llVolumeOff.updateLayoutPosition()
    }

    private fun applyTimelineOffset(deltaTime: Long, fromSlide: Boolean, absolutePositionMs: Long?) {
        // A zero delta changes nothing, not even the seek to absolutePositionMs. When fromSlide is
        // true the views only redraw; otherwise the timer is advanced by the delta and the zoom
        // layout refreshed. Finally the timer is pinned to the absolute position and the helper
        // seeks there.
        if (deltaTime == 0L) return
        if (fromSlide) {
            soundWaveView.invalidate()
            selectAreaView.invalidate()
        } else {
            editHelper?.playTimer?.let {
                it.setTime(it.getTime() + deltaTime)
                zoomFrameLayout.refresh()
            }
        }
        llVolumeOff.updateLayoutPosition()
        absolutePositionMs?.let {
            editHelper?.apply {
                playTimer?.setFixedTime(it)
                seekTo(it)
            }
        }
    }

    /**
     * 处理时间轴手势
     */
    private inner class MusicFrameClickListener(view: View) :
        OnFrameClickListener(view as VideoFrameRecyclerView) {

        override fun onSingleTap(event: MotionEvent): Boolean {
            // A tap on the frame strip is consumed only when it closes a visible selection area.
            return if (selectAreaView.visibility == View.VISIBLE) {
                resetSelectArea()
                true
            } else {
                false
            }
        }
    }

    /**
     * 选中区域修改时的同步
     */
    private inner class MusicSelectAreaListener(context: Context) :
        TimelineSnapListener(context) {

        override fun reset() {
            super.reset()
            editHelper?.apply {
                // The seek time is saved before clearing the fixed time (-1L), and the data is
                // reloaded at that saved time, so playback continues where the drag left the
                // marker.
                val savedTime = playTimer.getSeekTime()
                playTimer.setFixedTime(-1L)
                reloadVideoDataAt(savedTime)
            }
        }

        fun getActiveTime(): Long? {
            // Modes 1 and 3 follow the start edge and mode 2 the end edge. Any other mode gives
            // null, and callers then skip the seek.
            return when (getMode()) {
                1, 3 -> selectAreaView.startTime
                2 -> selectAreaView.endTime
                else -> null
            }
        }

        /**
         * The snap distance is the selection view's startOffset.
         */
        override val snapThreshold: Long
            get() = selectAreaView.eventHandle.startOffset

        override val snapMarker: PlayTimer?
            get() = editHelper?.playTimer

        override fun onSelectAreaEnd() {
            editHelper?.resumeIfIdle()
            getActiveTime()?.let {
                snapMarker?.setFixedTime(it)
                editHelper?.seekTo(it)
            }
        }

        override fun onSelectAreaMove(totalDelta: Long, lastDelta: Long, fromSlide: Boolean): Boolean {
            // A move inside the dead zone is reported as handled without changing anything.
            if (isInDeadZone(totalDelta, lastDelta)) return true

            val music = soundWaveView.music ?: return false
            val marker = snapMarker ?: return false

            // A non-zero totalDelta is a start-edge drag: start and source offset move together
            // while the end stays fixed. Otherwise a non-zero lastDelta moves the end edge.
            if (totalDelta != 0L) {
                val basePos = music.startAtVideoMs
                var targetPos = basePos + totalDelta
                targetPos = checkTimeJump(targetPos, totalDelta < 0)

                // The start cannot go below 0 or below the point where the source offset would
                // become negative. For example, start 3000 with startOffset 1000 gives a minimum
                // of 2000.
                val minPos = maxOf(basePos - music.startOffset, 0L)
                if (targetPos < minPos) {
                    targetPos = minPos
                }

                val endTime = if (music.durationAtVideoMS > 0L) {
                    basePos + music.durationAtVideoMS
                } else {
                    marker.duration
                }

                // At least the minimum duration must remain before the end. For example, base
                // 2000, duration 5000 and minimum 1000 give an end of 7000 and a maximum start of
                // 6000.
                val maxPos = endTime - marker.getMinDuration()
                if (targetPos > maxPos) {
                    targetPos = maxPos
                }

                // The clamped delta shifts the start and the offset and shrinks the duration by
                // the same amount, so +500 moves the start 500 later and leaves the end unchanged.
                // A duration of zero or less is left as is.
                val appliedDelta = targetPos - basePos
                music.startAtVideoMs = targetPos
                music.startOffset += appliedDelta
                if (music.durationAtVideoMS > 0L) music.durationAtVideoMS -= appliedDelta

                selectAreaView.startTime = music.startAtVideoMs
                applyTimelineOffset(appliedDelta, fromSlide, getActiveTime())
                return appliedDelta != 0L

            } else if (lastDelta != 0L) {
                val total = marker.duration
                val baseEnd = when {
                    music.durationAtVideoMS <= 0L -> total
                    else -> music.startAtVideoMs + music.durationAtVideoMS
                }
                // Music that already runs to the video end cannot grow further. Only dragging
                // left, which sets a concrete duration, is allowed.
                if (lastDelta > 0L && music.durationAtVideoMS <= 0L) return false

                var targetEnd = baseEnd + lastDelta
                targetEnd = checkTimeJump(targetEnd, lastDelta < 0)

                val minEnd = music.startAtVideoMs + marker.getMinDuration()
                // The end is clamped between start plus the minimum and the video duration. For
                // example, start 2000, minimum 1000 and total 10000 with lastDelta -9500 give 500,
                // raised to 3000, so the applied delta is -7000 and the duration becomes 1000.
                targetEnd = maxOf(targetEnd, minEnd).coerceAtMost(total)

                val appliedDelta = targetEnd - baseEnd
                music.durationAtVideoMS = targetEnd - music.startAtVideoMs
                selectAreaView.endTime = targetEnd
                applyTimelineOffset(appliedDelta, fromSlide, getActiveTime())
                return appliedDelta != 0L
            }
            return false
        }

        override fun checkJump(totalDelta: Long, fromSlide: Boolean): Boolean {
            // Whole-area move. A zero or dead-zone delta is reported as handled with no change.
            if (totalDelta == 0L || isInDeadZone(totalDelta, 0L)) return true

            val music = soundWaveView.music ?: return false
            val marker = snapMarker ?: return false

            val oldStart = selectAreaView.startTime
            selectAreaView.startTime += totalDelta
            val oldEnd = selectAreaView.endTime
            selectAreaView.endTime += totalDelta

            var appliedDelta = totalDelta

            // The snap distance for each edge is measured with checkTimeJump. The non-zero one
            // with the smaller magnitude wins; on equal magnitudes the end's jump is used.
            val startJump =
                checkTimeJump(selectAreaView.startTime, appliedDelta < 0, false) - selectAreaView.startTime
            val endJump =
                checkTimeJump(selectAreaView.endTime, appliedDelta < 0, false) - selectAreaView.endTime

            val bestJump = if (startJump != 0L && (endJump == 0L || abs(startJump) < abs(endJump))) {
                startJump
            } else {
                endJump
            }

            // A snap is applied only if it keeps the area within 0 and the duration. appliedDelta
            // then becomes the snap distance, and a haptic fires.
            if (bestJump != 0L && selectAreaView.startTime + bestJump >= 0 && selectAreaView.endTime + bestJump <= marker.duration) {
                selectAreaView.startTime += bestJump
                selectAreaView.endTime += bestJump
                appliedDelta = bestJump
                triggerHaptic()
            }

            // Both clamps move the edges by the same amount to keep the length. For example,
            // oldStart 300 with totalDelta -500 gives -200, so start becomes 0, the delta -300 and
            // the end oldEnd - 300.
            if (selectAreaView.startTime < 0) {
                selectAreaView.startTime = 0
                appliedDelta = 0 - oldStart
                selectAreaView.endTime = oldEnd + appliedDelta
            }
            if (selectAreaView.endTime > marker.duration) {
                selectAreaView.endTime = marker.duration
                appliedDelta = selectAreaView.endTime - oldEnd
                selectAreaView.startTime = oldStart + appliedDelta
            }

            if (appliedDelta == 0L) {
                return false
            }

            // A whole move rewrites start and duration but leaves startOffset unchanged, unlike a
            // start-edge drag.
            music.startAtVideoMs = selectAreaView.startTime
            music.durationAtVideoMS = selectAreaView.endTime - selectAreaView.startTime
            applyTimelineOffset(appliedDelta, fromSlide, getActiveTime())
            return true
        }
    }

    private fun toggleVolume() {
        editHelper?.videoData?.let {
            // Turning sound on with a stored volume of zero or less sets it to 0.5 first. Turning
            // it off sends 0 to the tracks but keeps the stored volume for the next time it is
            // turned on.
            val isOpen = !it.volumeOn
            val tipsResId: Int
            val volumeTxt: String
            if (isOpen) {
                tipsResId = R.string.meitu_video_edit_video_volume_on_tips
                volumeTxt = "开"
            } else {
                tipsResId = R.string.meitu_video_edit_video_volume_off_tips
                volumeTxt = "关"
            }
            ToastUtil.showResToast(tipsResId)
            EventReporter.onEvent("sp_original_sound", "分类", volumeTxt)
            updateVolumeIcon(isOpen)

            it.volumeOn = isOpen
            val volume = when {
                isOpen -> {
                    if (it.volume <= 0f) {
                        it.volume = 0.5f
                    }
                    it.volume
                }
                else -> 0f
            }
            editHelper?.setVolumeOnTracks(volume)
        }
    }

    /**
     * Sets the icon and label together, so they always show the same state.
     */
    private fun updateVolumeIcon(isOpen: Boolean) {
        val icon: Int
        val text: Int
        if (isOpen) {
            icon = R.drawable.video_edit_volume_on
            text = R.string.meitu_video_edit_video_volume_on
        } else {
            icon = R.drawable.video_edit_volume_off
            text = R.string.meitu_video_edit_video_volume_off
        }
        tvVolume.setText(text)
        ivVolume.setImageResource(icon)
    }

    companion object {
        /**
         * Arguments are set to an empty Bundle.
         */
        fun newInstance(): MusicMenuFragment {
            return MusicMenuFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
