/*
 * Moves the active tag along a timeline by one drag step, snaps its start or end to nearby points
 * and keeps it between its neighbouring tags. bindItem must run before dragging: it rebuilds the
 * snap points and sets minTime and maxTime from the total duration and from the tags that end
 * before or start after the item. checkJump then shifts the item, snaps, clamps and reports the
 * applied delta through onTagMoved.
 */
package com.renvozo.videoedit.edit.listener

import android.content.Context
import com.renvozo.videoedit.edit.video.VideoEditHelper
import app.video.timeline.TimelineSegment
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

abstract class TagDragHandler(
    private val tagView: ActiveTagTouchListener.EventTimeListener,
    context: Context
) : ActiveTagTouchListener(tagView, context) {

    override fun checkJump(currentBlockTime: Long, forward: Boolean): Boolean {
        // A zero step, or a step inside the dead zone after a snap, is reported as handled and
        // moves nothing.
        if (isInDeadZone(currentBlockTime, 0) || currentBlockTime == 0L) {
            return true
        }
        val item = tagView.getActiveItem() ?: return false
        if (snapMarker == null) {
            return false
        }

        val oldStart = item.startTime
        item.startTime += currentBlockTime
        val oldEnd = item.endTime
        item.endTime += currentBlockTime

        val moveLeft = currentBlockTime < 0

        var actualDelta = checkTimeJump(item.startTime, moveLeft, false) - item.startTime
        val dEnd = checkTimeJump(item.endTime, moveLeft, false) - item.endTime

        // Takes the end's snap when the start found none, or when the end's snap is nonzero and no
        // larger; for example, a start delta of 30 and an end delta of -20 give -20.
        if (actualDelta == 0L || dEnd != 0L && abs(actualDelta) >= abs(dEnd)) {
            actualDelta = dEnd
        }

        // The snap is applied only if the item stays within minTime and maxTime; otherwise the
        // reported delta is the raw step already added above.
        if (actualDelta != 0L &&
            item.startTime + actualDelta >= minTime &&
            item.endTime + actualDelta <= maxTime
        ) {
            item.startTime += actualDelta
            item.endTime += actualDelta
            triggerHaptic()
        } else {
            actualDelta = currentBlockTime
        }

        // Clamping keeps the length: with minTime 1000, old start 1200 and step -500, start
        // becomes 1000, the delta becomes -200 and the end also moves by -200.
        if (item.startTime < minTime) {
            item.startTime = minTime
            actualDelta = minTime - oldStart
            item.endTime = oldEnd + actualDelta
        }

        if (item.endTime > maxTime) {
            item.endTime = maxTime
            actualDelta = item.endTime - oldEnd
            item.startTime = oldStart + actualDelta
        }

        if (actualDelta != 0L) {
            onTagMoved(actualDelta, forward)
        }

        return actualDelta != 0L
    }

    override fun bindItem(helper: VideoEditHelper?, item: TimelineSegment) {
        updateSnapPoints(helper)
        if (helper != null) {
            maxTime = helper.totalDurationMs
            minTime = 0

            // Only tags wholly before or after the item narrow the range; overlapping tags are
            // ignored.
            tagView.getData().forEach {
                if (it != item) {
                    if (it.endTime <= item.startTime) {
                        minTime = max(it.endTime, minTime)
                    } else if (it.startTime >= item.endTime) {
                        maxTime = min(it.startTime, maxTime)
                    }
                }
            }

            // The range bounds become snap targets too, so the item snaps against its neighbours.
            snapPoints.add(minTime)
            snapPoints.add(maxTime)
        }
    }

}
