/*
 * Receives face-count updates and, on a background executor, logs the count and tells the edit
 * activity whether to show a no-face state.
 */
package com.renvozo.videoedit.edit

import app.async.BackgroundExecutor
import com.renvozo.pug.core.PugLog
import video.effects.GaltaRenHolder

class FaceCountCallback(
    private val faceCheckEnabled: Boolean,
    private val activity: VideoEditActivity
) : GaltaRenHolder.FaceCountListener {

    override fun onFaceCountChanged(faceCount: Int) {
        BackgroundExecutor.execute {
            showFaceCount(
                faceCount,
                faceCheckEnabled,
                activity
            )
        }
    }

    private fun showFaceCount(faceCount: Int, faceCheckEnabled: Boolean, activity: VideoEditActivity) {
        PugLog.recordLevel2Format("VideoEditActivity", "FaceCount -> $faceCount")
        // The no-face state is set only with checking on and a count below one; with checking off
        // it is cleared.
        if (faceCheckEnabled) {
            activity.updateNoFaceState(faceCount < 1)
        } else {
            activity.updateNoFaceState(false)
        }
    }
}
