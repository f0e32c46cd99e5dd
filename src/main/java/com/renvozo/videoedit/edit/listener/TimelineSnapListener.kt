/*
 * Provides snapping for dragged timeline times. A sorted set of snap points, an optional marker
 * time and a threshold decide where a moving time jumps to. updateSnapPoints fills the set with 0
 * and each cumulative clip end. checkTimeJump picks the nearest point within the threshold in the
 * drag direction, falls back to the marker, clamps to minTime and maxTime, and calls triggerHaptic
 * on a snap. triggerHaptic arms a dead zone that isInDeadZone holds until the summed movement
 * reaches twice the threshold.
 */
package com.renvozo.videoedit.edit.listener

import android.content.Context
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.edit.video.VideoEditHelper
import com.renvozo.videoedit.edit.widget.PlayTimer
import com.renvozo.videoedit.edit.widget.SelectAreaView
import java.util.TreeSet
import kotlin.math.abs

abstract class TimelineSnapListener(private val context: Context) :
    SelectAreaView.SelectAreaCallback {

    protected val snapPoints = TreeSet<Long>()
    abstract val snapThreshold: Long
    abstract val snapMarker: PlayTimer?
    var selectedIndex = 0

    var minTime: Long = 0
    var maxTime: Long = 0

    /**
     * Sums movement only while jumpPending is set; both are reset by triggerHaptic and reset().
     */
    private var accumulatedDelta = 0f
    private var jumpPending = false

    private var mode = -1

    override fun reset() {
        accumulatedDelta = 0f
        jumpPending = false
        setMode(-1)
    }

    override fun checkJump(currentBlockTime: Long, forward: Boolean): Boolean {
        return super.checkJump(currentBlockTime, forward)
    }

    fun checkTimeJump(
        currentBlockTime: Long,
        moveLeft: Boolean,
        enableMarkerSnap: Boolean = true
    ): Long {
        var nearestPoint = -1L
        // Points come in ascending order; moving left keeps overwriting, so the last point at or
        // below the time within the threshold wins, while moving right stops at the first point
        // above it.
        for (point in snapPoints) {
            if (moveLeft) {
                // 向左：取不大于当前时间且在阈值内的最近点
                if (point <= currentBlockTime) {
                    if (currentBlockTime - point <= snapThreshold) {
                        nearestPoint = point
                    }
                    continue
                }
            } else {
                // 向右：取大于当前时间且在阈值内的点
                if (point <= currentBlockTime) {
                    continue
                }
                if (point - currentBlockTime <= snapThreshold) {
                    nearestPoint = point
                }
            }
            break
        }
        // 标记点吸附
        if (nearestPoint == -1L) {
            val snapMarker = this.snapMarker
            if (snapMarker != null) {
                val point = snapMarker.getTime()
                if ((moveLeft && point <= currentBlockTime && currentBlockTime - point <= snapThreshold) ||
                    (!moveLeft && point > currentBlockTime && point - currentBlockTime <= snapThreshold)
                ) {
                    nearestPoint = point
                }
            }
        }

        // A snap onto the current time counts as none; a point outside the range returns that
        // bound without triggerHaptic.
        if (nearestPoint < 0 || nearestPoint == currentBlockTime) {
            return currentBlockTime
        } else if (nearestPoint > maxTime) {
            return maxTime
        } else if (nearestPoint < minTime) {
            return minTime
        }
        triggerHaptic()
        return nearestPoint
    }

    fun isInDeadZone(moveX: Long, currentBlockTime: Long): Boolean {
        if (jumpPending) {
            val dx = currentBlockTime + moveX
            accumulatedDelta += dx
            // With a threshold of 100, the summed movement must reach 200 in magnitude before the
            // dead zone releases.
            return if (abs(accumulatedDelta) < snapThreshold * 2) {
                true
            } else {
                accumulatedDelta = 0f
                jumpPending = false
                false
            }
        }
        return false
    }

    open fun getMode(): Int {
        return mode
    }

    override fun setMode(mode: Int) {
        this.mode = mode
    }

    fun triggerHaptic() {
        // Clears the accumulator and arms the dead zone, so the moves that follow a snap are
        // absorbed by isInDeadZone.
        ContextUtils2.cancelVibrate(context)
        accumulatedDelta = 0f
        jumpPending = true
    }

    fun updateSnapPoints(helper: VideoEditHelper?) {
        snapPoints.clear()
        // With no helper the set stays empty and minTime and maxTime keep their values.
        helper ?: return
        maxTime = helper.playTimer.duration

        // Running clip ends become points: clips of 2000 and 3000 give 0, 2000 and 5000.
        var clipTime = 0L
        snapPoints.add(clipTime)
        helper.videoClipList2.forEach {
            clipTime += it.durationMs
            snapPoints.add(clipTime)
        }
    }

}
