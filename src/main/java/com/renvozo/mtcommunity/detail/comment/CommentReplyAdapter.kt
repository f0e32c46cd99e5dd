/*
 * Shows the replies of one comment as a RecyclerView list, where each row is one line of rich
 * text: the author's name, an optional reply label and target name, a separator, the reply text
 * and an optional media hint. onBindViewHolder first builds the plain string. LinkTextBuilder then
 * adds clickable spans at offsets computed from that string: names open the user page, @ mentions
 * go through AtMentionHelper, and the media hint opens a preview. Gray color spans and an icon
 * span are then layered on a SpannableString copy. Row taps are turned into adapter positions and
 * passed, with the whole CommentBean, to a ReplyClickListener set by the caller.
 */
package com.renvozo.mtcommunity.detail.comment

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.ReplyBean
import com.renvozo.mtcommunity.common.utils.link.at.AtEditTextHelper
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtcommunity.detail.fullscreen.MediaPreviewLaunchParam
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.CenteredImageSpan
import mention.AtMentionHelper
import linktext.LinkRange
import link.LinkSpan
import link.LinkSpan.ClickSpanListener
import linktext.LinkTextBuilder

/**
 * The recyclerView must be the list this adapter is attached to, because clicked views are mapped
 * to positions through it. When grayText is true, every created holder gets a gray base text
 * color, and the spans still override individual segments.
 */
class CommentReplyAdapter(private val context: Context,
                          private var data: CommentBean?,
                          private val recyclerView: RecyclerView,
                          private val grayText: Boolean) : RecyclerView.Adapter<ReplyViewHolder>() {

    /**
     * 回复最多展示的条数
     */
    private var showCount = -1
    private val mentionHelper = AtMentionHelper()
    private val itemClickListener: View.OnClickListener
    private val itemLongClickListener: View.OnLongClickListener
    private var replyClickListener: ReplyClickListener? = null
    /**
     * Shared by both name spans; the clicked text is taken as a screen name and opens that user's
     * page.
     */
    private val linkClickListener = object : ClickSpanListener {
        override fun onSpanClick(linkSpan: LinkSpan, clickedText: String) {
            UserHelper.startUserMainActivityByScreenName(context, clickedText,
                0)
        }


    }

    /**
     * The start and end values are offsets into the full row text built in onBindViewHolder, so
     * they must be computed on that exact string.
     */
    private fun createLinkSpan(text: String, start: Int, end: Int): LinkSpan {
        var span = LinkSpan(text)
        span.setRange(LinkRange(
            start,
            end))
        span.setTextColor(Color.parseColor("#7f868e"))
        span.setPressedTextColor(Color.parseColor("#7FB4B5B6"))
        span.setHighlightColor(Color.parseColor("#FF6187C6"))
        span.setClickListener(linkClickListener)
        return span
    }

    private var feedBean: FeedBean? = null

    init {
        itemClickListener =
                View.OnClickListener { view ->
            val position = recyclerView.getChildAdapterPosition(view)
            // getChildAdapterPosition returns a negative value when the view no longer maps to an
            // adapter position, so the tap is dropped instead of passing a stale index on.
            if (position < 0) {
                return@OnClickListener
            }
            replyClickListener?.onReplyClick(view, data, position)
        }
        itemLongClickListener =
                View.OnLongClickListener { view ->
            val position = recyclerView.getChildAdapterPosition(view)
            // Returns false when the position is unresolved, so the event is not consumed;
            // otherwise it returns true even if no listener is set.
            if (position < 0) return@OnLongClickListener false
            replyClickListener?.onReplyLongClick(view, data, position)
            true
        }
        mentionHelper.setAtClickListener(
            AtMentionHelper.AtClickListener())
    }

    override fun getItemCount(): Int {
        if (data == null) return 0
        val replies = data?.replies ?: return 0
        // With showCount 3 and 5 replies, only 3 rows show; with the default -1, or with 0, all 5
        // show.
        return if (showCount > 0 && replies.size > showCount) showCount else replies.size
    }

    fun getFeedBean(): FeedBean? {
        return feedBean
    }

    fun setFeedBean(feedBean: FeedBean?) {
        this.feedBean = feedBean
    }

    override fun onBindViewHolder(holder: ReplyViewHolder, position: Int) {
        // The position is always below the replies size because getItemCount caps it, so only the
        // first showCount replies are ever bound.
        val replyBean = data?.replies?.get(position)
        val contentView = holder.contentView
        val label = " " + context.getString(R.string.comment_reply_hint) + " "
        val dotSep = context.getString(R.string.community_comment_reply_dot)
        var secondUserName: String? = null
        if (replyBean?.originalReplyUser?.screen_name == null) {
            secondUserName = null
        } else {
            secondUserName = replyBean?.originalReplyUser?.screen_name!!;
        }
        var firstUserName: String? = null
        if (replyBean?.originalUser?.screen_name != null) {

            firstUserName = replyBean?.originalUser?.screen_name!!;
        }
        val contentText: String?
        var secondNameStartIndex = 0

        if (TextUtils.isEmpty(secondUserName)) {
            contentText = firstUserName
        } else {
            contentText = firstUserName + label + secondUserName
            // For example, with first name "Ann", a label " x " and second name "Bob", contentText
            // is "Ann x Bob" (9 chars), so the second name starts at 9 - 3 = 6.
            secondNameStartIndex = contentText.length - (secondUserName?.length ?: 0)
        }

        // The text is laid out as names, separator, reply text, then a space and a hint when media
        // exists. The hint is the emoji string for media type 4 and the see-picture string
        // otherwise, so its offsets can be counted back from the end.
        val allText = contentText + dotSep + (replyBean?.text ?: "") +

                 (if (replyBean?.feedMedia != null) ' ' +  context.getString(
                    if (replyBean?.feedMedia?.type == 4)
                        R.string.meitu_community_emoji
                    else R.string.mt_community_comment_see_pic) else "")

        val builder = LinkTextBuilder.create(context, allText)
        if (!TextUtils.isEmpty(firstUserName)) {
            // The first name always starts at offset 0, because contentText begins with it.
            builder.addLink(createLinkSpan(firstUserName!!, 0, firstUserName.length))
        }
        if (!TextUtils.isEmpty(secondUserName)) {
            builder.addLink(createLinkSpan(secondUserName!!, secondNameStartIndex, secondUserName.length + secondNameStartIndex))
        }

        // Every @ match anywhere in the full text, names and reply body alike, gets an at span
        // placed at the match's own start and end offsets.
        val matcher = AtEditTextHelper.getAtPattern().matcher(allText)
        if (matcher.find()) {
            do {
                val start = matcher.start()
                val end = matcher.end()
                val atLinkSpan = mentionHelper.createAtSpan(
                    contentView, matcher.group(), start,
                    end, "2",
                    false)
                builder.addLink(atLinkSpan)
            } while (matcher.find())
        }


        var strBuilder: CharSequence? = null;
        // This must produce exactly the same suffix that was appended to allText; otherwise the
        // media span and the icon span below would be misplaced.
        val hintText = ' ' + context.getString(
            if (replyBean?.feedMedia != null && (replyBean?.feedMedia)!!.type == 4)
                R.string.meitu_community_emoji
            else
                R.string.mt_community_comment_see_pic)

        if (replyBean?.feedMedia != null) {
            val mediaLinkSpan = LinkSpan(hintText)
            // For example, with allText 40 chars long and a hintText of 5 chars, the span covers
            // 35 to 40, including the leading space.
            val start = allText.length - hintText.length
            var end = allText.length
            mediaLinkSpan.setRange(LinkRange(
                start,
                end))
            mediaLinkSpan.setTextColor(Color.parseColor("#FF6187c6"))
            mediaLinkSpan.setPressedTextColor(Color.parseColor("#FF6187c6"))
            mediaLinkSpan.setHighlightColor(Color.parseColor("#FF6187c6"))
            // The listener keeps the adapter rather than the FeedBean, so the FeedBean is read
            // when the span is clicked, not when the row is bound.
            mediaLinkSpan.setClickListener(MediaLinkClickListener(holder, this,
                replyBean!!))
            builder.addLink(mediaLinkSpan)
            strBuilder = builder.build()
        } else {
            strBuilder = builder.build()
        }

        // The gray and icon spans are added on this SpannableString copy, on top of the link spans
        // that the builder produced.
        val spannableStr = SpannableString(strBuilder);
        // indexOf finds the first occurrence of the separator, which is expected right after the
        // names.
        var grayTextStart = allText.indexOf(dotSep)
        spannableStr.setSpan(ForegroundColorSpan(context.resources.getColor(
            R.color.color_bbbbb)),
            grayTextStart,
            grayTextStart + dotSep.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // The label exists only when a second name is present; the contains check avoids an index
        // of -1.
        if (allText.contains(label)) {
            grayTextStart = allText.indexOf(label)
            spannableStr.setSpan(ForegroundColorSpan(context.resources.getColor(
                R.color.color_bbbbb)),
                grayTextStart,
                grayTextStart + label.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        if (replyBean?.feedMedia != null) {
            val icPic = BaseApplication.getApplication().getResources().getDrawable(
                R.drawable.community_icon_img_link);
            icPic.setBounds(0, 0, icPic.intrinsicWidth, icPic.intrinsicHeight)
            val imageSpan = CenteredImageSpan(icPic)
            // The icon replaces only the first character of the hint, its leading space; with the
            // hint at 35 to 40, the icon covers 35 to 36.
            spannableStr.setSpan(imageSpan, spannableStr.length - hintText.length, spannableStr.length - hintText.length + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        contentView.setText(spannableStr)
        LinkTextBuilder.applyTo(contentView, 3)
    }

    /**
     * Both listeners are shared by all holders and resolve the position at click time, so recycled
     * views always report their current index.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReplyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.comment_reply_item,
            parent, false)
        val reviewViewHolder = ReplyViewHolder(itemView)
        if (grayText) {
            reviewViewHolder.contentView.setTextColor(parent.resources.getColor(
                R.color.color_a2a7ae))
        }
        reviewViewHolder.itemView.setOnClickListener(itemClickListener)
        reviewViewHolder.itemView.setOnLongClickListener(itemLongClickListener)

        return reviewViewHolder
    }

    fun setReplyClickListener(replyClickListener: ReplyClickListener) {
        this.replyClickListener = replyClickListener
    }

    /**
     * Replaces the comment and the display cap, then redraws every row, since both the list and
     * the cap may have changed.
     */
    fun updateData(data: CommentBean, showCount: Int) {
        this.data = data
        this.showCount = showCount
        notifyDataSetChanged()
    }

    /**
     * Each callback receives the whole comment, which may be null, along with the tapped reply's
     * index within its replies.
     */
    interface ReplyClickListener {
        fun onReplyClick(v: View, commentBean: CommentBean?, position: Int)
        fun onReplyLongClick(v: View, commentBean: CommentBean?, position: Int)
    }

    class MediaLinkClickListener(private val holder: ReplyViewHolder,
                                 private val adapter: CommentReplyAdapter,
                                 private val replyBean: ReplyBean) : ClickSpanListener {
        /**
         * Tracking segments are set before the FeedBean check, so they change even when no preview
         * opens. The report uses media_id, or 0 when there is no feedMedia.
         */
        override fun onSpanClick(linkSpan: LinkSpan, clickedText: String) {
            val spmSegC: String = FeedEventReporter.getSpmSegC(holder.itemView)
            val spmSegD: String = FeedEventReporter.getSpmSegD(holder.itemView)
            PageTracker.getInstance().setOutSegments(spmSegC, spmSegD)
            val feedBean = adapter.getFeedBean()
            if (feedBean == null) {
                return
            }
            FeedEventReporter.reportBigPictureClick(feedBean, replyBean.comment_id,
                if (replyBean.feedMedia == null) 0L else replyBean.feedMedia.media_id, spmSegC, spmSegD)

            val medias = replyBean.medias
            val paramBuilder = MediaPreviewLaunchParam.Builder(1, medias)
            // When the first media item has type 4, download, screenshot and watermark are all
            // turned off in the preview.
            if (!medias.isNullOrEmpty() && medias?.get(0) != null && (medias?.get(0)?.type == 4)) {
                paramBuilder.setDownloadEnable(false).setNeedScreenShot(false).setNeedWaterMark(false)
            }
            val launchParam = paramBuilder.setUser(replyBean.originalUser).setFeedBean(feedBean).setCommentID(
                replyBean.comment_id).build()

            // The adapter's context must be an Activity here, or the cast throws.
            CommunityMediaPreviewActivity.start(adapter.context as Activity,
                launchParam)
        }
    }
}
