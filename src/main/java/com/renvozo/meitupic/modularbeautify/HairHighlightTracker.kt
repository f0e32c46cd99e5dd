/*
 * Reports hair highlight analytics through EventReporter: a material being shown or confirmed,
 * keyed by its material ID, and the lock switch being turned on or off. Each method does nothing
 * when its argument is null.
 */
package com.renvozo.meitupic.modularbeautify

import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.analytics.EventType

/**
 * 高光发色统计
 */
object HairHighlightTracker {

    private const val ID = "mr_highlight_hair_ok"

    private const val ID_SHOW = "mr_highlight_hair_show"

    private const val TAG_ID = "素材ID"

    fun reportHairHighlightShow(id: String?) {
        // Only the show event is sent with EventType.AUTO; the confirm and lock events are sent
        // without an event type.
        id?.run { EventReporter.onEvent(ID_SHOW, TAG_ID, this, EventType.AUTO) }
    }

    fun reportHairHighlightOk(id: String?) {
        id?.run { EventReporter.onEvent(ID, TAG_ID, this) }
    }

    fun reportHighlightLock(lock: Boolean?) {
        lock?.run { EventReporter.onEvent("mr_highlight_lock", "分类", if (this) "开" else "关") }
    }
}
