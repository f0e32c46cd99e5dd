/*
 * Copies the event's background URL into the given album bean, then posts the bean on the default
 * EventBus as an AlbumBeanEvent with false.
 */
package com.renvozo.community.album.ui.detail

import com.renvozo.community.album.bean.AlbumBean
import album.event.AlbumBackgroundChangedEvent
import album.event.AlbumBeanEvent
import org.greenrobot.eventbus.EventBus

internal class AlbumBackgroundChangedLambda(private val event: AlbumBackgroundChangedEvent) :
    (AlbumBean) -> Unit {
    override fun invoke(change: AlbumBean) {
        change.backgroundUrl = event.albumBackgroundUrl
        EventBus.getDefault().post(AlbumBeanEvent(change, false))
    }

}
