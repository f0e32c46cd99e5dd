/*
 * Forwards the time-change, progress-end and edit-finished callbacks to the wrapped listener, and
 * after a progress end also asks the fragment to drop an idle clip selection.
 */
package com.renvozo.videoedit.edit.menu.main

import com.renvozo.videoedit.edit.listener.VideoTimelineListener

internal class DelegatingTimeChangeListener(
    private val delegate: VideoTimelineListener,
    private val fragment: EditMainMenuFragment
) : VideoTimelineListener {

    override fun onTimeChanged(time: Long) {
        delegate.onTimeChanged(time)
    }

    override fun onProgressEnd(time: Long) {
        delegate.onProgressEnd(time)
        fragment.clearSelectionIfIdle()
    }

    override fun onEditFinished() {
        delegate.onEditFinished()
    }
}
