/*
 * Event carrying an album id and the album's current list of member users.
 */
package album.event

import com.renvozo.mtcommunity.common.bean.UserBean

data class AlbumMembersChangedEvent(val albumId: Long, val members: List<UserBean>)
