/*
 * Trims the selected clip by dragging the edges of the selection area. onSelectAreaEnd runs when a
 * drag begins: it previews the selected clip alone, pins the timer, starts touch seeking and
 * records the clip's start, end and speed. Each onSelectAreaMove shifts startAtMs or endAtMs by a
 * speed-scaled delta, clamps the result and refreshes the timeline and seek point. reset ends the
 * drag, restores the full preview, and pushes a crop action only if the range changed.
 */
package com.renvozo.videoedit.edit.menu.main

import android.content.Context
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.pug.core.PugLog
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.listener.TimelineSnapListener
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.VideoEditHelper
import com.renvozo.videoedit.edit.video.action.EditAction
import com.renvozo.videoedit.edit.widget.PlayTimer
import com.renvozo.videoedit.edit.widget.SelectAreaView

internal class SelectAreaChangeListener(
    private val fragment: EditMainMenuFragment,
    context: Context
) : TimelineSnapListener(context) {
    /**
     * Set from the clip at drag start and used to turn timeline deltas into source-time deltas.
     * Example: at 2.0, a 100 ms drag moves the source edge by 200 ms.
     */
    private var speed = 1.0f

    private var startAtMs = 0L //记录开始编辑时片段起始点
    private var endAtMs = 0L //记录开始编辑时片段结束点

    override val snapThreshold: Long get() =
        fragment.findViewById<SelectAreaView>(R.id.selectAreaView).getEventHandle().getSnapDistance()

    override val snapMarker: PlayTimer? get() = fragment.videoHelper()?.playTimer

    override fun reset() {
        fragment.isTouching = false
        // isTouching is cleared before the early returns, so a drag always ends here even without
        // a selection or helper.
        val selectedClip: VideoClip = fragment.selectedClip ?: return
        val helper: VideoEditHelper = fragment.videoHelper() ?: return

        helper.getVideoData().fullVideoClipPreview = null
        helper.playTimer.setFixedTime(-1L)

        val toIndex = helper.videoClipList2.indexOf(selectedClip)
        // When getMode() is 1, playMs is where the clip begins. Otherwise it is where the clip
        // ends, minus 1 ms unless the clip is the last one. Example: earlier clips total 3000 and
        // this clip lasts 2000 without being last; mode 1 gives 3000, any other mode gives 4999.
        val lastFrame = getMode() == 1

        val playMs = helper.getVideoData().subClipsDurationMs(0, if (lastFrame) toIndex - 1 else toIndex).let {
            if (lastFrame || toIndex >= helper.videoClipList2.size - 1) {
                it
            } else {
                it - 1
            }
        }

        helper.player?.endTouchSeek(playMs)
        helper.getVideoData().correctEffectInfoIfNeed(helper, false, true, true)

        // With an unchanged range, only looping playback is restored and no undo entry is made.
        if (startAtMs == selectedClip.startAtMs && endAtMs == selectedClip.endAtMs) {
            helper.reloadVideoDataLoop(playMs, false)
            return
        }
        helper.getVideoData().correctMiddleTransition()
        helper.reloadVideoDataAt(playMs)
        // The action stores the new and the original start and end, so undo can restore the range.
        VideoActionHandler.INSTANCE.editActions.push(
            EditAction.createCrop(
                toIndex,
                selectedClip.startAtMs,
                selectedClip.endAtMs,
                startAtMs,
                endAtMs
            )
        )

        EventReporter.onEvent("sp_edit_range")
    }

    override fun onSelectAreaEnd() {
        val helper: VideoEditHelper = fragment.videoHelper() ?: return
        // isTouching is set before the selection check, so it stays true until reset even when
        // nothing is selected.
        fragment.isTouching = true
        val selectedClip: VideoClip = fragment.selectedClip ?: return

        // Opens the base class's minTime and maxTime bounds wide for this drag.
        minTime = 0
        maxTime = Long.MAX_VALUE

        helper.getVideoData().fullVideoClipPreview = selectedClip
        helper.playTimer.setFixedTime(helper.getClipStartTimeMs(selectedClip, getMode() == 1))
        helper.getVideoData().correctEffectInfo(helper)
        helper.reloadVideoDataLoop(helper.playTimer.getSeekTime(), false)
        helper.player?.beginTouchSeek()

        startAtMs = selectedClip.startAtMs
        endAtMs = selectedClip.endAtMs
        speed = selectedClip.convertLinearSpeed()
    }

    override fun onSelectAreaMove(start: Long, end: Long, isSnap: Boolean): Boolean {
        // Movement inside the dead zone is reported as handled without changing anything.
        if (isInDeadZone(start, end)) return true

        val selectedClip: VideoClip = fragment.selectedClip ?: return false
        val helper: VideoEditHelper = fragment.videoHelper() ?: return false
        val timeLineValue = helper.playTimer ?: return false

        fragment.findViewById<SelectAreaView>(R.id.selectAreaView).let { selectArea ->
            if (start != 0L) {
                PugLog.recordLevel1Format(fragment.getFunctionName(), "wds ------------------1 ")
                val oldStartAtMs = selectedClip.startAtMs
                // After the speed-scaled delta is applied, the start also shifts by however far
                // checkTimeJump moves the area's start time.
                selectedClip.startAtMs = selectedClip.startAtMs + (speed * start).toLong()
                selectedClip.startAtMs =
                    selectedClip.startAtMs + (checkTimeJump(
                        selectArea.startTime,
                        start < 0L
                    ) - selectArea.startTime)

                // startAtMs is clamped to at least 0 and at most endAtMs minus the timer's minimum
                // duration. Example: an end of 5000, a minimum of 100 and a start pushed to 4950
                // give 4900.
                if (selectedClip.startAtMs < 0) {
                    selectedClip.startAtMs = 0
                }
                if (selectedClip.startAtMs > selectedClip.endAtMs - timeLineValue.getMinDuration()) {
                    selectedClip.startAtMs = selectedClip.endAtMs - timeLineValue.getMinDuration()
                }
                selectedClip.updateDurationMsWithSpeed()
                selectArea.endTime = selectArea.startTime + selectedClip.durationMs

                val realSnapOffset = selectedClip.startAtMs - oldStartAtMs //真实的偏移

                val oldTimeLineTime = timeLineValue.getTime()
                // Only when snapping does the timer move back by the real offset in timeline units
                // (offset divided by speed), floored at 0. Example: an offset of 200 at speed 2
                // moves it back 100.
                if (isSnap) {
                    timeLineValue.setTime(timeLineValue.getTime() - (realSnapOffset / speed).toLong())
                    if (timeLineValue.getTime() < 0) {
                        PugLog.recordLevel1Format(fragment.getFunctionName(), "wds timeLineValue.time=${timeLineValue.getTime()}")
                        timeLineValue.setTime(0)
                    }
                }

                fragment.refreshTimeLine()
                fragment.applyTimeLineChange(true)

                PugLog.recordLevel1Format(
                    fragment.getFunctionName(), "wds realOffsetTime: $realSnapOffset , startOffset=$start, timeChange=${timeLineValue.getTime() - oldTimeLineTime} "
                )

                PugLog.recordLevel1Format(fragment.getFunctionName(), "wds ------------------2 ")

                // Returns whether the start really moved; a move cancelled out by clamping returns
                // false.
                return realSnapOffset != 0L
            }

            // End changes are handled only when start is 0, so a start change in the same call
            // wins.
            if (end != 0L) {
                var oldEndAtMs = selectedClip.endAtMs
                selectedClip.endAtMs = selectedClip.endAtMs + (speed * end).toLong()
                selectedClip.updateDurationMsWithSpeed()
                selectArea.endTime = selectArea.startTime + selectedClip.durationMs
                selectedClip.endAtMs =
                    selectedClip.endAtMs + (checkTimeJump(
                        selectArea.endTime,
                        end < 0
                    ) - selectArea.endTime)
                // endAtMs is clamped to at least startAtMs plus the minimum duration, then to at
                // most the clip's original duration. The upper bound is applied last.
                if (selectedClip.endAtMs < selectedClip.startAtMs + timeLineValue.getMinDuration()) {
                    selectedClip.endAtMs = selectedClip.startAtMs + timeLineValue.getMinDuration()
                }
                if (selectedClip.endAtMs > selectedClip.originalDurationMs) {
                    selectedClip.endAtMs = selectedClip.originalDurationMs
                }
                PugLog.recordLevel1Format(fragment.getFunctionName(), "selectVideo.endAtMs=" + selectedClip.endAtMs)
                selectedClip.updateDurationMsWithSpeed()
                selectArea.endTime = selectArea.startTime + selectedClip.durationMs

                val realSnapOffset = selectedClip.endAtMs - oldEndAtMs
                // Here the timer moves only when not snapping, forward by offset divided by speed
                // and floored at 0, which is the opposite condition to the start handle.
                if (!isSnap) {
                    timeLineValue.setTime(timeLineValue.getTime() + (realSnapOffset / speed).toLong())
                    if (timeLineValue.getTime() < 0) {
                        timeLineValue.setTime(0)
                    }
                }
                fragment.refreshTimeLine()
                fragment.applyTimeLineChange(false)

                return realSnapOffset != 0L
            }
        }

        return false
    }
}
