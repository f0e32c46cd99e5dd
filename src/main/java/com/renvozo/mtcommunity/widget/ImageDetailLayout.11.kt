package com.renvozo.mtcommunity.widget

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.transition.Fade
import com.google.android.flexbox.FlexboxLayout
import com.renvozo.business.ads.meitu.MtbAdLinkUtils
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.meitupic.framework.widget.TagDragLayout
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.community.album.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.detail.DoubleTapDetector
import com.renvozo.mtcommunity.detail.MusicController
import com.renvozo.mtcommunity.detail.comment.CommentViewHolder
import com.renvozo.mtcommunity.detail.comment.DetailCommentHolder
import com.renvozo.mtcommunity.favorites.dialog.FavoritesTrendsDialog
import com.renvozo.mtcommunity.landmark.activity.LocationFeedsActivity
import com.renvozo.mtcommunity.realshot.CommunityRealShotActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.AudioControlTextview
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.mtplayer.MediaInfo
import com.renvozo.mtxx.global.config.LocaleUtils
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.util.ActivityUtils
import app.ads.download.FeedUtils
import analytics.report.ReportHelper
import app.async.BackgroundExecutor
import clickutil.RapidActionGuard
import toast.ToastUtil
import display.DensityUtils
import link.LinkSpan
import java.util.Locale

class ImageDetailLayout(
    context: Context,
    attrs: AttributeSet?,
    @AttrRes defStyleAttr: Int
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {
    private var isExpanded: Boolean = false
    private lateinit var imageContainer: DetailImageContainer
    private lateinit var frameLayout: FrameLayout
    private lateinit var coverImage: ImageView
    private lateinit var commentContainer: ViewGroup
    private var followView: FollowView? = null
    private lateinit var likeView: LikeView
    private var videoPlayer: VideoPlayerLayoutNew? = null
    private var avatarImage: ImageView? = null
    private var moreImage: ImageView? = null
    private var descDivider: View? = null
    private var avatarContainer: View? = null
    private var nameView: TextView? = null
    private var pendantLayout: UserPendantLayout? = null
    private lateinit var commentCountView: TextView
    private var landmarkView: TextView? = null
    private var likeCount = 0
    /**
     * Holds the value passed to setTopicName.
     */
    private var feedId: String? = null
    private var timeView: TextView? = null
    private var hotExposed = false
    private var isDataLoaded = false
    private var progressDialog: CommonProgressDialog? = null
    private var commentPosition = 0
    private var hasRequested = false
    private var mediaPlayer: MediaInfo.PlayerListener? = null
    private var currentPosition2 = 0
    private var titleView2: TextView? = null
    private var itemHeight = 0
    private var countText: TextView? = null
    private var initialHeight = 0
    private var titleView: TextView? = null
    private var commentText: TextView? = null
    private var tagLayout: FlexboxLayout? = null
    private var footerView: View? = null
    private var autoHideDisabled = false
    private var bottomDivider: View? = null
    private var isDetailShown = false
    private var indicatorView: TextView? = null
    private var commentHolder: DetailCommentHolder? = null
    private var commentHolderOne: CommentViewHolder? = null
    private var musicLayout: LinearLayout? = null
    private var musicController: MusicController? = null
    private var tagDragLayout: TagDragLayout? = null
    private var hasLoadedComments = false
    private var commentTag: String? = null
    private var contentDivider: View? = null
    private var audioControl: AudioControlTextview? = null

    var detailLayoutListener: DetailLayoutListener? = null
    private var gestureDetector: GestureDetector? = null

    private var descriptionView: DescriptionExpandTextView? = null
    private var interactive = false
    internal var feedBean: FeedBean? = null
    private var doubleTapDetector = DoubleTapDetector()

    private val featureEnabled = true
    private val fadeTransition = Fade()
    /**
     * Posted on mainThreadHandler and removed in onDetachedFromWindow.
     */
    private val delayedTask = Runnable { runDelayedTask(this) }
    private val layoutCallback = DetailLayoutCallback(this)
    private val childClickListener = View.OnClickListener { view -> onChildViewClick(this, view) }
    private val childLongClickListener = View.OnLongClickListener { view -> onChildViewLongClick(this, view) }
    private val layoutObserver = DetailLayoutObserver(this)
    private val layoutWatcher = DetailLayoutWatcher(this)
    private val tagClickListener = TagDragLayout.OnTagClickListener { view, bean -> onTagViewClick(this, view, bean) }
    private val tempRect = Rect()
    private val mainThreadHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    init {
        initialize(context, attrs)
    }

    fun bindFeed(
        newFeed: FeedBean,
        position: Int
    ) {
        // While the beauty-team guide shows, comments are marked as loaded.
        if (CommonConfigUtil.isBeautyTeamGuideShow()) {
            hasLoadedComments = true
        }
        currentPosition2 = position
        hasRequested = false
        resetScrollOffsets()

        // Posted, so the scroll runs after the current layout pass has applied the new content.
        nameView?.post { scrollToTop(this) }

        audioControl?.mMusicId = newFeed.musicID
        // 刷新关注view
        followView?.setFeedId(newFeed.feed_id)
        // 如果数据仍是同一源数据
        val feedBean = feedBean
        // Same feed as before: refresh in place and return, so the media views are not rebound and
        // playback or paging is not reset.
        if (feedBean != null && feedBean == newFeed) {
            // this.feedBean still holds the old instance here, so the page index the user had
            // reached carries over to the new object, defaulting to 0.
            newFeed.curShowMediaPos = this.feedBean?.curShowMediaPos ?: 0
            // The music controller is updated only when music appears on a feed that had none.
            // Other changes to the same feed leave it untouched.
            if (feedBean.musicBean == null && newFeed.musicBean != null){
                musicController?.updateFeed(newFeed)
            }
            this.feedBean = newFeed
            refreshCounts()
            bindData()
            refreshTags()
            bindSourceInfo()
            drawActiveIconView()
            refreshMusic()
            // Media is not refreshed when auto-hide is disabled.
            if (!autoHideDisabled) {
                refreshMedia()
            }
            refreshVisibility()
            return
        }

        // Update current FeedBean
        this.feedBean = newFeed

        // The music layout is looked up once, on the first video feed. After that the controller
        // exists, so every later feed, video or not, reaches updateFeed below.
        if (FeedUtils.isVideo(newFeed) && musicLayout == null) {
            // musicLayout 懒加载
            musicLayout = findViewById(R.id.layout_music)
            musicLayout?.let {
                musicController = MusicController(this, it, lifeCycle)
            }
        }

        musicController?.updateFeed(newFeed)

        // Refresh views bound to FeedBean
        bindFeedBean()
        bindMedia(newFeed)
    }

    interface DetailLayoutListener {
        fun onLikeChanged(feedBean: FeedBean, isLike: Boolean)

        fun onDetailClick(feedBean: FeedBean)

        fun onLocationClick(feedBean: FeedBean)
        fun onFeedExposed(feedBean: FeedBean)
        fun onFeedDisplayed(feedBean: FeedBean)

        fun onFavoritesClick(feedBean: FeedBean)

        fun onUserLinkClick(feedBean: FeedBean, position: Int, isPublishing: Boolean)

        fun onFeedAction(feedBean: FeedBean, action: String)

        fun onLandmarkClick(feedBean: FeedBean)
        fun onCommentClick(feedBean: FeedBean, position: Int)
        fun onPositionSelected(feedBean: FeedBean, position: Int)
        fun onFavoriteChanged(feedBean: FeedBean, isFavorite: Boolean)
        fun onMoreTrendsClick(feedBean: FeedBean)
        fun onUrlClick(feedBean: FeedBean, url: String)
        fun onLinkClick(feedBean: FeedBean, span: LinkSpan, str: String, isLink: Boolean)
        fun onFeedClick(feedBean: FeedBean)
        fun onShareClick(feedBean: FeedBean, isMore: Boolean)
        fun onFeedShown(feedBean: FeedBean)
        fun onFollowChanged(feedBean: FeedBean, isFollow: Boolean)
        fun onMediaClick(feedBean: FeedBean, media: FeedMedia, activity: AppCompatActivity)
        fun onFeedChanged(feedBean: FeedBean)

        fun onTagClick(feedBean: FeedBean, tag: TagBean)
        fun onFeedRefreshed(feedBean: FeedBean)
        fun getPosition(): Int
        fun onLayoutEvent(imageDetailLayout: ImageDetailLayout)
        fun onCommentItemClick(feedBean: FeedBean, comment: CommentBean, position: Int)
        fun canHandleFeed(feedBean: FeedBean): Boolean
        fun onFavoritesSelected(
            imageDetailLayout: ImageDetailLayout,
            favoritesBean: FavoritesBean,
            feedBean: FeedBean
        )

        fun onContainerTouch(
            event: MotionEvent,
            distanceX: Int,
            containerLayout: FrameLayout
        )

        fun shouldHandleFeed(feedBean: FeedBean): Boolean
    }

    override fun onClick(v: View) {
        // Follow taps are handled before the rapid-tap guard and the feedBean check. They are
        // forwarded only while the follow view is visible.
        if (v.id == R.id.follow_layout) {
            if (followView != null && followView!!.visibility == VISIBLE) {
                followView!!.performClick()
            }
            return
        }
        // Every other click is throttled, and all of them need a bound feed.
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        val feedBean = feedBean
        if (feedBean == null) {
            return
        }
        val id = v.id
        if (id == R.id.comment_count || id == R.id.tv_show_all_comment) {
            onCommentClick()
        } else if (id == R.id.share_iv || id == R.id.iv_more || id == R.id.shareIconTv) {
            detailLayoutListener?.onShareClick(feedBean, id == R.id.iv_more)
            performShare()
        } else if (id == R.id.tvLocation) {
            if (feedBean.landmark != null) {
                detailLayoutListener?.onLandmarkClick(feedBean)
            }else{
                // The context must be an Activity here; the cast throws otherwise.
                val activity = context as Activity
                val location = feedBean.location
                val intent = LocationFeedsActivity.createIntent(activity, location)
                context.startActivity(intent)
                detailLayoutListener?.onLocationClick(feedBean)
            }
        } else if (id == R.id.ivAvatar || id == R.id.tvName) {
            if (feedBean.user != null) {
                val user = feedBean.user ?: return
                FeedEventReporter.reportUserClickDetail(
                    user.uid,
                    user.screen_name,
                    feedBean.feed_id,
                    feedBean.sCM,
                    FeedEventReporter.getSpmSegC(v),
                    FeedEventReporter.getSpmSegD(v),
                    )
                //广告，单独处理
                if (feedBean.type == 37) {
                    if (id == R.id.ivAvatar) {
                        if (!TextUtils.isEmpty(user.link)) {
                            ReportHelper.reportAdEvent(feedBean.report, "12005", "1", "mt_feed_video", "4")
                            MtbAdLinkUtils.launchByUri(
                                context,
                                Uri.parse(user.link),
                                ReportHelper.getLoadParams(feedBean.report),
                                null
                            )
                        } else {
                            ToastUtil.showResToast(R.string.meitu_community_ad_video_cant_jump_user_page)
                        }
                    } else if (id == R.id.tvName) {
                        if (!TextUtils.isEmpty(user.screen_name_link)) {
                            ReportHelper.reportAdEvent(feedBean.report, "12001", "1", "mt_feed_video", "4")
                            MtbAdLinkUtils.launchByUri(
                                context,
                                Uri.parse(user.screen_name_link),
                                ReportHelper.getLoadParams(feedBean.report),
                                null
                            )
                        } else {
                            ToastUtil.showResToast(R.string.meitu_community_ad_video_cant_jump_user_page)
                        }
                    }
                    return
                }
                // In an ImageDetailActivity of a special item type, this goes back instead of
                // stacking another profile page.
                if (context is ImageDetailActivity) {
                    val activity = context as ImageDetailActivity?
                    if (activity!!.isSpecialItemType()) {
                        activity.onBackPressed()
                        return
                    }
                }
                openProfile(user.uid, -1, false)
            } else {
                onUserMissing()
            }
        } else if (id == R.id.tv_favorites) {
            onFavoriteClick()
        } else if (id == R.id.iv_more_trends) {
            // More trends opens only while the content divider is visible.
            if (contentDivider?.visibility == VISIBLE) {
                detailLayoutListener?.onMoreTrendsClick(feedBean)

                // The context must be a FragmentActivity to host the dialog.
                val supportFragmentManager: FragmentManager =
                    (context as FragmentActivity).supportFragmentManager
                FavoritesTrendsDialog.newInstance(feedBean)
                    .show(supportFragmentManager, "FavoritesTrendsBottomDialogFragment")
            }
        } else if (id == R.id.tv_single_say_something) {
            onSingleSayClick()
        } else if (id == R.id.tv_use_same_effects) {
            val layout = this
            val runnable = Runnable {
                notifyMediaClicked(layout, feedBean)
            }

            // Types 38 and 42 ask for confirmation before the same action runs. All other types
            // run it at once.
            if (feedBean.type == 38 || feedBean.type == 42) {
                val dialog = CommonAlertDialog.Builder(context)
                    .setMessage(R.string.meitu_sticker_feed_use_same_dialog)
                    .setCanceledOnTouchOutside(true)
                    .setShowCloseButton(true)
                    .setPositiveButton(
                        R.string.option_yes
                    ) { di, which -> onConfirmAndRun(runnable, di, which) }
                    .setShowCloseButton(false)
                    .setNegativeButton(R.string.option_no, null)
                    .create()
                dialog.show()
            } else {
                runnable.run()
            }
        } else if (id == R.id.tv_real_shot) { // 进入拍摄页
            var c = FeedEventReporter.getSpmSegC(this)
            val d = FeedEventReporter.getSpmSegD(this)
            // A missing or "0" segment C is reported as "middle", and a missing segment D as "0".
            // The same pair is set as out-segments and sent with the click event.
            if (c == null || "0" == c) {
                c = "middle"
            }
            val dd: String = if (d == null) "0" else d
            PageTracker.getInstance().setOutSegments(c, dd)
            FeedEventReporter.reportRealShootingClick(c, dd)
            CommunityRealShotActivity.start(context)
        } else if (id == R.id.beauty_team_tv) {
            // A second, 1000 ms guard on top of the rapid-tap check above, because each accepted
            // tap starts a background download.
            if (RapidActionGuard.isRapidActionWithin(1000)) {
                return
            }
            if (feedBean.media != null) {
                EventParam.Param("feed_id", feedBean.feed_id)
                EventParam.Param("media_id", feedBean.media?.media_id.toString())
                EventParam.Param("type", if (!autoHideDisabled) "2" else "0")
                EventParam.Param("user_id", feedBean.user?.uid.toString())
                // The progress dialog is shown on the main thread before the work starts. It is
                // handed to the background task, which owns it from then on.
                val dialog = CommonProgressDialog(context)
                dialog.show()
                val layout = this
                BackgroundExecutor.execute {
                    downloadMediaForPublish(layout, feedBean, dialog)
                }
            }
        } else if (id == R.id.check_primary_pic_btn) {
            val activity = ActivityUtils.getActivity(this)
            if (activity != null && !activity.isDestroyed) {
                // origin_feed must be set whenever this button can be clicked. The !! throws
                // otherwise.
                val feedId = feedBean.origin_feed!!.feed_id
                ImageDetailActivity.startDetailActivityByFeedId(
                    activity, 41, feedId, 24, resources.getString(R.string.meitu_app__member_recommend)
                )
            }
        }
    }

    /**
     * Releases the player and music controller and cancels any pending delayed task, so nothing
     * runs against a detached view.
     */
    override fun onDetachedFromWindow() {
        videoPlayer?.release()
        musicController?.onDestroy()
        mainThreadHandler.removeCallbacks(delayedTask)
        // The indicator is left as it is when auto-hide is disabled.
        if (indicatorView != null && !autoHideDisabled) {
            indicatorView?.visibility = GONE
        }
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // In the layout editor preview the views are not wired up, since initViews may depend on
        // runtime services.
        if (isInEditMode) {
            return
        }
        initViews(this)
    }

    fun notifyLikeChanged(isLike: Boolean) {
        feedBean?.let {
            detailLayoutListener?.onLikeChanged(it, isLike)
        }
    }

    fun onFeedDataLoaded(newFeed: FeedBean, forceRebind: Boolean) {
        // Results that arrive after the layout is destroyed or while it is expanded are ignored.
        if (isLayoutDestroyed()) {
            return
        }
        if (isExpanded) {
            return
        }
        // true when there is no current feed or it has no media yet
        val hasNoMedia = feedBean?.media == null
        // A feed is accepted only if the current one has no media yet or has the same feed_id. For
        // example, with feed "a" already showing media, a late result for "b" is dropped so it
        // cannot overwrite what is on screen.
        if (!hasNoMedia && feedBean?.feed_id != newFeed.feed_id) {
            return
        }
        feedBean = newFeed
        isDataLoaded = true
        // A feed that already had media and needs no forced rebind only refreshes its data.
        // Otherwise views and media are rebuilt from scratch. Counts are refreshed on both paths.
        if (!forceRebind && !hasNoMedia) {
            bindData()
        } else {
            bindFeedBean()
            refreshMediaViews()
        }
        refreshCounts()
    }

    fun notifyFollowChanged(isFollow: Boolean) {
        feedBean?.let {
            detailLayoutListener?.onFollowChanged(it, isFollow)
        }
    }

    fun setBottomDividerVisibility(visible: Boolean) {
        bottomDivider?.visibility = if (visible) VISIBLE else GONE
    }

    fun setDescMaxLines(maxLines: Int) {
        descriptionView?.setDescMaxLines(maxLines)
    }

    fun setPrepareListener(prepareListener: MediaInfo.PlayerListener) {
        mediaPlayer = prepareListener
    }

    fun setShowDisLike(show: Boolean) {
        isDetailShown = show
    }

    fun setTopicName(topicName: String) {
        feedId = topicName
    }

    fun onCommentClick() {
        feedBean?.let {
            detailLayoutListener?.onCommentClick(it, -1)
        }
    }

    fun onFavoriteClick() {
        // The listener is told about the tap before the login check, so it fires even when no UI
        // context is available or the user is not logged in.
        feedBean?.let {
            detailLayoutListener?.onFavoritesClick(it)
        }
        if (secureContextForUI == null) {
            return
        }
        val instance = ContinueActionAfterLoginHelper.getInstance()
        // If the user is already logged in, the action runs right away. Otherwise login is
        // started, and the helper can continue the action afterwards.
        instance.action(secureContextForUI!!, object : ContinueActionAfterLoginHelper.LoginActionCallback {
            override fun onLoggedIn() {
                onLoginSuccess(this@ImageDetailLayout)
            }

            override fun onNotLoggedIn() {
                AccountLoginHelper.loginWithDefaultTag(
                    context as Activity,
                    13
                )
            }
        })
    }

    fun notifyDetailClicked(feedBean: FeedBean) {
        if (detailLayoutListener!=null)
            detailLayoutListener!!.onDetailClick(feedBean)
    }

    private inner class LinkClickListener(
        private val clickPosition: Int
    ) :
        LinkSpan.ClickSpanListener {
        override fun onSpanClick(link: LinkSpan, clickedText: String) {
            // The listener gets the span's position with isPublishing false. The user page then
            // opens by the clicked text as a screen name.
            if (feedBean != null && detailLayoutListener != null) {
                detailLayoutListener!!.onUserLinkClick(feedBean!!, clickPosition, false)
            }
            UserHelper.startUserMainActivityByScreenName(context, clickedText, 4)
        }
    }

    companion object {
        /**
         * 简体中文且屏幕数值 >= 720 时返回 true
         */
        fun isChineseLargeScreen(): Boolean {
            // Both conditions must hold: the locale equals Locale.SIMPLIFIED_CHINESE and the
            // reported screen width is at least 720.
            return Locale.SIMPLIFIED_CHINESE == LocaleUtils.getLocale()
                    && DensityUtils.getScreenWidth() >= 720
        }
    }
}
