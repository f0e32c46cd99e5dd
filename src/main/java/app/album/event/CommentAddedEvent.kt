package app.album.event

import com.renvozo.community.album.bean.CommentBean

/**
 * Posted when a comment is added to a feed; nothing is posted without the created comment.
 */
data class CommentAddedEvent(val comment: CommentBean)
