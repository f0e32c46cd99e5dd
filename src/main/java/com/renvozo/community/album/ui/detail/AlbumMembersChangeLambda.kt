package com.renvozo.community.album.ui.detail

import com.renvozo.community.album.bean.AlbumBean
import album.event.AlbumBeanEvent
import album.event.AlbumMembersChangedEvent
import ry.c_2

internal class AlbumMembersChangeLambda(private val event: AlbumMembersChangedEvent) :
    (AlbumBean) -> Unit {
    override fun invoke(changeIf: AlbumBean) {
        // Stores the event's list reference itself, not a copy.
        changeIf.members = event.members
        c_2.c().m(AlbumBeanEvent(changeIf, false))
    }
}
