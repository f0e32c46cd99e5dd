package app.album.event

/**
 * Posted when the user's first album is created, so the album list reloads.
 */
class FirstAlbumCreatedEvent
