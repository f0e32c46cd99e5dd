package com.renvozo.videoedit.edit.video

import com.renvozo.media.mtmvcore.MTITrack
import com.renvozo.media.mtmvcore.MTMVTimeLine

/**
 * The video editor's hold on the timeline being edited: one group per clip, in clip order, and
 * whether the effects' times were corrected to the clips since the last change.
 */
class VideoEditHelper {

    private var timeLine: MTMVTimeLine? = null
    private var effectCorrected = true

    fun getTimeLine(): MTMVTimeLine? = timeLine

    /** The track of the clip at the index (its group's first track), null without one. */
    fun getTrack(index: Int): MTITrack? = timeLine?.groups?.getOrNull(index)?.tracks?.firstOrNull()

    fun isEffectCorrected(): Boolean = effectCorrected

    fun setEffectCorrected(corrected: Boolean) {
        effectCorrected = corrected
    }
}
