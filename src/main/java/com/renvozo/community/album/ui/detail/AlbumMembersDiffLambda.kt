/*
 * Predicate that is true when the bean's member avatar URLs differ, in order, from the event's; a
 * null bean or null member list always counts as different.
 */
package com.renvozo.community.album.ui.detail

import com.renvozo.community.album.bean.AlbumBean
import album.event.AlbumMembersChangedEvent

internal class AlbumMembersDiffLambda(private val event: AlbumMembersChangedEvent) :
    (AlbumBean?) -> Boolean {
    override fun invoke(bean: AlbumBean?): Boolean {
        return bean?.members?.map { it.avatarUrl } !=
                event.members.map { it.avatarUrl }
    }

}
