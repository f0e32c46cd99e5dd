/*
 * Callbacks a video player sends to a listener as playback starts, seeks, progresses, completes,
 * changes state, fails or is released.
 */
package com.renvozo.mtcommunity.widget.player

interface PlayerListener {

    fun onStart()

    fun onSeek(position: Long)

    fun onProgress(position: Long, duration: Long)

    fun updateDecoder()

    fun release()

    fun onComplete(position: Long, duration: Long)

    fun onPlayStateChanged(playing: Boolean, buffering: Boolean)

    fun onError(position: Long, what: Int, extra: Int)
}
