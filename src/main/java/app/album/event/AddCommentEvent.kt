/*
 * Carries the album feed being commented on and an optional comment being replied to.
 */
package app.album.event

import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.bean.CommentBean

data class AddCommentEvent(val feed: AlbumFeedBean, val replyComment: CommentBean? = null)
