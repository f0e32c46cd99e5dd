/*
 * Writes the event's new name into the album bean and posts it as an AlbumBeanEvent, so listeners
 * on the default EventBus see the rename.
 */
package com.renvozo.community.album.ui.detail

import com.renvozo.community.album.bean.AlbumBean
import album.event.AlbumBeanEvent
import album.event.AlbumNameChangedEvent
import org.greenrobot.eventbus.EventBus

internal class AlbumNameChangeLambda(private val event: AlbumNameChangedEvent) :
    (AlbumBean) -> Unit {
    override fun invoke(change: AlbumBean) {
        change.albumName = event.name
        EventBus.getDefault().post(AlbumBeanEvent(change, false))
    }
}
