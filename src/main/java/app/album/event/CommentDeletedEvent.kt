package app.album.event

/**
 * Posted when a comment is deleted, so every screen showing that feed drops it.
 */
data class CommentDeletedEvent(val feedId: Long, val commentId: Long)
