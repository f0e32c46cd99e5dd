/*
 * Events from the video timeline: progress changes and the end of an edit.
 */
package com.renvozo.videoedit.edit.listener

import com.renvozo.videoedit.edit.widget.TimelineBaseListener

interface VideoTimelineListener : TimelineBaseListener {
    fun onTimeChanged(progress: Long)

    fun onEditFinished()
}
