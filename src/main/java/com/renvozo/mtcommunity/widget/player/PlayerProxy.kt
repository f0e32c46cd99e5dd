package com.renvozo.mtcommunity.widget.player

import media.player.VideoSource

/**
 * Resolves playable URLs, preloads sources and exposes the statistics listener.
 */
interface PlayerProxy {
    fun getPlayUrl(dataSource: VideoSource): String

    fun preload(dataSource: VideoSource?)

    fun getListener(): PlayerListener
}
