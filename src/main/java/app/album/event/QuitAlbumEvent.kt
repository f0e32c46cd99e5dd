/*
 * Event naming, by numeric id, the album being quit.
 */
package app.album.event

data class QuitAlbumEvent(val albumId: Long)
