package com.renvozo.mtcommunity.widget

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.view.GestureDetector
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Fade
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FavoritesTrendsBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.StatisticsFavoritesBean
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.detail.DoubleTapDetector
import com.renvozo.mtcommunity.detail.comment.CommentViewHolder
import com.renvozo.mtcommunity.favorites.CommunityFavoritesActivity
import com.renvozo.mtcommunity.tag.CommunityTagActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.mtplayer.MediaInfo
import com.renvozo.mtxx.global.config.LocaleUtils
import com.renvozo.util.ImageThumbnailUtils
import feedutil.hasSourceInfo
import app.webhandler.CommandDispatcher
import feed.detail.FeedImageViewHolder
import imageloader.ImageLoader
import java.util.Locale
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder
import display.DensityUtils

class ImageDetailLayout : ConstraintLayout, View.OnClickListener {

    private var hasLoadedComments: Boolean = false

    private var commentInput: EditText? = null

    private var isCommentShown: Boolean = false

    private var contentDivider: View? = null

    private var landmarkView: TextView? = null

    private var mediaPager: ViewPager? = null

    private var isFirstLayout: Boolean = false

    private var landmarkTextView: TextView? = null

    var detailLayoutListener: DetailLayoutListener? = null

    private var gestureDetector: GestureDetector? = null

    internal var feedBean: FeedBean? = null

    private var fromPage: String? = null

    private var imageContainer: DetailImageContainer? = null

    private var videoFrame: FrameLayout? = null

    private var videoPlayer: VideoPlayerLayoutNew? = null

    private var commentHolderOne: CommentViewHolder? = null

    private var commentHolderTwo: CommentViewHolder? = null

    private var avatarImage: ImageView? = null

    private var nameView: TextView? = null

    private var pendantLayout: UserPendantLayout? = null

    private var titleView2: TextView? = null

    private var autoIsPlaying = false

    private var progressDialog: CommonProgressDialog? = null

    private var mediaInfo: MediaInfo? = null

    private var descView: TextView? = null

    private val doubleTapDetector = DoubleTapDetector()

    private val fade = Fade()

    private var favoritesContainer: RelativeLayout? = null

    /**
     * With two comments, the first gets a 16dp left margin and the second none. With one comment,
     * it gets no margin and the second holder is hidden.
     */
    private fun bindComments() {
        // Nothing is bound until both holders exist.
        if (commentHolderOne == null || commentHolderTwo == null) return
        val comments = feedBean?.comments
        if (comments.isNullOrEmpty()) {
            commentHolderOne?.itemView?.visibility = View.GONE
            commentHolderTwo?.itemView?.visibility = View.GONE
            return
        }
        commentHolderOne?.itemView?.visibility = View.VISIBLE
        // feedBean is non-null here because the non-empty comment list came from it.
        commentHolderOne?.setFeedBean(feedBean!!)
        commentHolderOne?.bindComment(context, comments[0], true, 1)
        if (comments.size >= 2) {
            commentHolderTwo?.setFeedBean(feedBean!!)
            commentHolderTwo?.itemView?.visibility = View.VISIBLE
            commentHolderTwo?.bindComment(context, comments[1], true, 1)
            setCommentLeftMargin(commentHolderOne!!, DensityUtils.dpToPx(16f))
            setCommentLeftMargin(commentHolderTwo!!, 0)
        } else {
            setCommentLeftMargin(commentHolderOne!!, 0)
            commentHolderTwo?.itemView?.visibility = View.GONE
        }
    }

    private fun handleSourceLinkClick() {
        // Does nothing without a usable UI context, a source link, or a parseable URI.
        val activity = getSecureContextForUI() ?: return
        if (feedBean == null || feedBean?.source_info == null) return
        val sourceLink = feedBean?.source_info?.link
        if (sourceLink.isNullOrEmpty()) return
        val uri = Uri.parse(sourceLink) ?: return
        FeedEventReporter.reportMeipaiClick(feedBean!!, uri.getQueryParameter("id"), feedBean?.source_info?.name)
        // Schemes containing "meituxiuxiu" and unknown schemes both go through CommandDispatcher;
        // only "mtmv" links ask first in a dialog.
        if (uri.scheme?.contains("meituxiuxiu") == true) {
            CommandDispatcher.handleCommandUrl(getSecureContextForUI(), sourceLink)
        } else if (uri.scheme?.contains("mtmv") == true) {
            // Meipai links ask before leaving the app
            CommonAlertDialog.Builder(activity)
                    .setTitle(null)
                    .setMessage(R.string.meitu_community_jump_meipai_tips)
                    .setNegativeButton(R.string.cancel) { dialog, which ->
                        FeedEventReporter.buildMeipaiParams(feedBean!!, uri.getQueryParameter("id"), 0)
                    }
                    .setPositiveButton(R.string.meitu_app__action_open) { dialog, which ->
                        FeedEventReporter.buildMeipaiParams(feedBean!!, uri.getQueryParameter("id"), 1)
                        try {
                            // getApplicationInfo throws NameNotFoundException when the package is
                            // not installed, which sends the user to the market listing instead of
                            // starting the intent.
                            activity.packageManager?.getApplicationInfo("com.renvozo.meipaimv", 0)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            // The branch above matched any scheme containing "mtmv", but the
                            // intent is pinned to the package only when the scheme is exactly
                            // "mtmv".
                            if ("mtmv" == uri.scheme)
                                intent.setPackage("com.renvozo.meipaimv")
                            activity.startActivity(intent)
                        } catch (e: PackageManager.NameNotFoundException) {
                            openMarket("com.renvozo.meipaimv")
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            openMarket("com.renvozo.meipaimv")
                        }
                    }
                    .setCanceledOnTouchOutside(false)
                    .create()
                    .show()
        } else {
            CommandDispatcher.handleCommandUrl(activity, sourceLink)
        }
    }

    private fun increaseFavoritesCount() {
        val bean = feedBean
        // A null count is treated as 0, so the first favorite gives 1. With no feed, the view is
        // still refreshed.
        bean?.favorites_count = (bean?.favorites_count ?: 0L) + 1L
        updateFavoritesView()
    }

    /**
     * Builds userName + to-text + " name " with two clickable spans. For example, a 4-char user
     * name, a 2-char to-text and favorites named "Cats" give spans [0, 4) for the user and [6, 12)
     * for " Cats ".
     */
    private fun bindFavoritesTrend(textView: TextView, favoritesTrendsBean: FavoritesTrendsBean, clickPosition: Int) {
        val toXXX = BaseApplication.getApplication().resources.getString(R.string.meitu_community_favorites_trends_to_text)
        var transformedText: CharSequence = toXXX
        val userName = favoritesTrendsBean.userBean.screen_name
        // Newlines become spaces so the favorites name stays on one line, and the padding spaces
        // sit inside its span.
        val favoritesName = " " + favoritesTrendsBean.favoritesBean.name.replace("\n".toRegex(), " ") + " "
        val linkSpans = ArrayList<LinkSpan>()
        var linkSpan = LinkSpan(userName)
        linkSpan.setRange(LinkRange(0, userName.length))
        linkSpan.setTextColor(Color.parseColor("#2c2e30"))
        linkSpan.setHighlightTextColor(Color.parseColor("#2c2e30"))
        linkSpan.setTextStyle(0)
        val linkClickListener = LinkClickListener(clickPosition)
        linkSpan.setClickListener(linkClickListener)
        linkSpans.add(linkSpan)
        val bindedUserName = userName + toXXX
        val totalText = bindedUserName + favoritesName
        linkSpan = LinkSpan(favoritesName)
        linkSpan.setRange(LinkRange(bindedUserName.length, totalText.length))
        linkSpan.setTextColor(Color.parseColor("#FF6187C6"))
        linkSpan.setHighlightTextColor(Color.parseColor("#FF6187C6"))
        val listener = object : LinkSpan.ClickSpanListener {
            override fun onClick(link: LinkSpan, text: String) {
                feedBean?.let {
                    detailLayoutListener?.onMediaChanged(it, clickPosition)
                }
                favoritesTrendsBean.favoritesBean?.let {
                    StatisticsFavoritesBean.statisticClickEvent(it.id, 2)
                    context.startActivity(CommunityFavoritesActivity.createIntent(context, it))
                }
            }
        }
        linkSpan.setClickListener(listener)
        linkSpans.add(linkSpan)
        if (linkSpans.size > 0) {
            transformedText = LinkTextBuilder.from(context, totalText).addLinks(linkSpans).build()
        }
        textView.text = transformedText
        // Links are enabled after the text is set, so the spans just applied respond to taps.
        LinkTextBuilder.enableLinks(textView, 1)
    }

    /**
     * At most two trends are shown. Children 0 and 1 of the container must be TextViews, because
     * the casts below are non-null.
     */
    private fun bindFavoritesTrends() {
        val favoritesItems = feedBean?.favorites_items
        if (favoritesItems.isNullOrEmpty()) {
            favoritesContainer?.visibility = View.GONE
        } else {
            favoritesContainer?.visibility = View.VISIBLE
            if (favoritesItems.size >= 2) {
                var textView = favoritesContainer?.getChildAt(0)
                if (textView != null) {
                    textView.visibility = View.VISIBLE
                }
                textView = favoritesContainer?.getChildAt(1)
                if (textView != null) {
                    textView.visibility = View.VISIBLE
                }
                textView = favoritesContainer?.getChildAt(0) as TextView
                bindFavoritesTrend(textView, favoritesItems[0], 0)
                textView = favoritesContainer?.getChildAt(1) as TextView
                bindFavoritesTrend(textView, favoritesItems[1], 1)
            } else {
                var view = favoritesContainer?.getChildAt(0)
                if (view != null) {
                    view.visibility = View.VISIBLE
                }
                view = favoritesContainer?.getChildAt(1)
                if (view != null) {
                    view.visibility = View.GONE
                }
                val textView = favoritesContainer?.getChildAt(0) as TextView
                bindFavoritesTrend(textView, favoritesItems[0], 0)
            }
        }
    }

    /**
     * A null target is a no-op.
     */
    private fun loadCoverImage(imageView: ImageView?, coverUrl: String, isThumbnail: Boolean, ratio: Float) {
        if (imageView == null) {
            return
        }
        imageView.background = null
        // The cached small thumbnail shows while the screen-sized image loads
        ImageLoader
                .with(context)
                .load(ImageThumbnailUtils.getScreenThumbnailUrl(coverUrl))
                .thumbnail(
                        ImageLoader.with(context)
                                .load(ImageThumbnailUtils.getBaseThumbnailUrl(coverUrl))
                                .apply(RequestOptions().onlyRetrieveFromCache(true))
                )
                .override(Target.SIZE_ORIGINAL)
                .into(imageView)
        // The original image loads only for non-thumbnail covers, on top of the screen-sized one.
        if (!isThumbnail) {
            FeedImageViewHolder.loadOriginImage(coverUrl, ratio, imageView, true)
        }

    }

    private var actionContainer: LinearLayout? = null;

    private var countView: TextView? = null

    private var avatarView: ImageView? = null;

    /**
     * The action row is hidden unless the feed exists and both hasSourceInfo() and source_info
     * agree there is a source.
     */
    private fun bindSourceInfo() {
        val sourceInfo = feedBean?.source_info
        if (feedBean == null || !feedBean!!.hasSourceInfo() || sourceInfo == null) {
            actionContainer?.visibility = View.GONE
        } else {
            actionContainer?.visibility = View.VISIBLE
            countView?.text = sourceInfo.desc
            avatarView?.let {
                ImageLoader.with(context).load(sourceInfo.icon).into(it)
            }
        }
    }



    private var bottomDivider: View? = null

    private var pendingPosition: Int = 0

    /**
     * Binds the user's pendants and narrows the name so both fit. For example, a 200px name
     * dimension, 60px of pendants and 20dp = 40px at density 2 give a 100px max width.
     */
    private fun scrollToTop() {
        val maxWidth: Int? = pendantLayout?.bindPendants(feedBean?.user?.pendants, feedBean?.feed_id ?: "", "${feedBean?.user?.uid}")
        // With no pendants (null or 0 width), the name keeps its current max width.
        if (maxWidth != null && maxWidth > 0) {
            nameView?.maxWidth = (resources.getDimension(R.dimen.community_detail_user_name_width) - maxWidth - DensityUtils.dpToPx(20f)).toInt()
        }
    }

    private fun hideLandmarkView() {
        landmarkView?.visibility = View.GONE
    }

    private var isExpanded = false


    /**
     * The listener is told first, then the click is reported, then the tag page opens.
     */
    private fun onTagClick(tag: TagBean) {
        feedBean?.let {
            detailLayoutListener?.onTagSelected(it, tag)
        }
        FeedEventReporter.reportTagClick(tag.tagName)
        StatisticsTagBean.statisticClickTag(tag.tagId, tag.tagName, 7)
        context.startActivity(CommunityTagActivity.createIntent(context, tag))
    }

    /**
     * clickPosition is the index of the favorites trend (0 or 1) whose user name was tapped. The
     * tapped text is used as the screen name to open.
     */
    private inner class LinkClickListener(private val clickPosition: Int) : LinkSpan.ClickSpanListener {

        override fun onClick(link: LinkSpan, text: String) {
            feedBean?.let {
                detailLayoutListener?.onLinkClick(it, clickPosition, false)
            }
            UserHelper.startUserMainActivityByScreenName(context, text, 4)
        }
    }

    companion object {
        /**
         * True only for the simplified Chinese locale with a screen width of 720 or more, as
         * returned by getScreenWidth.
         */
        fun isChineseLargeScreen(): Boolean {
            return Locale.SIMPLIFIED_CHINESE == LocaleUtils.getLocale() && DensityUtils.getScreenWidth() >= 720
        }
    }
}
