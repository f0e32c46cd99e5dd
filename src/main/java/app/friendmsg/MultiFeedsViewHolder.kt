/*
 * Renders a friend-message row saying that one user liked several feeds: the user's avatar, a time
 * label, a sentence with the user's name as a tappable link, and up to six feed thumbnails.
 * updateView reads the item's messageBean and builds the linked sentence through stripAndLink and
 * appendLink only while showingText is still null. It stores that text on the bean, so later binds
 * reuse it. bindFeedImages then fills the thumbnails. Taps on the avatar, the name link or a
 * thumbnail first record the row's one-based adapter position with PageTracker and then open a
 * user page or the image detail screen.
 */
package app.friendmsg

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import app.ads.download.UserDisplayHelper
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FriendMessageFeedBean
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.util.ActivityUtils
import com.renvozo.util.ImageThumbnailUtils
import display.DensityUtils
import frame.GlideRequestsFactory
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder
import community.message.FriendMessageItem
import recycler.BaseViewHolder2

/**
 * The constructor is private, so the companion's create is the only way to build this holder, and
 * it always uses the multi-feed layout.
 */
class MultiFeedsViewHolder private constructor(group: ViewGroup, @LayoutRes resId: Int) :
        BaseViewHolder2<FriendMessageItem>(group, resId), View.OnClickListener {

    private val avatarView: ImageView
    private val contentView: TextView
    private val timeView: TextView

    private val imageContainer: View
    /**
     * Holds the six thumbnail views in the order addFeedImage adds them. That order is the index
     * that bindFeedImages fills and that handleFeedImageClick maps back to a feed.
     */
    private val feedImageViews = ArrayList<ImageView>(6)

    /**
     * Receives the clicked span text, which is the user's screen name, and opens that user's page
     * by name.
     */
    private val linkListener: LinkSpan.ClickSpanListener

    private val imageClickListener = View.OnClickListener { view -> handleFeedImageClick(view) }

    init {
        avatarView = itemView.findViewById(R.id.user_avatar)
        contentView = itemView.findViewById(R.id.tab_msg_friends_content_tv)
        timeView = itemView.findViewById(R.id.tab_msg_friends_time_tv)
        avatarView.setOnClickListener(this)

        linkListener = object : LinkSpan.ClickSpanListener {
            override fun onSpanClick(link: LinkSpan, clickedText: String) {
                PageTracker.getInstance()
                        .setOutSegments("top", (adapterPosition + 1).toString())
                UserHelper.startUserMainActivityByScreenName(itemView.context, clickedText, 0)
            }
        }
        // The six ids are added in order, so list index 0 is img_1 and index 5 is img_6.
        imageContainer = itemView.findViewById(R.id.tab_msg_friends_feed_img_container)
        addFeedImage(R.id.tab_msg_friends_feed_img_1)
        addFeedImage(R.id.tab_msg_friends_feed_img_2)
        addFeedImage(R.id.tab_msg_friends_feed_img_3)
        addFeedImage(R.id.tab_msg_friends_feed_img_4)
        addFeedImage(R.id.tab_msg_friends_feed_img_5)
        addFeedImage(R.id.tab_msg_friends_feed_img_6)
    }

    companion object {
        private val linkColor: Int = Color.parseColor("#6187c6")
        // Number of thumbnails that fit in one row
        private val maxImageCount: Int = ((DensityUtils.getScreenWidth() - DensityUtils.dpToPx(68f))
                / (BaseApplication.getApplication()
                .resources
                .getDimension(R.dimen.meitu_community_friends_msg_imgs_interval)
                + BaseApplication.getApplication()
                .resources
                .getDimension(R.dimen.meitu_community_friends_msg_imgs_size))).toInt()

        fun create(parent: ViewGroup): MultiFeedsViewHolder {
            return MultiFeedsViewHolder(parent, R.layout.fragment_tab_msg_friends_msg_muti_feeds_item)
        }
    }

    /**
     * Empty link text adds no span. The range is half-open, [pos, pos + length).
     */
    private fun appendLink(linkSpans: ArrayList<LinkSpan>, linkText: String, pos: Int) {
        if (TextUtils.isEmpty(linkText)) {
            return
        }
        val atSpan = LinkSpan(linkText)
        atSpan.setTextColor(linkColor)
        atSpan.setRange(LinkRange(pos, pos + linkText.length))
        atSpan.setClickListener(linkListener)
        linkSpans.add(atSpan)
    }

    // Links linkText at the position of pattern, then removes the pattern from the text
    private fun stripAndLink(raw: String, pattern: String, linkText: String, linkSpans: ArrayList<LinkSpan>): String {
        // The index is taken before the placeholder is removed, so pos is where linkText will
        // begin once the placeholder is gone. Example: in "@1Ann liked 3", pos is 0, the result is
        // "Ann liked 3", and the span covers 0..3.
        val atStartPos = raw.indexOf(pattern, startIndex = 0, ignoreCase = false)
        if (atStartPos >= 0) {
            appendLink(linkSpans, linkText, atStartPos)
        }
        // replace removes every occurrence of the pattern, not only the first one.
        return raw.replace(pattern, "")
    }

    private fun bindFeedImages(feeds: List<FriendMessageFeedBean>?) {
        // A null or empty list hides the whole container. The per-image loop is not run in that
        // case.
        if (feeds == null || feeds.isEmpty()) {
            imageContainer.visibility = View.GONE
            return
        }
        imageContainer.visibility = View.VISIBLE
        var i = 0
        // Shows as many images as the smallest of the feed count, six views and maxImageCount.
        // Example: with 8 feeds and maxImageCount 4, images 0 to 3 load.
        while (i < feeds.size && i < feedImageViews.size && i < maxImageCount) {
            val url = feeds[i].url
            val thumbUrl = ImageThumbnailUtils.appendThumbSuffix(url, 120)
            feedImageViews[i].visibility = View.VISIBLE
            GlideRequestsFactory.with(itemView.context)
                    .load(thumbUrl)
                    .centerCrop()
                    .placeholder(R.color.color_f4f4f4)
                    .into(feedImageViews[i])
            i++
        }
        // Hides every view the first loop did not fill, so thumbnails left over from a recycled
        // row do not stay visible.
        while (i < feedImageViews.size) {
            feedImageViews[i++].visibility = View.GONE
        }
    }

    private fun handleFeedImageClick(view: View) {
        // Does nothing if no message is bound.
        val data = data?.messageBean ?: return
        // Starts at 0, so img_1, and any id not matched below, both map to the first feed.
        var imagePos = 0
        if (view.id == R.id.tab_msg_friends_feed_img_2) {
            imagePos = 1
        } else if (view.id == R.id.tab_msg_friends_feed_img_3) {
            imagePos = 2
        } else if (view.id == R.id.tab_msg_friends_feed_img_4) {
            imagePos = 3
        } else if (view.id == R.id.tab_msg_friends_feed_img_5) {
            imagePos = 4
        } else if (view.id == R.id.tab_msg_friends_feed_img_6) {
            imagePos = 5
        }
        PageTracker.getInstance().setOutSegments("top", (adapterPosition + 1).toString())
        (ActivityUtils.findActivity(view) as? FragmentActivity)?.let {
            ImageDetailActivity.startDetailActivityForLikeFeeds(
                    it, data.likeFeedIds, data.feeds[imagePos].feedId,
                    22)
        }
    }

    private fun addFeedImage(@IdRes id: Int) {
        val image = itemView.findViewById<ImageView>(id)
        feedImageViews.add(image)
        image.setOnClickListener(imageClickListener)
    }

    /**
     * The avatar is the only view that uses this listener. The thumbnails use imageClickListener.
     */
    override fun onClick(v: View) {
        if (v === avatarView) {
            PageTracker.getInstance()
                    .setOutSegments("top", (adapterPosition + 1).toString())
            val user = data?.messageBean?.user
            if (user != null) {
                UserHelper.startUserMainActivityAtTab(v.context, user.uid, 0)
            }
        }
    }

    override fun updateView() {
        // Binding stops here if the message or its user is missing.
        val messageBean = data?.messageBean ?: return
        val user = messageBean.user ?: return

        UserDisplayHelper.loadAvatar(avatarView, user.avatar_url, user.identity_type, 1)
        timeView.text = messageBean.intervalString

        // The text is built only on the first bind of a given bean. After that the cached value on
        // the bean is reused.
        if (messageBean.showingText == null) {
            var content: String
            val links = ArrayList<LinkSpan>()

            val placeHolder = "@1"
            // The placeholder is put directly before the screen name. This marks where the name
            // lands after formatting.
            val atText = placeHolder + user.screen_name
            val rawContent = itemView.context.getString(R.string.meitu_community_msg_like_multi_feeds)
            content = String.format(rawContent, atText, messageBean.likeFeedCount.toString())
            val atMessage = user.screen_name
            content = stripAndLink(content, placeHolder, atMessage, links)

            messageBean.showingText = LinkTextBuilder.create(contentView.context, "" + content)
                    .addLinks(links)
                    .build()
        }

        contentView.text = messageBean.showingText
        LinkTextBuilder.applyTo(contentView, 1)

        bindFeedImages(messageBean.feeds)
    }
}
