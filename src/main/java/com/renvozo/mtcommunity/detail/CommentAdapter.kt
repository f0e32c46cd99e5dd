/*
 * Supplies comment rows to a RecyclerView through FeedDetailHost, with one view type and adapter
 * positions that map straight onto indexes of the comment list. Binding copies the feed returned
 * by getFeed() onto the holder before the comment itself is bound. A mention helper is given a
 * click listener that records an out-segment on the page tracker before the default span handling
 * runs.
 */
package com.renvozo.mtcommunity.detail

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.detail.comment.CommentViewHolder
import link.LinkSpan
import mention.AtMentionHelper

class CommentAdapter(comments: List<CommentBean>, recyclerView: RecyclerView, canInteract: Boolean) :
    FeedDetailHost(recyclerView) {

    private val comments = comments

    private val linkHelper: AtMentionHelper

    init {
        setCanInteract(canInteract)
        linkHelper = AtMentionHelper()
        linkHelper.setAtClickListener(CommentLinkClickListener())
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val comment = comments[position]
        val commentHolder = holder as CommentViewHolder
        val feed = getFeed()
        // The feed is assigned only when present, so when getFeed() returns null a recycled holder
        // keeps whatever feedBean it had before.
        if (feed != null) {
            commentHolder.feedBean = feed
        }
        commentHolder.bindComment(context, comment, true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_COMMENT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(CommentViewHolder.layoutId, parent, false)
                createViewHolder(view)
            }
            else -> {
                // getItemViewType always returns VIEW_COMMENT, so this branch throws only for a
                // view type this adapter never produces.
                throw IllegalArgumentException("commentAdapter illegal viewtype $viewType")
            }
        }
    }

    override fun getComment(position: Int): CommentBean? {
        var comment: CommentBean? = null
        // Any exception, such as an index past the end, yields null instead of propagating; for
        // example, position 5 on a list of 3 comments returns null.
        try {
            comment = comments[position]
        } catch (ignore: Exception) {
        }

        return comment
    }

    override fun indexOfComment(comment: CommentBean?): Int {
        // Matches by equals and returns -1 when the comment is not in the list.
        return comments.indexOf(comment)
    }

    override fun getItemViewType(position: Int): Int {
        return VIEW_COMMENT
    }

    override fun toCommentIndex(position: Int): Int {
        // There are no header or footer rows, so an adapter position is already a comment index.
        return position
    }

    /**
     * 评论区点击链接上报
     */
    class CommentLinkClickListener : AtMentionHelper.AtClickListener() {
        override fun onSpanClick(spanType: LinkSpan, atContent: String) {
            // The segments are set before delegating, so they are already recorded when the
            // default span handling runs.
            PageTracker.getInstance().setOutSegments("list", "-1")
            super.onSpanClick(spanType, atContent)
        }
    }

    companion object {

        private const val VIEW_COMMENT = 10
    }
}
