/*
 * Binds one friend message: avatar, time, an optional thumbnail, and a text with clickable user
 * names built according to the message type (1 follow, 2 liked feed, 3 liked comment). Names are
 * placed into the formatted resource string through @1/@2 markers, whose positions become span
 * ranges before the markers are deleted. The built text is cached in the bean's showingText so
 * later binds reuse it. For a comment with text, a one-shot layout listener trims the text to
 * three lines and updates that cache.
 */
package app.friendmsg

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import app.ads.download.UserDisplayHelper
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FriendMessageBean
import com.renvozo.mtcommunity.common.bean.FriendMessageFeedBean
import com.renvozo.mtcommunity.emoji.util.EmojiUtils
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.util.ImageThumbnailUtils
import community.message.FriendMessageItem
import frame.GlideRequestsFactory
import recycler.BaseViewHolder2
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder
import display.DensityUtils

/**
 * Built only through create() with a fixed layout; the adapter attaches the content-text click,
 * while this holder handles avatar clicks itself.
 */
class FriendMessageHolder private constructor(group: ViewGroup, layoutRes: Int) : BaseViewHolder2<FriendMessageItem>(group, layoutRes), View.OnClickListener {
    private val avatarView: ImageView = itemView.findViewById(R.id.user_avatar)
    val contentText: TextView = itemView.findViewById(R.id.tab_msg_friends_content_tv)
    private val contentImage: ImageView = itemView.findViewById(R.id.tab_msg_friends_content_iv)
    private val timeText: TextView = itemView.findViewById(R.id.tab_msg_friends_time_tv)

    /**
     * Shared by every name span of this holder: a click opens the clicked name's user page by
     * screen name and records adapterPosition + 1 as the "top" segment.
     */
    private val linkListener: LinkSpan.ClickSpanListener

    /**
     * Read from data on each access, so it follows whichever item is bound and is null before any
     * bind.
     */
    private val messageBean: FriendMessageBean?
        get() {
            val bean = data
            return bean?.messageBean
        }

    init {

        avatarView.setOnClickListener(this)

        linkListener = object : LinkSpan.ClickSpanListener {
            override fun onSpanClick(link: LinkSpan, clickedText: String) {
                PageTracker.getInstance().setOutSegments("top", (adapterPosition + 1).toString())
                UserHelper.startUserMainActivityByScreenName(itemView.context, clickedText, 0)
            }
        }
    }

    /**
     * Empty names add no span. The range is [pos, pos + length) in the final string, so pos must
     * already allow for markers that are removed.
     */
    private fun addLinkSpan(spanList: ArrayList<LinkSpan>, text: String, pos: Int) {
        if (TextUtils.isEmpty(text)) {
            return
        }
        val span = LinkSpan(text)
        span.setTextColor(highlightColor)
        span.setRange(LinkRange(pos, pos + text.length))
        span.setClickListener(linkListener)
        spanList.add(span)
    }

    private fun replaceWithLink(content: String, placeHolder: String, linkedText: String, spanList: ArrayList<LinkSpan>): String {
        val userNamePos = content.indexOf(placeHolder)
        if (userNamePos >= 0) {
            addLinkSpan(spanList, linkedText, userNamePos)
        }
        return content.replace(placeHolder, "")
    }

    /**
     * Returns early when no message bean is bound.
     */
    override fun updateView() {
        val bean = messageBean
        if (bean == null) {
            return
        }
        UserDisplayHelper.loadAvatar(avatarView, bean.user.avatar_url, bean.user.identity_type, 1)
        timeText.text = bean.intervalString

        var contentUrl: String? = null
        val type = bean.type
        // A liked comment that has a comment shows the comment's image and gets 3 lines; every
        // other case gets 5.
        if (type == 3) {
            val comment = bean.comment
            if (comment != null) {
                contentUrl = comment.url
                contentText.maxLines = 3
            } else {
                contentText.maxLines = 5
            }
        } else {
            contentText.maxLines = 5
        }

        var feed: FriendMessageFeedBean? = null
        // Only type 2 with at least one feed uses the first feed, both for the second name and for
        // the thumbnail.
        if (bean.type == 2 && bean.feeds != null && bean.feeds.size > 0) {
            feed = bean.feeds[0]
            contentUrl = bean.feeds[0].url
        }

        // The text is built once per bean; later binds, e.g. after scrolling back, reuse
        // showingText and skip span building and ellipsizing.
        var contentSpan: CharSequence? = bean.showingText
        if (contentSpan == null) {
            val sb = StringBuilder()
            val spanList = ArrayList<LinkSpan>()
            when (bean.type) {
                2 -> if (feed != null) {
                    // The markers are prepended before formatting so the names' positions in the
                    // formatted string can be found afterwards.
                    var userName = "@1" + bean.user.screen_name
                    val feedUserName = "@2" + feed.user.screen_name
                    userName = String.format(itemView.context.getString(R.string.meitu_community_msg_like_feed), userName, feedUserName)
                    userName = replaceWithLink(userName, "@1", bean.user.screen_name, spanList)
                    userName = replaceWithLink(userName, "@2", feed.user.screen_name, spanList)
                    sb.append(userName)
                }

                3 -> if (bean.comment != null) {
                    var userName = "@1" + bean.user.screen_name
                    val feedUserName = "@2" + bean.comment.user.screen_name
                    userName = String.format(itemView.context.getString(R.string.meitu_community_msg_like_comment), userName, feedUserName)
                    userName = replaceWithLink(userName, "@1", bean.user.screen_name, spanList)
                    userName = replaceWithLink(userName, "@2", bean.comment.user.screen_name, spanList)
                    sb.append(userName)
                    if (!TextUtils.isEmpty(bean.comment.text) && bean.comment.hasCommentMedia == 0) {
                        sb.append("："
                                + '\u201c')
                        val temp = sb.toString()
                        // The width left for the quote is the three-line budget textMaxWidth minus
                        // the width of the text so far; ellipsize then cuts the comment to fit it.
                        val leftWidth = textMaxWidth - contentText.paint.measureText(temp)
                        val ellipsizeString = TextUtils.ellipsize(bean.comment.text, contentText.paint, leftWidth, TextUtils.TruncateAt.END)
                        sb.append(ellipsizeString)
                        // Adds the closing quote unless the ellipsized text already ends with one;
                        // an empty result still gets it.
                        if (ellipsizeString.isEmpty() || ellipsizeString[ellipsizeString.length - 1] != '\u201d') {
                            sb.append('\u201d')
                        }
                        // After layout, the listener trims the text to 3 lines if it still wraps
                        // past them.
                        contentText.viewTreeObserver.addOnGlobalLayoutListener(LineLimitListener(contentText))
                    }
                }

                1 -> {
                    // A null or empty follow list leaves the text empty.
                    if (bean.followUsers != null && !bean.followUsers.isEmpty()) {
                        var stringForReplace = "@1" + bean.user.screen_name
                        stringForReplace = String.format(itemView.context.getString(R.string.meitu_community_msg_followed), stringForReplace, "@2")
                        stringForReplace = replaceWithLink(stringForReplace, "@1", bean.user.screen_name, spanList)

                        // Followed names are joined with "、"; each span starts at the marker
                        // position plus the length joined so far. E.g. marker at 4 with names
                        // "Ann" and "Bo": Ann at 4..7, Bo at 8..10.
                        val followingNameStartPosition = stringForReplace.indexOf("@2")
                        var usersString = StringBuilder()
                        for (i in bean.followUsers.indices) {
                            addLinkSpan(spanList, bean.followUsers[i].screenName, followingNameStartPosition + usersString.length)
                            usersString.append(bean.followUsers[i].screenName)
                            if (i < bean.followUsers.size - 1) {
                                usersString.append("、")
                            }
                        }

                        stringForReplace = stringForReplace.replace("@2", usersString.toString())
                        sb.append(stringForReplace)
                    }
                }
            }

            // Spans are attached to the plain string, and the result is cached on the bean for
            // later binds.
            contentSpan = LinkTextBuilder.create(contentText.context, sb.toString()).addLinks(spanList).build()
            contentText.text = contentSpan
            bean.showingText = contentSpan
        } else {
            contentText.text = contentSpan
        }

        LinkTextBuilder.applyTo(contentText, 1)
        loadContentImage(contentUrl)
    }

    /**
     * A null or empty URL hides the image; otherwise a 120 thumbnail is loaded, center-cropped,
     * with a placeholder colour while it loads.
     */
    private fun loadContentImage(url: String?) {
        if (TextUtils.isEmpty(url)) {
            contentImage.visibility = View.GONE
        } else {
            contentImage.visibility = View.VISIBLE
            GlideRequestsFactory.with(contentImage.context)
                    .load(ImageThumbnailUtils.appendThumbSuffix(url, 120))
                    .centerCrop()
                    .placeholder(R.color.color_f4f4f4)
                    .into(contentImage)
        }
    }

    /**
     * Only the avatar uses this listener; it records the position as it is, unlike the +1 used for
     * name clicks.
     */
    override fun onClick(v: View) {
        if (v == avatarView) {
            PageTracker.getInstance().setOutSegments("top", adapterPosition.toString())
            val item = data
            val user = item?.messageBean?.user
            if (user != null) {
                val uid = user.uid
                UserHelper.startUserMainActivityAtTab(v.context, uid, 0)
            }
        }
    }

    /**
     * Added on each fresh build of a type-3 comment with text; it removes itself on its first
     * layout, so it runs only once.
     */
    private inner class LineLimitListener(private val textView: TextView) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            // 文字大于3行，强制截取3行，在末尾补充"..."
            if (textView.lineCount > 3) {
                // The index where the third line (index 2) ends; the text is cut back from there
                // to make room for the ellipsis and the closing quote.
                val thirdLineEnd = textView.layout.getLineEnd(2)
                try {
                    // 根据第三行末尾几个字符调整截去的长度
                    var removeCount = 3
                    if (!EmojiUtils.isValidChar(textView.text[thirdLineEnd - 1])) {
                        if (!EmojiUtils.isValidChar(textView.text[thirdLineEnd - 3])) {
                            removeCount = 4
                        }
                    } else if (EmojiUtils.isValidChar(textView.text[thirdLineEnd - 2]) && !EmojiUtils.isValidChar(textView.text[thirdLineEnd - 3])) {
                        removeCount = 5
                    }
                    val text = textView.text.subSequence(0, thirdLineEnd - removeCount)

                    textView.text = text
                    val prefix = StringBuilder()
                    prefix.append("…" + '\u201d')
                    textView.append(prefix.toString())
                    LinkTextBuilder.applyTo(textView, 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The trimmed text replaces the cached showingText, so later binds show it without
                // another layout pass.
                if (messageBean?.comment != null) {
                    messageBean?.showingText = textView.text
                }
            }
        }
    }

    companion object {

        private val highlightColor = Color.parseColor("#6187c6")

        /**
         * Both widths are fixed from the screen width when the class loads, so they don't follow
         * later width changes.
         */
        private val screenContentWidth = DensityUtils.getScreenWidth() - DensityUtils.dp2px(86f)

        /**
         * The budget is three lines of content width less 30dp; it is used when ellipsizing
         * comment text.
         */
        private val textMaxWidth = screenContentWidth * 3 - DensityUtils.dp2px(30f)

        fun create(parent: ViewGroup): FriendMessageHolder {
            return FriendMessageHolder(parent, R.layout.fragment_tab_msg_friends_msg_item)
        }
    }
}
