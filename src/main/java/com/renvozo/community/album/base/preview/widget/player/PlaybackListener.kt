/*
 * Callbacks a player sends about buffering, preparation, completion, progress, state and errors;
 * PlayerProxyImpl forwards them to its processor.
 */
package com.renvozo.community.album.base.preview.widget.player

interface PlaybackListener {
    fun start()

    fun seekTo(position: Long)

    fun setDecoder()

    fun stop()

    fun updateProgress(position: Long, duration: Long)

    fun onStateChanged(playing: Boolean, seekComplete: Boolean)

    fun reportError(position: Long, what: Int, extra: Int)
}
