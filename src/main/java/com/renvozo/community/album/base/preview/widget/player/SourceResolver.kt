/*
 * Contract through which a player gets its playable URL, preloads sources and obtains its event
 * listener.
 */
package com.renvozo.community.album.base.preview.widget.player

import media.player.VideoSource

interface SourceResolver {
    fun resolveUrl(dataSource: VideoSource): String

    fun prepareSource(dataSource: VideoSource?)

    fun getListener(): PlaybackListener
}
