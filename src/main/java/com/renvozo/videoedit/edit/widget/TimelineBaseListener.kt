package com.renvozo.videoedit.edit.widget

/**
 * What a timeline widget tells its listener: the playhead came to rest at a time (ms) once a drag
 * or scroll ended.
 */
interface TimelineBaseListener {
    fun onProgressEnd(time: Long)
}
