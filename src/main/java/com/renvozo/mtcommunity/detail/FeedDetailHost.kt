/*
 * Acts as the base RecyclerView adapter for the comment list under one feed. It attaches shared
 * click and long-click listeners to each comment row and turns the touched view into a comment
 * index through the subclass's index methods. Taps go to the CommentClickListener, and events are
 * dropped while none is set. Long presses open a popup menu with copy, delete, report and cancel,
 * and delete only reaches onDeleteComment after a confirmation dialog. setCanInteract must run
 * before rows are created, since each CommentViewHolder reads the flag only when it is built.
 */
package com.renvozo.mtcommunity.detail

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.NinePatchDrawable
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.detail.comment.CommentReplyAdapter
import com.renvozo.mtcommunity.detail.comment.CommentViewHolder
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtcommunity.detail.fullscreen.MediaPreviewLaunchParam
import clickutil.RapidActionGuard
import com.renvozo.community.album.util.DeviceUtils
import report.ReportDialogFragment
import toast.ToastUtil
import java.util.Locale

/**
 * The recyclerView argument supplies the context and is captured by the row listeners, which use
 * it to turn views into adapter positions; subclasses define how positions and comment objects map
 * to comment indices.
 */
abstract class FeedDetailHost(recyclerView: RecyclerView) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every commentIndex passed here comes from toCommentIndex or indexOfComment; a replyIndex of
     * -1 means the top-level comment rather than one of its replies.
     */
    interface CommentClickListener {
        fun onAvatarClick(commentIndex: Int)
        fun onNameClick(commentIndex: Int)
        fun onMoreRepliesClick(commentIndex: Int)
        fun onContentClick(commentIndex: Int, replyIndex: Int)
        fun onDeleteComment(commentIndex: Int, replyIndex: Int)
    }

    /**
     * Receives events from every row's reply adapter and resolves the comment object back to its
     * index with indexOfComment.
     */
    private val commentListener = object : CommentReplyAdapter.ReplyClickListener {
        override fun onReplyClick(view: View, comment: CommentBean?, replyPosition: Int) {
            val commentIndex = indexOfComment(comment)
            val clickListener = clickListener
            // A comment not found (index below zero) or a missing listener silently drops the
            // reply tap.
            if (commentIndex >= 0 && clickListener != null) {
                clickListener.onContentClick(commentIndex, replyPosition)
            }
        }

        override fun onReplyLongClick(view: View, comment: CommentBean?, replyPosition: Int) {
            val commentIndex = indexOfComment(comment)
            // A not-found index of -1 is passed through here, and showCommentMenu returns early on
            // it; isReply true makes the delete dialog use the reply wording.
            showCommentMenu(view, commentIndex, replyPosition, true)
        }
    }
    protected val context: Context = recyclerView.context

    /**
     * Read only inside createViewHolder, so changing it later affects only holders created
     * afterwards.
     */
    private var canInteract: Boolean = false
    private var feed: FeedBean? = null
    private var clickListener: CommentClickListener? = null

    /**
     * One listener instance is shared by all holders and all child views; the handlers tell the
     * source apart by view id.
     */
    private val itemClickListener = View.OnClickListener { v -> onItemClick(recyclerView, this, v) }
    private val itemLongClickListener = View.OnLongClickListener { v -> onItemLongClick(recyclerView, this, v) }

    protected fun createViewHolder(view: View): CommentViewHolder {
        val holder = CommentViewHolder(view, canInteract)
        holder.replyAdapter.setReplyClickListener(commentListener)
        holder.itemView.setOnClickListener(itemClickListener)
        holder.itemView.setOnLongClickListener(itemLongClickListener)
        // The content text also gets the long-click listener, so a long press on the text anchors
        // the menu to the text itself.
        holder.contentText.setOnLongClickListener(itemLongClickListener)
        holder.avatarView.setOnClickListener(itemClickListener)
        holder.imageView.setOnClickListener(itemClickListener)
        holder.nameText.setOnClickListener(itemClickListener)
        holder.moreReplyText.setOnClickListener(itemClickListener)
        holder.contentText.setOnClickListener(itemClickListener)
        return holder
    }

    protected val mContext: Context
        get() = context

    abstract fun getComment(commentIndex: Int): CommentBean?
    abstract fun toCommentIndex(adapterPosition: Int): Int
    abstract fun indexOfComment(comment: CommentBean?): Int

    protected fun setCanInteract(canInteract: Boolean) {
        this.canInteract = canInteract
    }

    fun setClickListener(clickListener: CommentClickListener) {
        this.clickListener = clickListener
    }

    fun getFeed(): FeedBean? = feed

    fun setFeed(feed: FeedBean?) {
        this.feed = feed
    }


    /**
     * Example: with replyIndex 2 and three replies, the author is reply 2's originalUser; with -1
     * the comment's own author is used. Delete appears when the current user wrote the entry or
     * owns the feed, and report appears when the author is unknown or is someone else. So the feed
     * owner's own comment shows copy, delete and cancel.
     */
    private fun showCommentMenu(view: View, commentIndex: Int, replyIndex: Int, isReply: Boolean) {
        if (commentIndex == -1) return
        val comment = getComment(commentIndex)
        val replyCount = if (comment == null || comment.replies == null) 0 else comment.replies!!.size
        val isReplyView = replyIndex >= 0 && replyIndex < replyCount
        val author = if (isReplyView) comment?.replies!![replyIndex].originalUser else comment?.originalUser
        val menu = PopupMenu(context, view)
        val menuItems = menu.menu
        val currentUserId = AccountLoginHelper.getCachedUid()
        menuItems.add(0, R.id.community_comment_copy, 0, R.string.copy)
        if (author != null && author?.uid != null && author?.uid == AccountLoginHelper.getCachedUid()) {
            menuItems.add(0, R.id.community_comment_delete_comment, 0, R.string.delete)
        } else if (feed?.user != null && feed?.user?.uid == currentUserId) {
            menuItems.add(0, R.id.community_comment_delete_comment, 0, R.string.delete)
        }
        if (author == null || author?.uid != currentUserId) {
            menuItems.add(0, R.id.community_comment_report, 0, R.string.meitu_community__feed_report)
        }
        menuItems.add(0, R.id.community_comment_cancel, 0, R.string.meitu_cancel)
        menu.setOnMenuItemClickListener { item ->
            onMenuItemClick(this, commentIndex, replyIndex, isReply, comment, item)
        }
        // Any exception from show is caught here, so the long press ends without a menu instead of
        // propagating.
        try {
            menu.show()
        } catch (e: Exception) {
        }

    }

    private fun copyComment(commentIndex: Int, replyIndex: Int) {
        val comment: CommentBean? = getComment(commentIndex)
        // A replyIndex of zero or more copies that reply's text; a null text is copied as an empty
        // string.
        val text = if (replyIndex >= 0) comment?.replies?.get(replyIndex)?.text else comment?.text
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("mtxx", text ?: ""))
        ToastUtil.showResToast(R.string.community_detail_copy_complete)
    }

    /**
     * Walks up the parent chain recursively and returns the first RecyclerView ancestor, or null
     * at the root.
     */
    private fun findParentRecyclerView(view: View?): RecyclerView? {
        if (view == null) return null
        var parent = view.parent as? View
        return (parent as? RecyclerView) ?: findParentRecyclerView(parent)
    }

    companion object {
        // Scrolls the enclosing list by one pixel and back.
        private fun nudgeScroll(host: FeedDetailHost, view: View) {
            val listView = host.findParentRecyclerView(view)
            listView?.scrollBy(0, 1)
            listView?.scrollBy(0, -1)
        }

        /**
         * Always returns true, so every menu item counts as handled; cancel has no branch and only
         * closes the popup.
         */
        private fun onMenuItemClick(host: FeedDetailHost, commentIndex: Int, replyIndex: Int, isReply: Boolean, comment: CommentBean?, item: MenuItem): Boolean {
            if (item.itemId == R.id.community_comment_copy) {
                host.copyComment(commentIndex, replyIndex)
            } else if (item.itemId == R.id.community_comment_delete_comment) {
                val dialog = CommonAlertDialog.Builder(host.mContext).
                        setMessage(if (isReply) R.string.meitu_community_delete_reply_alert else R.string.meitu_community_delete_comment_alert).
                        setPositiveButton(R.string.meitu_community_delete_comment_confirm, { d, which -> onDeleteConfirmed(host, commentIndex, replyIndex, d, which) }).
                        setNegativeButton(R.string.meitu_cancel, { d, which -> onDeleteCancelled(d, which) }).
                        create()
                dialog.show()
            } else if (item.itemId == R.id.community_comment_report) {
                val activity = host.mContext
                if (activity is FragmentActivity) {
                    val manager = activity.supportFragmentManager
                    // An already attached report dialog with this tag is shown again; otherwise a
                    // new one is created, and a null comment means nothing is shown.
                    val fragment = manager.findFragmentByTag("report_dialog_feed")
                    var reportDialogFragment: ReportDialogFragment
                    if (fragment !is ReportDialogFragment) {
                        if (comment == null) return true
                        reportDialogFragment = ReportDialogFragment.newCommentReport(comment.feed_id, comment.comment_id)
                        reportDialogFragment.show(manager, "report_dialog_feed")
                    } else {
                        reportDialogFragment = fragment
                        reportDialogFragment.show(manager, "report_dialog_feed")
                    }
                }
            }
            return true
        }

        private fun onDeleteConfirmed(host: FeedDetailHost, commentIndex: Int, replyIndex: Int, dialog: DialogInterface, which: Int) {
            // The dialog is dismissed before the listener runs; with no listener set, confirming
            // only closes it.
            dialog.dismiss()
            if (host.clickListener != null) {
                host.clickListener!!.onDeleteComment(commentIndex, replyIndex)
            }
        }

        private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        private fun onItemClick(recyclerView: RecyclerView, host: FeedDetailHost, v: View) {
            // Taps that RapidActionGuard flags as too rapid are ignored.
            if (RapidActionGuard.isRapidTap()) return
            // Avatar, name, image, more-reply and content views resolve their position through
            // their direct parent, so they must be direct children of the row; taps on the row
            // resolve directly. A result of -1 is discarded below.
            var position = if (v.id == R.id.ivAvatar || v.id == R.id.tvName || v.id == R.id.iv_img || v.id == R.id.tv_more_reply || v.id == R.id.tvContent) recyclerView.getChildAdapterPosition(v.parent as View) else recyclerView.getChildAdapterPosition(v)
            if (position < 0) return
            val commentIndex = host.toCommentIndex(position)
            val clickListener = host.clickListener
            if (commentIndex >= 0 && clickListener != null) {
                if (v.id == R.id.ivAvatar) {
                    clickListener.onAvatarClick(commentIndex)
                } else if (v.id == R.id.tvName) {
                    clickListener.onNameClick(commentIndex)
                } else if (v.id == R.id.tv_more_reply) {
                    clickListener.onMoreRepliesClick(commentIndex)
                } else if (v.id == R.id.iv_img) {
                    val comment = host.getComment(commentIndex)
                    // The list position is reported 1-based, so comment index 0 is sent as "1".
                    PageTracker.getInstance().setOutSegments("list", (commentIndex + 1).toString())
                    if (host.getFeed() != null && comment != null) {
                        FeedEventReporter.reportBigPictureClick(host.getFeed(), comment.comment_id, comment.feedMedia!!.media_id, "list", (commentIndex + 1).toString())
                        val imageView = v as ImageView
                        val drawable = imageView.drawable
                        // The preview opens only when the image holds a drawable that is not a
                        // NinePatchDrawable; the click is still reported above.
                        if (drawable == null || drawable is NinePatchDrawable) return
                        val mediaParamBuilder = MediaPreviewLaunchParam.Builder(1, comment.medias)
                        // Media of type 4 opens with download, screenshot and watermark turned
                        // off.
                        if (comment.feedMedia != null && comment.feedMedia!!.type == 4) {
                            mediaParamBuilder.setDownloadEnable(false).setNeedScreenShot(false).setNeedWaterMark(false)
                        }
                        val noticeMediaParam = mediaParamBuilder.setUser(comment.originalUser).setSourceView(imageView, null).setFeedBean(host.getFeed()!!).setCommentID(comment.comment_id).build()
                        // Assumes the adapter's context is an Activity.
                        CommunityMediaPreviewActivity.start(host.mContext as Activity, noticeMediaParam)
                    }
                } else {
                    // Any other registered view, such as the row or its content text, counts as a
                    // content click on the comment itself.
                    clickListener.onContentClick(commentIndex, -1)
                }
            }
        }

        private fun onItemLongClick(recyclerView: RecyclerView, host: FeedDetailHost, v: View): Boolean {
            var view: View
            // A long press on the content text resolves the row through its parent and uses the
            // text as anchor; a row long press looks up its content text to anchor the menu.
            var position = if (v.id == R.id.tvContent) recyclerView.getChildAdapterPosition(v.parent as View) else recyclerView.getChildAdapterPosition(v)
            if (v.id == R.id.tvContent) {
                view = v
            } else {
                view = v.findViewById(R.id.tvContent)
            }
            if (position < 0) return false
            position = host.toCommentIndex(position)
            host.showCommentMenu(view, position, -1, false)
            // The brand is lowercased before comparing, while the model string is compared exactly
            // as returned.
            val name = DeviceUtils.getBrand().lowercase(Locale.getDefault())
            // On Huawei brand or EDI-AL10 model devices, nudge the list shortly after showing the menu
            if (("huawei" == name || "EDI-AL10" == DeviceUtils.getModel())) {
                // The 250 ms delay lets the popup show first; the one-pixel scroll and its
                // reversal leave the list at its original offset.
                v.postDelayed({ nudgeScroll(host, view) }, 250L)
            }
            return true
        }
    }
}
