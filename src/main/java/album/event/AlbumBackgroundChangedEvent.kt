/*
 * Event payload carrying an album id and its new background image URL.
 */
package album.event

data class AlbumBackgroundChangedEvent(val albumId: Long, val albumBackgroundUrl: String)
