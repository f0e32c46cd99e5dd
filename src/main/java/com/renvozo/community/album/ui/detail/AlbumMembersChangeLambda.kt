/*
 * Copies the member list from a members-changed event into the album bean, then posts the updated
 * bean as an AlbumBeanEvent on the default EventBus.
 */
package com.renvozo.community.album.ui.detail

import com.renvozo.community.album.bean.AlbumBean
import album.event.AlbumBeanEvent
import album.event.AlbumMembersChangedEvent
import org.greenrobot.eventbus.EventBus

internal class AlbumMembersChangeLambda(private val event: AlbumMembersChangedEvent) :
    (AlbumBean) -> Unit {
    override fun invoke(changeIf: AlbumBean) {
        changeIf.members = event.members
        EventBus.getDefault().post(AlbumBeanEvent(changeIf, false))
    }
}
