package com.renvozo.mtcommunity.widget.player

import media.player.VideoSource

/**
 * Resolves playable URLs, preloads sources and exposes the statistics listener.
 */
interface PlayerProxy {
    fun getPlayUrl(dataSource: VideoSource): String

    fun preload(dataSource: VideoSource?)

    fun getListener(): PlayerListener

    /** The source failed to play: a cached copy of it is not played again. */
    fun onPlayError(dataSource: VideoSource?)
}

/** The proxy's listener, read as the property its Kotlin callers use. */
val PlayerProxy.listener: PlayerListener
    get() = getListener()
