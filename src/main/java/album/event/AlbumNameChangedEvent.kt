/*
 * Event carrying an album id and the new name given to it.
 */
package album.event

data class AlbumNameChangedEvent(val albumId: Long, val name: String)
