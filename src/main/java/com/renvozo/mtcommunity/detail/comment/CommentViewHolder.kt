/*
 * Fills one list row with either a comment or a reply: author header, relative time, text with
 * clickable @mentions, an optional image thumbnail and, for comments, a nested list of replies.
 * The constructor looks up every view, applies dark-mode colours and attaches the inner reply
 * list. bindComment and bindReply both go through bindUser and bindMedia, and bindReply builds its
 * text with bindReplyText. Like display goes to a CommentLikeHolder, which gets the feed from
 * bindFeedBean and like events from EventBus while the row is attached to a window; call
 * bindFeedBean before bindComment so the reply adapter gets the current feed.
 */
package com.renvozo.mtcommunity.detail.comment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.ReplyBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.event.CommentEvent
import com.renvozo.mtcommunity.common.utils.link.at.AtEditTextHelper
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.UserPendantLayout
import com.renvozo.util.ImageThumbnailUtils
import display.DensityUtils
import app.ads.download.TimeFormatter
import app.ads.download.UserDisplayHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import frame.GlideRequestsFactory
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder
import mention.AtMentionHelper
import app.net.params.NumberFormatter
import org.greenrobot.eventbus.ThreadMode

class CommentViewHolder(itemView: View, private val darkMode: Boolean) : RecyclerView.ViewHolder(itemView) {
    /**
     * Every bind and every like event is forwarded to this holder, which owns what likeText shows.
     */
    private var presenter: CommentLikeHolder? = CommentLikeHolder()
    private val likeText: TextView
    val avatarView: ImageView
    private val linkHelper: AtMentionHelper = AtMentionHelper()
    private val pendantLayout: UserPendantLayout

    val replyAdapter: CommentReplyAdapter
    val contentText: TextView
    val dividerView: View
    val timeText: TextView
    val nameText: TextView
    val moreReplyText: TextView
    val imageView: ImageView
    private val replyList: RecyclerView
    private val imgTypeText: TextView

    /**
     * Centre-crop first, then round the corners by 4dp; built once per holder and reused for every
     * image load.
     */
    private val cornerTransform = MultiTransformation<Bitmap>(CenterCrop(), RoundedCorners(DensityUtils.dp2px(4f)))
    var feedBean: FeedBean? = null

    /**
     * Stores the feed for the next bindComment, which passes it to the reply adapter, and hands it
     * to the like holder right away.
     */
    fun bindFeedBean(feedBean: FeedBean) {
        this.feedBean = feedBean
        presenter?.setFeedBean(feedBean)
    }

    private val linkListener = LinkClickListener(itemView)

    /**
     * Treats the clicked span text as a screen name and opens that user's page; the context is
     * read from the view at click time.
     */
    private class LinkClickListener constructor(view: View) : LinkSpan.ClickSpanListener {
        private val itemView: View = view
        override fun onSpanClick(linkSpan: LinkSpan, clickedText: String) {
            val context = itemView.context
            UserHelper.startUserMainActivityByScreenName(context, clickedText, 0)
        }
    }

    init {
        imgTypeText = itemView.findViewById(R.id.tv_img_type)
        likeText = itemView.findViewById(R.id.tv_like)
        contentText = itemView.findViewById(R.id.tvContent)
        avatarView = itemView.findViewById(R.id.ivAvatar)
        nameText = itemView.findViewById(R.id.tvName)
        pendantLayout = itemView.findViewById(R.id.pendant_layout)
        timeText = itemView.findViewById(R.id.tvTime)
        moreReplyText = itemView.findViewById(R.id.tv_more_reply)
        replyList = itemView.findViewById(R.id.rv_reply)
        imageView = itemView.findViewById(R.id.iv_img)
        dividerView = itemView.findViewById(R.id.bottom_divider)
        // Only used in dark mode below.
        val textColor = itemView.resources.getColor(R.color.color_a2a7ae)
        // Keeps the inner reply list from scrolling on its own inside the outer list.
        replyList.isNestedScrollingEnabled = false
        // Starts with no data; bindComment fills it through updateData.
        replyAdapter = CommentReplyAdapter(itemView.context, null, replyList, darkMode)
        replyList.adapter = replyAdapter
        replyList.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)
        linkHelper.setAtClickListener(AtMentionHelper.AtClickListener())
        if (darkMode) {
            dividerView.setBackgroundColor(itemView.resources.getColor(R.color.color_white10))
            nameText.setTextColor(textColor)
            likeText.setTextColor(textColor)
            contentText.setTextColor(textColor)
            timeText.setTextColor(-0x888580)
            itemView.findViewById<View>(R.id.comment_background).setBackground(
                    itemView.resources.getDrawable(R.drawable.community_bg_comment_reply_black))
        }
        // Receive comment events only while the item is on screen
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                EventBus.getDefault().register(this@CommentViewHolder)
            }

            override fun onViewDetachedFromWindow(v: View) {
                EventBus.getDefault().unregister(this@CommentViewHolder)
            }
        })
    }

    private fun bindMedia(context: Context, media: FeedMedia?) {
        if (media == null) {
            imageView.visibility = View.GONE
            imgTypeText.visibility = View.GONE
        } else {
            // Very tall images (narrower than 9:32) show the image type label
            val scale = 1.0 * media.width / media.height
            if (scale < 0.28125) {
                imgTypeText.visibility = View.VISIBLE
            } else {
                imgTypeText.visibility = View.GONE
            }
            // Portrait: the width is fixed at 76dp and the height (held in the variable named
            // maxWidth) is the aspect-correct height, capped at 16/9 of the width. At 3x density
            // 76dp is 228px; a 300x600 image gives min(405.3, 456), so the view is 228x405.
            if (media.height > media.width) {
                val maxHeight = DensityUtils.dp2px(76f)
                val maxWidth: Int = Math.min(maxHeight.toFloat() / 9 * 16, maxHeight * 1.0f / media.width * media.height).toInt()
                val lp = imageView.layoutParams
                lp.width = maxHeight
                lp.height = maxWidth
                imageView.layoutParams = lp
            } else {
                val maxWidth = DensityUtils.dp2px(76f)
                val maxHeight = Math.min(maxWidth.toFloat() / 9 * 16, maxWidth * 1.0f / media.height * media.width).toInt()
                val lp = imageView.layoutParams
                lp.width = maxHeight
                lp.height = maxWidth
                imageView.layoutParams = lp
            }
            imageView.visibility = View.VISIBLE
            // FIT_XY is set on every bind so the placeholder fills the box even if a recycled view
            // was left in CENTER_CROP.
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            // Loads the base thumbnail URL, not the full media URL.
            GlideRequestsFactory.with(context).load(ImageThumbnailUtils.getBaseThumbnailUrl(media.url)).transform(cornerTransform)
                    .placeholder(if (darkMode) R.drawable.community_icon_default_comment_pic_black else R.drawable.community_icon_default_comment_pic)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        // Switches to cropping only once the real image arrives; returning false
                        // lets Glide still put the drawable into the view.
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                            return false
                        }
                    }).into(imageView)
        }
    }

    private fun bindUser(user: UserBean?) {
        if (user == null) {
            return
        }
        // Requests a size-34 avatar thumbnail and lets UserDisplayHelper apply the identity badge.
        val avatar = ImageThumbnailUtils.getThumbnailUrl(user.avatar_url, 34)
        UserDisplayHelper.loadAvatar(avatarView, avatar, user.identity_type)
        val title = user.screen_name
        nameText.text = title
        // Shrink the name once the pendants have taken their width
        nameText.post(Runnable {
            val pendantWidth = pendantLayout.bindPendants(user.pendants, "", user.uid.toString())
            nameText.maxWidth = if (pendantWidth > 0) (nameText.resources
                    .getDimension(R.dimen.community_detail_user_name_width) - pendantWidth).toInt() else Int.MAX_VALUE
        })
    }

    /**
     * Builds a clickable span over [start, end) of the built text; tapping it opens the user named
     * by label through linkListener.
     */
    private fun createLinkSpan(label: String, start: Int, end: Int): LinkSpan {
        val span = LinkSpan(label)
        span.setRange(LinkRange(start, end))
        span.setTextColor(itemView.resources.getColor(R.color.cool_grey))
        span.setHighlightColor(Color.parseColor("#7Fa0a3a6"))
        span.setPressedTextColor(Color.parseColor("#FFa0a3a6"))
        span.setClickListener(linkListener)
        return span
    }

    /**
     * Content is "<hint> <target user><dot><reply text>". With hint "Reply" and user "Ann", the
     * prefix "Reply Ann" has length 9, so the user link spans 6..9. The dot is appended only after
     * start has been computed, so the offset still points at the name. Without a target user, the
     * text is the reply alone.
     */
    fun bindReplyText(context: Context, reply: ReplyBean) {
        val replyUser = reply.originalReplyUser?.screen_name
        val hint = context.getString(R.string.comment_reply_hint)
        var start = 0
        var prefix = ""
        if (!TextUtils.isEmpty(replyUser)) {
            prefix = "$hint $replyUser"
            start = prefix.length - replyUser!!.length
            prefix += context.getString(R.string.community_comment_reply_dot)
        }
        val content = prefix + reply.text
        val builder = LinkTextBuilder.create(context, content)
        // Mentions are matched over the whole content, prefix included, so their offsets fit the
        // built text.
        val matcher = AtEditTextHelper.getAtPattern().matcher(content)
        while (matcher.find()) {
            val atStart = matcher.start()
            val atEnd = matcher.end()
            builder.addLink(linkHelper.createAtSpan(contentText, matcher.group(), atStart, atEnd, "2", false))
        }
        var text: CharSequence
        if (!TextUtils.isEmpty(replyUser)) {
            builder.addLink(createLinkSpan(replyUser!!, start, start + replyUser.length))
            // Wrapped in a SpannableString so the hint can be greyed over 0..hint.length on top of
            // the link spans.
            val ss = SpannableString(builder.build())
            text = ss
            ss.setSpan(ForegroundColorSpan(Color.parseColor("#bbbbbb")), 0, hint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            text = builder.build()
        }
        contentText.text = text
        LinkTextBuilder.applyTo(contentText, 3)
    }

    /**
     * Returns without touching any view when context or comment is null. replyCount is the number
     * of replies the inner list is given to show.
     */
    fun bindComment(context: Context?, comment: CommentBean?, showReplies: Boolean, replyCount: Int = 3) {
        if (context == null || comment == null) {
            return
        }
        presenter?.bindComment(likeText, comment)
        replyAdapter.setFeedBean(feedBean)
        // A missing create time is formatted as 0.
        val timeStr = TimeFormatter.formatRelativeTime(comment.create_time ?: 0L)
        timeText.text = timeStr
        // Visibility follows the raw text; the text itself is replaced below by the mention-linked
        // version.
        contentText.text = comment.text
        contentText.visibility = if (TextUtils.isEmpty(comment.text)) View.GONE else View.VISIBLE
        bindUser(comment.originalUser)
        // The reply list and the "more" label are hidden when replies are not wanted or none were
        // loaded.
        if (!showReplies || comment.replies == null || comment.replies.size == 0) {
            moreReplyText.visibility = View.GONE
            replyList.visibility = View.GONE
        } else {
            // The "more" label shows when the server count exceeds the loaded replies or the shown
            // limit. reply_count 5 with 5 loaded and a limit of 3 shows it; reply_count 2 with 2
            // loaded and a limit of 3 hides it.
            if (null != comment.replies && (comment.reply_count > comment.replies.size || comment.reply_count > replyCount)) {
                moreReplyText.text = String.format(context.getString(R.string.mt_community_reply_count_format), NumberFormatter.formatCount(comment.reply_count).toString()
                )
                moreReplyText.visibility = View.VISIBLE
            } else {
                moreReplyText.visibility = View.GONE
            }
            replyList.visibility = View.VISIBLE
            replyAdapter.updateData(comment, replyCount)
        }
        bindMedia(context, comment.feedMedia)
        val text = comment.text
        // Same mention linking as in bindReplyText, run over the comment text alone.
        val builder = LinkTextBuilder.create(context, comment.text)
        val matcher = AtEditTextHelper.getAtPattern().matcher(text)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            builder.addLink(linkHelper.createAtSpan(contentText, matcher.group(), start, end, "2", false))
        }
        contentText.text = builder.build()
        LinkTextBuilder.applyTo(contentText, 3)
    }

    /**
     * A reply row never shows nested replies or the "more" label.
     */
    fun bindReply(context: Context?, reply: ReplyBean?) {
        if (context == null || reply == null) {
            return
        }
        presenter?.bindReply(likeText, reply)
        val timeStr = TimeFormatter.formatRelativeTime(reply.create_time)
        timeText.text = timeStr
        bindUser(reply.originalUser)
        moreReplyText.visibility = View.GONE
        replyList.visibility = View.GONE
        // Replaced at once by bindReplyText. Visibility is set afterwards from the final text,
        // which includes any reply-target prefix.
        contentText.text = reply.text
        bindMedia(context, reply.feedMedia)
        bindReplyText(context, reply)
        contentText.visibility = if (TextUtils.isEmpty(contentText.text)) View.GONE else View.VISIBLE
    }

    /**
     * Delivered on the main thread because the like holder updates views; only like events are
     * passed on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventCommentEvent(event: CommentEvent) {
        if (event.type == CommentEvent.commentLike) {
            presenter?.onCommentEvent(event)
        }
    }

    companion object {
        private val ITEM_LAYOUT = R.layout.comment_list_item_new

        /**
         * Layout the adapter should inflate for the view passed to this holder.
         */
        val layoutId: Int
            get() = ITEM_LAYOUT
    }
}
