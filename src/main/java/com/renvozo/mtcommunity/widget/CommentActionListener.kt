/*
 * Routes taps from the reply adapter into ImageDetailLayout: a tap opens the comment flow for the
 * whole comment through the layout's listener, and a long press opens the popup menu for one
 * reply.
 */
package com.renvozo.mtcommunity.widget

import android.view.View
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.detail.comment.CommentReplyAdapter

class CommentActionListener(private val layout: ImageDetailLayout) : CommentReplyAdapter.ReplyClickListener {

    override fun onReplyClick(view: View, bean: CommentBean?, position: Int) {
        val feed = layout.feedBean
        if (feed != null) {
            // indexOf yields -1 when bean is null or not among the feed's comments.
            layout.detailLayoutListener?.onCommentClick(feed, feed.comments.indexOf(bean))
        }
    }

    override fun onReplyLongClick(view: View, bean: CommentBean?, position: Int) {
        if (bean != null) {
            // position indexes bean.replies, not the feed's comment list.
            bean.replies?.get(position)?.let { replyBean ->
                val commentId = replyBean.comment_id
                val text = replyBean.text
                layout.showCommentPopupMenu(view,
                    commentId,
                    text,
                    replyBean.originalUser,
                    true)
            }
        }
    }

}
