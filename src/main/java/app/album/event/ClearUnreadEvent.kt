/*
 * Event naming, by numeric id, the album whose unread state is cleared.
 */
package app.album.event

data class ClearUnreadEvent(val albumId: Long)
