package com.renvozo.mtcommunity.widget

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.viewpager.widget.ViewPager
import com.google.android.flexbox.FlexboxLayout
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.meitupic.framework.widget.TagDragLayout
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.detail.DoubleTapDetector
import com.renvozo.mtcommunity.detail.MusicController
import com.renvozo.mtcommunity.detail.OnPositionSelectedListener
import com.renvozo.mtcommunity.detail.comment.CommentViewHolder
import com.renvozo.mtcommunity.detail.comment.DetailCommentHolder
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.AudioControlTextview
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.mtcommunity.widget.player.VideoProxyCache
import com.renvozo.mtxx.global.config.LocaleUtils
import com.renvozo.pug.core.PugLog
import com.renvozo.util.BindPhoneUtil
import com.renvozo.util.ImageThumbnailUtils
import com.renvozo.view.SexyIndicator
import display.DensityUtils
import app.community.util.hasSourceInfo
import app.community.util.setTagIcons
import frame.GlideRequestsFactory
import link.LinkSpan
import mention.AtMentionHelper
import java.util.Locale
import android.net.Uri
import com.renvozo.business.ads.meitu.MtbAdLinkUtils
import com.renvozo.analyticswrapper.FeedEventReporter
import analytics.report.ReportHelper
import api.requests.CommentApi
import feed.detail.MediaPagerAdapter2
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.mtcommunity.common.bean.FeedStreamNewBean
import com.renvozo.mtcommunity.common.statistics.FeedStreamStatHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.DetailViewPagerFragment
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtcommunity.detail.fullscreen.MediaPreviewLaunchParam
import clickutil.RapidActionGuard
import app.system.android.ResourceUtils
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.Menu
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.FragmentActivity
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.favorites.dialog.FavoritesBuildDialogFragment
import com.renvozo.mtcommunity.favorites.dialog.FavoritesResultTipsPopWindow
import com.renvozo.mtcommunity.favorites.dialog.FavoritesSelectDialogFragment
import app.model.FavoritesTabState
import events.EventDispatcher
import org.greenrobot.eventbus.EventBus
import toast.ToastUtil
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.graphics.Color
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtcommunity.widget.player.RoundOutlineProvider
import com.renvozo.mtplayer.MediaInfo
import report.ReportDialogFragment
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.renvozo.library.application.BaseApplication
import com.renvozo.util.ActivityUtils
import math.MathRange
import app.net.params.NumberFormatter
import app.prefs.PreferenceUtils
import app.ads.download.TimeFormatter
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.renvozo.mtcommunity.common.bean.FavoritesTrendsBean
import com.renvozo.mtcommunity.common.bean.StatisticsFavoritesBean
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.favorites.CommunityFavoritesActivity
import com.renvozo.mtcommunity.tag.CommunityTagActivity
import app.webhandler.CommandDispatcher
import feed.detail.FeedImageViewHolder
import com.bumptech.glide.Glide
import linktext.LinkRange
import linktext.LinkTextBuilder
import com.renvozo.mtcommunity.common.bean.BeautyTeamPublishBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.event.ReservedEventL
import app.window.StatusBarUtils2
import app.bridge.ImgFeatureLauncher
import utils.NetworkUtils
import android.graphics.drawable.NinePatchDrawable
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.ReplyBean
import com.renvozo.mtcommunity.detail.OnRefreshListener
import com.renvozo.mtcommunity.detail.ReplyCommentFragment
import android.app.ProgressDialog
import android.graphics.Typeface
import androidx.lifecycle.Lifecycle
import androidx.transition.TransitionManager
import com.renvozo.mtcommunity.landmark.activity.LocationFeedsActivity
import com.renvozo.mtcommunity.usermain.UserMainActivity
import com.renvozo.mtcommunity.widget.dialogFragment.BottomShareDialogFragment
import com.renvozo.mtcommunity.widget.follow.FollowCallback
import app.ads.download.FollowStateMapper
import app.ads.download.UserDisplayHelper
import java.util.ArrayList
import androidx.annotation.AttrRes
import androidx.fragment.app.FragmentManager
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.favorites.dialog.FavoritesTrendsDialog
import com.renvozo.mtcommunity.realshot.CommunityRealShotActivity
import com.renvozo.analyticswrapper.PageTracker
import app.ads.download.FeedUtils
import app.async.BackgroundExecutor

/**
 * Relies on children from its own inflated layout. like_view, comment_count, tv_favorites and
 * share_iv are also looked up in the hosting activity when they are missing here. Several paths
 * cast the context to Activity or FragmentActivity, so the view has to be hosted directly by an
 * activity.
 */
class ImageDetailLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
        ) : ConstraintLayout(context, attrs, defStyle), View.OnClickListener {

    companion object {
        private const val TAG = "ImageDetailLayout"
        /**
         * 8dp converted to pixels once. drawActiveIconView uses it as the tag icon spacing, except
         * for the first icon of a feed that has no source info.
         */
        private val DEFAULT_VALUE: Int = DensityUtils.dip2px(8F)

        // 标题栏按钮的内边距单位
        private val LAYOUT_FLAGS: Int = if (isChineseLargeScreen()) 35 else 30
        /**
         * 简体中文且屏幕数值 >= 720 时返回 true
         */
        fun isChineseLargeScreen(): Boolean {
            // updateCommentCount and updateFavoritesView use this to show "label·count" instead of
            // the bare count. Both the locale and the screen width must match.
            return Locale.SIMPLIFIED_CHINESE == LocaleUtils.getLocale()
                    && DensityUtils.getScreenWidth() >= 720
        }

        /**
         * 功能：弹提示, 然后关闭progress;
         */
        private fun showResponseMessage(responseBean: ResponseBean, layout: ImageDetailLayout) {
            if (responseBean.isNetworkError) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            } else {
                val message = responseBean.msg
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showShortToast(message)
                }
            }
            layout.dismissProgressDialog()
        }

        /**
         * Positive-button handler of the delete confirmation. commentTag is set before the request
         * goes out, so the value is in place before avatarListener, the CommentDeleteCallback
         * built with this layout, is handed to deleteComment. With no feed id the dialog still
         * closes and the tag is still set, but no request is sent.
         */
        private fun onDeleteCommentConfirm(view: ImageDetailLayout, rootCommentId: String, dialog: DialogInterface, dialogCode: Int) {
            dialog.dismiss()
            val request = CommentApi()
            view.commentTag = rootCommentId
            view.feedBean?.feed_id?.let { request.deleteComment(it, rootCommentId, view.avatarListener) }
        }

        private fun dismissDialog(dialog: DialogInterface, dialogCode: Int) {
            dialog.dismiss()
        }

        /**
         * Handles the popup built by showCommentPopupMenu. The cancel item, and any other id,
         * falls through every branch; true is returned for every item, so the click is always
         * consumed. isAt picks the reply wording over the comment wording in the confirmation, and
         * handleCommentLongClick always passes false for it.
         */
        private fun onCommentMenuItemClick(action: Context, commentContent: String, view: ImageDetailLayout, isAt: Boolean, rootCommentId: String, item: MenuItem): Boolean {
            val itemId = item.itemId
            when (itemId) {
                R.id.community_comment_copy -> {
                    // Copies the raw comment text passed in, not the rendered spans, to the system
                    // clipboard.
                    val clipboard = action.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("mtxx", commentContent))
                    ToastUtil.showResToast(R.string.community_detail_copy_complete)
                }
                R.id.community_comment_delete_comment -> CommonAlertDialog.Builder(view
                        .context)
                        .setMessage(if (isAt)
                            R.string.meitu_community_delete_reply_alert
                        else
                            R.string.meitu_community_delete_comment_alert)
                        .setPositiveButton(R.string.meitu_community_delete_comment_confirm,
                                { dialog: DialogInterface, value: Int -> onDeleteCommentConfirm(view, rootCommentId, dialog, value) })
                        .setNegativeButton(R.string.meitu_cancel,
                                { dialog: DialogInterface, value: Int -> dismissDialog(dialog, value) })
                        .create()
                        .show()
                // Reporting needs a FragmentActivity host; otherwise this item does nothing. A
                // fragment already registered under report_dialog_feed is shown again instead of
                // building a new one. A new comment report is created only when the feed has an
                // id.
                R.id.community_comment_report -> if (action is FragmentActivity) {
                    val fragmentManager = action.getSupportFragmentManager()
                    val fragment = fragmentManager.findFragmentByTag("report_dialog_feed")
                    if (fragment is ReportDialogFragment) {
                        fragment.show(fragmentManager, "report_dialog_feed")
                    } else {
                        view.feedBean?.feed_id?.let { feedId ->
                            val reportFragment = ReportDialogFragment.newCommentReport(feedId, rootCommentId)
                            reportFragment.show(fragmentManager, "report_dialog_feed")
                        }
                    }
                }
            }
            return true
        }

        /**
         * 通知 mediaClick 事件
         */
        private fun notifyMediaClicked(view: ImageDetailLayout, feedBean: FeedBean) {
            // Reached from the use-same-effects button, either directly or after the confirmation
            // dialog. An empty media feed_id is filled in from the feed before the hand-off, so
            // the host receives a media tied to its feed. Nothing happens without a listener or a
            // live AppCompatActivity.
            view.let {
                if (it.detailLayoutListener != null) {
                    if (TextUtils.isEmpty(feedBean.media?.feed_id)) {
                        feedBean.media.feed_id = feedBean.feed_id
                    }
                    val context = it.getSecureContextForUI()
                    context?.let { activity ->
                        it.detailLayoutListener?.onMediaClick(feedBean, feedBean.media, activity)
                    }
                }
            }

        }

        @JvmStatic
        private fun onConfirmAndRun(runnable: Runnable, f: DialogInterface?, w: Int) {
            EventBus.getDefault().post(ReservedEventL())
            runnable.run()
        }

        @JvmStatic
        private fun downloadMediaForPublish(layout: ImageDetailLayout, feedbean: FeedBean, progressDialogUtil: CommonProgressDialog) {
            val result = try {
                GlideRequestsFactory.with(layout.context).load(feedbean.media.url).downloadOnly(0, 0).get()
            } catch (t: Exception) {
                null
            }
            layout.post {
                progressDialogUtil.dismiss()
                if (result == null || !result.exists()) {
                    ToastUtil.showResToast(R.string.meitu_app__member_center_load_error)
                    return@post
                }
                PublishStore.reset();
                val bean = BeautyTeamPublishBean(2, feedbean.feed_id,
                        feedbean?.user?.screen_name, feedbean.getText(), result.getAbsolutePath(), feedbean.media.media_id)
                PublishStore.beautyTeam = bean
                ImgFeatureLauncher.startImgMainActivity(layout.context, result.absolutePath, false, true)
            }
        }
    }

    /**
     * Host callback. Every forward in this class is skipped while it is null, and the values read
     * from it fall back to 0 or false.
     */
    var detailLayoutListener: DetailLayoutListener? = null
    private var mGestureDetector: GestureDetector? = null
    /**
     * The feed currently bound; it stays null until bindFeed or onFeedDataLoaded runs. As a
     * JvmField it is read and written directly by the companion helpers, and most methods return
     * early while it is null.
     */
    @JvmField internal var feedBean: FeedBean? = null
    private var mFeedId: String? = null
    private var mImageContainer: DetailImageContainer? = null
    private var mImageContainer2: FrameLayout? = null
    private var mCoverImage: ImageView? = null
    private var mGestureHelper: DoubleTapDetector? = DoubleTapDetector()
    private var mCommentContainer: ViewGroup? = null
    private var mFollowView: FollowView? = null
    private var mLikeView: LikeView? = null
    private var mVideoPlayer: VideoPlayerLayoutNew? = null
    private var mAvatarImage: ImageView? = null
    private var mMoreImage: ImageView? = null
    private var mAvatarContainer: View? = null
    private var mNameText: TextView? = null
    private var mCommentCountText: TextView? = null
    private var mLikeCountText: TextView? = null
    private var mTimeText: TextView? = null
    private var mHasRequested: Boolean = false
    private var mProgressDialog: CommonProgressDialog? = null
    private var mPlayerListener: MediaInfo.OnPlayStateChangeListener? = null
    /**
     * Always true; bindVideo passes it to setDisableAutoStart.
     */
    private val isAttached: Boolean = true
    private var mDescriptionText2: DescriptionExpandTextView? = null
    private var mTitleText2: TextView? = null
    private var mLandmarkText: TextView? = null
    private var mIsExpanded = false
    private val mIndicatorChangeFadeTransition = Fade()
    private var mDescriptionView: TextView? = null
    private var mCountText: TextView? = null
    private var mCommentInput: EditText? = null
    private var mAutoHideDisabled = false
    private var mContentDivider: View? = null
    private var mCommentTextHelper: AtMentionHelper? = null
    private var mCommentText: TextView? = null
    private var mMediaPager: ViewPager? = null
    private var mMediaAdapter: MediaPagerAdapter2? = null
    private var mIndicatorMaskView: View? = null
    private var mIndicator: SexyIndicator? = null
    private var mDetailViewHelper: OnPositionSelectedListener? = null
    private var mTagDragLayout: TagDragLayout? = null
    private var mMoreButton: TextView? = null
    private var mFavoritesCountView: TextView? = null
    private var mIndicatorView: TextView? = null
    private var mEffectsButtonView: TextView? = null
    private var mCheckPrimaryPicView: TextView? = null
    private var mDescDivider: View? = null
    private var mHeaderLayout: RelativeLayout? = null
    private var mBeautyGuideView: TextView? = null
    /**
     * page_type from XML. It is 1 when the attribute is absent from a present AttributeSet, and
     * stays 0 when the view is built without attributes. The value 2 means detail mode
     * (isDetailMode), and every value also feeds isCompactLayout.
     */
    private var currentPosition = 0
    private var mBottomBar: View? = null
    private var isDetailShown = false
    private var mPendantLayout: UserPendantLayout? = null
    private var mDetailHelper: OnPositionSelectedListener? = null
    private var mCurrentPosition = 0
    private var isInteractive: Boolean = false
    /**
     * Hides the page counter. updateMediaIndicator posts it 3 s after each call when auto-hide is
     * on, and onDetachedFromWindow removes it through the delayedTask alias.
     */
    private val refreshRunnable = Runnable { indicatorView?.visibility = GONE }
    private var mCommentCountView: TextView? = null
    /**
     * reportExposure keeps the last visible height of the description here, so each call adds only
     * the newly revealed pixels; resetScrollOffsets clears it.
     */
    private var commentPosition = 0
    /**
     * Holds the listener's displayMode, written by refreshLikeAndFollow, not a like total. It is
     * passed on to likeView, createComment, the reply fragment and the share dialog.
     */
    private var likeCount = 0
    private var mInitialHeight = 0
    private var mCommentWidth: Int = 0
    private var mCommentHeight: Int = 0
    private var mLikeCommentHolder: LinearLayout? = null
    private var mAvatarView: ImageView? = null
    private var mTagLayout2: FlexboxLayout? = null
    private var mFooterView: View? = null
    private var mBottomDivider: View? = null
    private var mBeautyTeamView: TextView? = null
    private var mHotExposed = false
    private var mCommentHolder: DetailCommentHolder? = null
    private var mSecondCommentHolder: DetailCommentHolder? = null
    private var mCommentHolderOne: CommentViewHolder? = null
    private var mCommentHolderTwo: CommentViewHolder? = null
    private var mMusicLayout: LinearLayout? = null
    private var mMusicController: MusicController? = null
    private var mAdVideoView: View? = null
    private var mIsDataLoaded: Boolean = false
    private var mHasLoadedComments: Boolean = false
    private val mCommentClickListener = View.OnClickListener { onCommentClick(it) }
    private val mCommentLongClickListener = View.OnLongClickListener { handleCommentLongClick(it) }
    /**
     * Root comment id of the last delete request, written by onDeleteCommentConfirm.
     */
    internal var commentTag: String? = null
    private val mTagClickListener = TagDragLayout.OnTagClickListener { _, bean -> onTagClick(bean) }
    private var mIsOfflineComment: Boolean = false
    private val mRect = Rect()

    /**
     * Created on first use through getMainThreadHandler, so a layout that never posts to it never
     * allocates one.
     */
    private val mainThreadHandler = lazy {
        Handler(Looper.getMainLooper())
    }
    private var mAudioControl: AudioControlTextview? = null

    init {
        // Runs during construction, before onFinishInflate calls bindViews, so currentPosition and
        // the auto-hide flag are already known while the children are wired.
        initAttrs(context, attrs)
    }

    /**
     * Without an AttributeSet nothing is read: currentPosition stays 0 and the auto-hide flag
     * stays false, so the view counts as compact. With attributes, page_type 0 disables auto-hide
     * and gives the full comment rows, 1 (also the default for a missing attribute) keeps
     * auto-hide, and 2 is detail mode.
     */
    private fun initAttrs(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageDetailLayout)
            currentPosition = typedArray.getInteger(R.styleable.ImageDetailLayout_page_type, 1)
            typedArray.recycle()
            mAutoHideDisabled = currentPosition == 0
        }
        // bindComments2 hands this mention helper to both DetailCommentHolder rows. A tapped
        // mention is reported to the host with isComment true, using the clicked text with line
        // breaks removed, and the default span handling then runs with that same cleaned text.
        mCommentTextHelper = AtMentionHelper().apply {
            setAtClickListener(object : AtMentionHelper.AtClickListener() {
                override fun onSpanClick(link: LinkSpan, clickedText: String) {
                    // Example: a mention wrapped as "@ab\ncd" becomes "@abcd" before it reaches
                    // the host.
                    val result = Regex("\n").replace(clickedText, "")
                    feedBean?.let { detailLayoutListener?.onTextLinkClick(it, link, result, true) }
                    super.onSpanClick(link, result)
                }
            })
        }
    }

    /**
     * Fills Glide's cache with the screen-sized thumbnail of the next page. Together the
     * conditions require at least two medias, a current page other than 0, and a page after it.
     * With 3 medias, page 1 preloads index 2, while page 0 and page 2 preload nothing. Only
     * initMediaPager calls this.
     */
    private fun preloadNextImage() {
        if ((feedBean?.medias?.size ?: 0) > 1 && (feedBean?.curShowMediaPos ?: 0) + 1 != 1) {
            if ((feedBean?.medias?.size ?: 0) > (feedBean?.curShowMediaPos ?: 0) + 1) {
                GlideRequestsFactory.with(context).downloadOnly().load(ImageThumbnailUtils.getScreenThumbnailUrl(feedBean?.medias?.get((feedBean?.curShowMediaPos
                        ?: 0) + 1)?.url)).submit()
            }
        }
    }

    /**
     * setTagIcons calls the lambda with an Int. It returns 0 when that Int is 0 and the feed
     * reports no source info, and DEFAULT_VALUE otherwise. With no feed, hasSourceInfo() == false
     * is not true, so DEFAULT_VALUE is returned.
     */
    private fun drawActiveIconView() {
        mTagLayout2?.let { tagLayout ->
            tagLayout.setTagIcons(feedBean) {
                return@setTagIcons if (feedBean?.hasSourceInfo() == false && it == 0) 0 else DEFAULT_VALUE
            }
        }
    }

    /**
     * Recursively walks up the parent chain until it meets a RecyclerView.
     */
    private fun findParentRecyclerView(v: View): RecyclerView? {
        return v.parent as? RecyclerView ?: findParentRecyclerView(v.parent as View)
    }

    /**
     * Maps any of the five views of commentHolderOne or commentHolderTwo to comment index 0 or 1
     * by identity. Any other view gives -1 and returns false, which leaves the long press
     * unconsumed. Those holders exist only in the full layout built by bindClicks.
     */
    private fun handleCommentLongClick(view: View): Boolean {
        val position = when (view) {
            mCommentHolderOne?.avatarView, mCommentHolderOne?.contentText, mCommentHolderOne?.nameText,
            mCommentHolderOne?.imageView, mCommentHolderOne?.itemView -> 0
            mCommentHolderTwo?.avatarView, mCommentHolderTwo?.contentText, mCommentHolderTwo?.nameText,
            mCommentHolderTwo?.imageView, mCommentHolderTwo?.itemView -> 1
            else -> -1
        }
        if (position >= 0) {
            // 长按对应位置的评论
            val item = feedBean?.comments?.getOrNull(position)
            // A row with no matching comment still returns true, so the long press is consumed
            // without a menu. The menu is anchored at the row's tvContent, found inside the
            // pressed view unless that view is tvContent itself.
            if (item != null) {
                var target = view
                if (view.id != R.id.tvContent) {
                    target = view.findViewById(R.id.tvContent)
                }
                showCommentPopupMenu(target, item.comment_id, item.text, item.originalUser, false)
                // 华为机型：延迟后将所在列表上下各滚动 1 像素
                if ("huawei" == DensityUtils.getDeviceBrand().lowercase(Locale.getDefault()) || "EDI-AL10" == DensityUtils.getDeviceModel()) {
                    mCommentHolderOne?.itemView?.postDelayed({
                        val rv = findParentRecyclerView(this@ImageDetailLayout)
                        rv?.scrollBy(0, 1)
                        rv?.scrollBy(0, -1)
                    }, 200)
                }
            }
            return true
        }
        return false
    }

    /**
     * Full rebind after the feed changes. The text, counts, comments and like/follow state are
     * bound first, then the media area. With a ViewPager in the layout and more than one media,
     * the pager path runs and returns early, which also skips updateSpecialTypeViews. Otherwise
     * the mask is hidden; type 1 media gets the cover image, and any other type, or no media at
     * all, goes to bindVideo.
     */
    private fun bindFeedBean() {
        val feed = this.feedBean ?: return
        bindFeedData()
        refreshCounts()
        bindData()
        refreshLikeAndFollow()
        mMediaPager?.let {
            val medias = feed.medias
            if (medias != null && medias.size > 1) {
                // In auto-hide-disabled layouts the dot indicator is disabled and hidden, and
                // updatePageIndicator then skips it because it checks isEnabled.
                mIndicator?.let {
                    it.isEnabled = !mAutoHideDisabled
                    it.visibility = if (mAutoHideDisabled) View.GONE else View.VISIBLE
                    if (!mAutoHideDisabled) {
                        it.updateIndicator(medias.size, feed.curShowMediaPos)
                    }
                }
                initMediaPager()
                mIndicatorMaskView?.visibility = View.VISIBLE
                return
            }
        }
        mIndicatorMaskView?.visibility = View.GONE
        if (feed.media != null && feed.media!!.type == 1) {
            bindCover()
        } else {
            bindVideo()
        }
        updateSpecialTypeViews()
    }

    /**
     * Starts filling the video proxy cache for type 2 media, only in feed-stream pages and only
     * when this layout has a video player. Detail mode returns before any other check.
     */
    private fun bindMedia(feedBean: FeedBean?) {
        if (isDetailMode()) {
            return //详情页不走预加载
        }
        if (feedBean != null) {
            if (feedBean.media != null && feedBean.media!!.type == 2) {
                if (mVideoPlayer == null) {
                    return
                }
                PugLog.recordLevel1Format(TAG, "preloadVideo mediaUrl " + feedBean.media?.url)
                VideoProxyCache.preload(feedBean.media?.url, feedBean.media!!.dispatch_video)
            }
        }
    }

    private fun bindDetail() {
        if (feedBean != null && feedBean?.media != null) {
            if (feedBean?.media?.type == 1) {
                EventReporter.onEvent("mt_pictureview")// 统计事件
            } else {
                EventReporter.onEvent("mt_video")// 统计事件
            }
        }
    }

    private fun increaseCommentCount() {
        val count = (feedBean?.comment_count ?: 0L) + 1L
        feedBean?.comment_count = count
        updateCommentCount()
    }

    // type 为 37 的 feed：隐藏关注、分享等控件，并绑定查看详情入口
    private fun updateSpecialTypeViews() {
        if (feedBean?.type != 37) {
            return
        }
        mFollowView?.visibility = View.GONE
        mCheckPrimaryPicView?.visibility = View.GONE
        mCommentCountText?.visibility = if (feedBean?.commentEnable == 1) View.VISIBLE else View.GONE
        findViewById<View>(R.id.share_iv).visibility = View.GONE
        mTimeText?.visibility = View.GONE
        mLikeCountText?.visibility = View.GONE
        if (feedBean?.detailInfo != null) {
            val listener = View.OnClickListener { handleClick(it) }
            val seeDetailView = findViewById<TextView>(R.id.tv_see_detail)
            seeDetailView.visibility = View.VISIBLE
            seeDetailView.setOnClickListener(listener)
            val text = feedBean?.detailInfo?.text
            if (!TextUtils.isEmpty(text)) {
                seeDetailView.text = text
            }
            val stub: ViewStub? = findViewById(R.id.vs_ad_video)
            if (stub != null) {
                mAdVideoView = stub.inflate()
                mAdVideoView?.setOnClickListener(listener)
                val adSeeDetailView = mAdVideoView?.findViewById<TextView>(R.id.tv_see_detail)
                if (!TextUtils.isEmpty(text) && adSeeDetailView != null) {
                    adSeeDetailView.text = text
                }
                adSeeDetailView?.setOnClickListener(listener)
                mAdVideoView?.findViewById<View>(R.id.tv_play_again)?.setOnClickListener(listener)
            }
        }
    }

    /**
     * Empty and whitespace-only input is dropped; for example, "   " trims to "" and nothing is
     * sent. Otherwise the phone-binding check runs first and reportComment runs from its callback,
     * so the request may come later or not at all.
     */
    private fun postComment(comment: String) {
        if (TextUtils.isEmpty(comment)) {
            return
        }
        if (comment.trim().isEmpty()) {
            return
        }
        BindPhoneUtil.checkBindPhoneOnce(getSecureContextForUI(), 1, { reportComment(comment) }, true)
    }

    /**
     * Click handler for the user-name span of a favorites trend row. The host gets
     * onLocationOpened with the row position and isComment false, then the user page opens by the
     * clicked screen name.
     */
    private inner class LinkClickListener(private var position: Int) :
        LinkSpan.ClickSpanListener {
        override fun onSpanClick(span: LinkSpan, data: String) {
            feedBean?.let{
                detailLayoutListener?.onLocationOpened(it, position, false)
            }
            UserHelper.startUserMainActivityByScreenName(context, data, 4)
        }
    }

    private var videoPlayer: VideoPlayerLayoutNew? = null
    /**
     * Request callback handed to createComment in reportComment; it is built with this layout.
     */
    private val commentListener: CommentPostCallback = CommentPostCallback(this)
    private var musicLayout: LinearLayout? = null

    /**
     * 视频暂停时显示的视图
     */
    private var adVideoView: View? = null

    /**
     * The listener's isFavorite answer for the current feed. refreshLikeAndFollow sets it, and it
     * is passed to likeView, followView, createComment and the share dialog.
     */
    private var hotExposed = false

    var imageContainer: DetailImageContainer? = null
        private set
    private var mediaAdapter: MediaPagerAdapter2? = null
    private var detailHelper: OnPositionSelectedListener? = null
    var frameLayout: FrameLayout? = null
        private set
    private var extraInfo: String? = null

    /**
     * Click handler wired by updateSpecialTypeViews. The see-detail view reports a click and opens
     * the feed's detail link through the ad link launcher, but only when that link is non-empty.
     * Play-again hides the pause overlay, restarts the player and reports the replay.
     */
    private fun handleClick(v: View) {
        if (v.id == R.id.tv_see_detail) {
            if (!TextUtils.isEmpty(feedBean?.detailInfo?.link)) {
                ReportHelper.reportClickEvent(feedBean?.report, "12003", "1", "mt_feed_video", "4")
                MtbAdLinkUtils.launchByUri(context,
                    Uri.parse(feedBean?.detailInfo?.link),
                    ReportHelper.toAdParams(feedBean?.report), null)
            }
        } else if (v.id == R.id.tv_play_again) {
            adVideoView?.visibility = View.GONE
            videoPlayer?.start()
            ReportHelper.reportClickEvent(feedBean?.report, "12000", "3", "mt_feed_video", "4")
        }
    }

    // Sends the comment for the current feed, provided the hosting activity is still usable.
    private fun reportComment(comment: String) {
        (getSecureContextForUI() ?: return)
        // Nothing is shown or sent without a live AppCompatActivity. The spinner opens before the
        // request and is closed later by dismissProgressDialog, for example from
        // showResponseMessage. The request carries displayMode, the favourite flag and the number
        // of medias.
        showProgressDialog()

        feedBean?.let {
            FeedEventReporter.reportCommentPublishClick(it, true, 0)
            val commentApi = CommentApi()
            commentApi.createComment(it.feed_id,
                comment,
                "", it.code, it.feed_distance, likeCount, hotExposed, it.medias.size, commentListener)
        }
    }
    private var feedId: String? = null
    private var commentContainer: ViewGroup? = null

    private var footerView: View? = null
    private var actionContainer: LinearLayout? = null
    private var avatarView: ImageView? = null
    private var commentText: TextView? = null

    /**
     * 查看全部评论
     */
    private var titleView: TextView? = null
    private var commentInput: EditText? = null
    private var commentCountView: TextView? = null

    /**
     * 点赞总数
     */
    private var favoritesCountView: TextView? = null
    private var contentDivider: View? = null
    private var favoritesContainer: RelativeLayout? = null
    private var bottomBar: View? = null
    /**
     * Read-only view of mAutoHideDisabled, which initAttrs sets when page_type is 0.
     */
    private val autoHideDisabled: Boolean get() = mAutoHideDisabled

     /**
      * While true, onFeedDataLoaded ignores incoming data entirely.
      */
     var isExpanded: Boolean = false
    /**
     * bindFeed sets it when the beauty-team guide should show, and pauseMedia clears it. It gates
     * the guide view in bindFeedData, the tip flag passed to the preview, and the resumed flag of
     * the pager adapter.
     */
    private var hasLoadedComments = false
    private var bottomDivider: View? = null
    private var tagLayout: FlexboxLayout? = null
    private var indicator: SexyIndicator? = null
    private var indicatorView: TextView? = null
    private var indicatorMaskView: View? = null
    /**更多按钮*/
    private var moreButton: TextView? = null
    private var coverImage: ImageView? = null
    private var audioControl: AudioControlTextview? = null
    /**
     * bindViews replaces it with an instance that has tap listeners. That instance is attached to
     * the cover image and, when present, to the ViewPager.
     */
    private var gestureHelper = DoubleTapDetector()

    //点赞
    private var likeView: LikeView? = null

    //手势监听器 手势管理
    private var gestureDetector: GestureDetector? = null
    private var avatarImage: ImageView? = null
    private var nameView: TextView? = null

    /**
     * 用户关注按钮
     */
    private var followView: FollowView? = null
    private var moreImage: ImageView? = null
    private var descriptionView: TextView? = null
    private var avatarContainer: View? = null
    private var descDivider: View? = null
    private var pendantLayout: UserPendantLayout? = null

    /**
     * 图文详情陆标
     */
    private var landmarkView: TextView? = null

    /**
     * 图文详情时间
     */
    private var timeView: TextView? = null
    private var countView: TextView? = null

    //多图的时候对应的viewpager
    private var mediaPager: ViewPager? = null
    private val fadeTransition = Fade()
    private var musicController: MusicController? = null
    private var isDataLoaded = false

    //图片视频区域上方标题区域
    private var titleView2: TextView? = null
    private var descriptionView2: DescriptionExpandTextView? = null
    private var tagDragLayout: TagDragLayout? = null
    private var countText: TextView? = null

    /**
     * 美颜同款按钮
     */
    private var effectsButtonView: TextView? = null

    /**
     * 美化队同款
     */
    private var beautyTeamView: TextView? = null
    private var checkPrimaryPicView: TextView? = null

    /**
     * 美化队引导
     */
    private var beautyGuideView: TextView? = null
    /**
     * Shared by every part of both CommentViewHolder rows; handleItemClick and
     * handleCommentLongClick tell the rows apart by view identity.
     */
    private val clickListener = View.OnClickListener { v -> handleItemClick(v) }
    private val longClickListener = View.OnLongClickListener { v -> handleCommentLongClick(v) }
    private val tagDragListener = TagDragLayout.OnTagClickListener { _, bean -> onTagClick(bean) }

    /**
     * Called once from onFinishInflate with this layout as the root. It finds and caches the
     * children and installs all the listeners. The auto-hide flag and the activity type decide
     * whether the extra bottom tool bar appears, and isCompactLayout decides which pair of comment
     * holders is built.
     */
    private fun bindViews(view: View) {
        commentContainer = view.findViewById<ViewGroup>(R.id.contentPanel)
        musicLayout = view.findViewById<LinearLayout>(R.id.layout_music)
        pendantLayout = view.findViewById(R.id.pendant_layout)
        musicLayout?.let {
            musicController = MusicController(this, it, getLifeCycle())
        }
        if (autoHideDisabled && context is ImageDetailActivity) {
            // The bottom tool stub is inflated only when auto-hide is disabled inside
            // ImageDetailActivity. The content panel's bottom margin is raised to the dimension
            // only while it is 0, so a margin set in XML is kept.
            view.findViewById<ViewStub>(R.id.view_stub_bottom_tool)?.inflate()
            if (((commentContainer?.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin == 0)) {
                commentContainer?.layoutParams?.let {
                    (it as ViewGroup.MarginLayoutParams).bottomMargin = ResourceUtils.getResources().getDimension(R.dimen.meitu_app__community_detail_bottom_margin).toInt()
                }
            }
            if (moreButton == null) {
                moreButton = view.findViewById(R.id.shareIconTv)
            }
            moreButton?.visibility = View.VISIBLE
            moreButton?.setOnClickListener(this)
        }

        // Exactly one of the two holder pairs is created here. refreshTags later picks
        // bindComments2 or bindComments on the same condition.
        if (isCompactLayout()) {
            initCommentHolders(view)
        } else {
            bindClicks(view)
        }

        // Whatever view has the id image_container is stored as descDivider and counts toward
        // reportExposure's totals. It becomes imageContainer, with main_image as the cover, only
        // when it is a DetailImageContainer.
        view.findViewById<View>(R.id.image_container).let {
            descDivider = it
            if (it is DetailImageContainer) {
                imageContainer = it
                coverImage = view.findViewById(R.id.main_image)
            }
        }
        frameLayout = view.findViewById(R.id.double_click_container)
        // Starts hidden; updateFollowViewVisibility shows it whenever the follow button is hidden.
        moreImage = view.findViewById<ImageView>(R.id.iv_more)?.apply {
            setOnClickListener(this@ImageDetailLayout)
            this.visibility = View.GONE
        }

        var activity : Activity? = null
        if(context is Activity)
            activity = context as Activity

        likeView = view.findViewById(R.id.like_view)
        // Falls back to the activity's like_view. This cast throws when the context is not an
        // Activity.
        if(likeView == null) {
            likeView = (context as Activity).findViewById(R.id.like_view)
        }

        // The like toggle is forwarded under the listener's names: a completed toggle goes to
        // onFollowChanged, and a dislike tap goes to onDislikeChanged.
        likeView?.setLikeToggleListener(object : LikeView.LikeToggleListener {
            override fun onLikeSuccess(like: Boolean) {
                feedBean?.let {
                    detailLayoutListener?.onFollowChanged(it, like)
                }
            }

            override fun onLikeClick(isDisLiked: Boolean) {
                feedBean?.let {
                    detailLayoutListener?.onDislikeChanged(it, isDisLiked)
                }
            }
        })
        videoPlayer = view.findViewById(R.id.video_player)
        videoPlayer?.let {
            // The first child of ll_video_bottom_tab must be an AudioControlTextview. It is shared
            // with the player, so both refer to the same mute control.
            val textView = view.findViewById<LinearLayout>(R.id.ll_video_bottom_tab).getChildAt(0) as AudioControlTextview
            audioControl = textView
            it.audioControlTextView = textView
        }

        // A single tap opens the full-screen preview and a double tap likes. A tap is dropped when
        // there is no feed, when the guard sees a rapid repeat, when the image has no real
        // drawable yet (null or a ColorDrawable placeholder), when a video has not played past
        // position 0, when the host reports the feed as editable, or when the activity is gone.
        gestureHelper = DoubleTapDetector().apply {
            setTapListener(object : DoubleTapDetector.TapListener {
                override fun onSingleTap() {
                    //如果数据为空啥也不干直接退出
                    if(feedBean == null){
                        return
                    }
                    //防止重复点击
                    if(RapidActionGuard.isRapidTap()){
                        return
                    }
                    var targetView:ImageView? = null
                    val isVideo = feedBean != null && feedBean!!.mediaType == 2
                    // Media type 3 uses the photo view of the pager adapter's primary page, and
                    // type 1 uses the cover image. Any other non-video type leaves the target
                    // null, and the drawable check then returns.
                    if(!isVideo){
                        if(feedBean != null && feedBean!!.mediaType == 3){
                            if (mediaPager != null) {
                                val holder = mediaAdapter?.primaryHolder
                                targetView = if (holder != null) mediaAdapter?.primaryHolder?.photoView else null
                            }
                        }else if(feedBean != null && feedBean!!.mediaType == 1){
                            //获取第一个图片
                            targetView = getDetailImageView()
                        }
                        if (targetView?.drawable == null || targetView.drawable is ColorDrawable) {
                            return
                        }
                    }else{
                        //视频没有开始播放不处理
                        val position = videoPlayer?.getCurrentPosition() ?: 0L
                        if(position <= 0L){
                            return
                        }
                    }

                    feedBean?.let {
                        //如果可以进行编辑啥也不干直接返回退出
                        val canEdit = detailLayoutListener?.isFeedEditable(it)
                        if(canEdit == true){
                            return
                        }
                        //判空
                        if(secureActivity == null){
                            return
                        }
                        FeedStreamStatHelper.currentHelper?.setReportSuppressed(true)
                        var params:MediaPreviewLaunchParam? = null
                        // For video, the player is told it will go to the background and
                        // commentsEnabled is set, so resumeMedia restarts this player when the
                        // preview closes. This branch returns before the music controller is
                        // touched.
                        if(it.mediaType == 2){
                            if(videoPlayer != null){
                                videoPlayer?.setWillEnterBackGround(true)
                            }
                            params = MediaPreviewLaunchParam.Builder(2,feedBean!!)
                                    .setPlaying(isVideoPlaying())
                                    .setPlayExistAnim(false)
                                    .build()
                            commentsEnabled = true
                            CommunityMediaPreviewActivity.start(secureActivity!!,params)
                            return
                        }else if(it.mediaType == 1){
                            //点击大图
                            params = MediaPreviewLaunchParam.Builder(1,feedBean!!)
                                    .setSourceView(targetView,null)
                                    .setPlayExistAnim(true)
                                    .setNeedShowBeautyTeamTip(hasLoadedComments)
                                    .build()
                        }else if(it.mediaType == 3){
                            //点击大图
                            params = MediaPreviewLaunchParam.Builder(1,feedBean!!)
                                    .setSourceView(targetView,mediaPager)
                                    .setPlayExistAnim(true)
                                    .setNeedShowBeautyTeamTip(hasLoadedComments)
                                    .setListener(detailHelper)
                                    .build()
                        }
                        // Runs only for image previews, just before the preview activity starts.
                        musicController?.startPlayback()
                        //跳转至点击的组图或者图片
                        secureActivity?.let {
                            if (params != null) {
                                CommunityMediaPreviewActivity.start(it,params)
                            }
                        }
                    }
                }

                override fun onDoubleTap(e: MotionEvent) {
                    handleLikeTouch(e)
                }

            })
            // The same helper is attached again to the ViewPager further down, so single and
            // double taps behave the same on both.
            coverImage?.let {
                attach(getContext(), it)
            }
        }
        //设置关注头像的控件
         nameView = view.findViewById(R.id.tvName)
         nameView?.setOnClickListener(this)
         // Taps on the follow area go through onClick, which clicks the follow button when it is
         // visible.
         view.findViewById<View>(R.id.follow_layout).setOnClickListener(this)
         followView = view.findViewById(R.id.followView)
         descriptionView = view.findViewById(R.id.follow_each_tip)

        val listener = object : FollowView.FollowClickListener {
            override fun onFollowClick() {
                feedBean?.let{
                    detailLayoutListener?.onFeedExposed(it)
                }
            }
        }
        followView?.setFollowClickListener(listener)

        landmarkView = view.findViewById(R.id.tvLocation)
        landmarkView?.setOnClickListener(this)
        timeView = view.findViewById(R.id.tv_time)
        countView = view.findViewById(R.id.tv_from_meipai)
        bottomBar = view.findViewById(R.id.layoutLocationTime)
        footerView = view.findViewById(R.id.locationTimeContainer)
        // Hidden in detail mode for now; refreshMusic later sets it from the time and landmark
        // views.
        footerView?.visibility = if (isDetailMode()) View.GONE else View.VISIBLE
        actionContainer = view.findViewById(R.id.from_source_layout)
        actionContainer?.setBackgroundResource(if (isDetailMode()) R.drawable.community_source_from_meipai_black_bg else R.drawable.community_source_from_meipai_bg)
        avatarView = view.findViewById(R.id.source_icon)
        // The source description text and the source icon both lead to handleSourceLinkClick.
        countView?.setOnClickListener {
            onCommentClick(it)
        }
        avatarView?.setOnClickListener {
            onCancelClick(it)
        }
        tagLayout = view.findViewById(R.id.flexIconLayout)
        avatarImage = view.findViewById<ImageView>(R.id.ivAvatar)?.apply {
            setOnClickListener(this@ImageDetailLayout)
        }
        commentCountView = view.findViewById(R.id.comment_count)
        if(commentCountView == null) {
            commentCountView = (context as Activity).findViewById(R.id.comment_count)
        }
        // With auto-hide disabled, a 32dp icon is loaded and placed above the count text with no
        // padding; if Glide clears the load, the icon is removed. The favorites view below does
        // the same but has no clear handler.
        commentCountView?.let { countView ->
            countView.setOnClickListener(this)
            if (autoHideDisabled) {
                GlideRequestsFactory.with(countView).load(R.drawable.community_detail_icon_comment).into(object : SimpleTarget<Drawable?>() {
                    override fun onResourceReady(icon: Drawable, transition: Transition<in Drawable?>?) {
                        icon.setBounds(0, 0, DensityUtils.dpToPx(32.0f), DensityUtils.dpToPx(32.0f))
                        commentCountView?.setCompoundDrawables(null, icon, null, null)
                        commentCountView?.compoundDrawablePadding = 0
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        super.onLoadCleared(placeholder)
                        commentCountView?.setCompoundDrawables(null, null, null, null)
                    }
                })
            }
        }
        favoritesCountView = view.findViewById(R.id.tv_favorites)
        if(favoritesCountView == null && activity != null) {
            favoritesCountView = activity.findViewById(R.id.tv_favorites)
        }
        favoritesCountView?.let { favorites ->
            favorites.setOnClickListener(this)
            if (autoHideDisabled) {
                GlideRequestsFactory.with(favorites).load(R.drawable.community_detail_icon_favorites).into(object : SimpleTarget<Drawable?>() {
                    override fun onResourceReady(icon: Drawable, transition: Transition<in Drawable?>?) {
                        icon.setBounds(0, 0, DensityUtils.dpToPx(32.0f), DensityUtils.dpToPx(32.0f))
                        favoritesCountView?.setCompoundDrawables(null, icon, null, null)
                        favoritesCountView?.compoundDrawablePadding = 0
                    }
                })
            }
        }
        // The arrow is shown by updateFavoritesView only when more favorites exist, and onClick
        // checks it again before opening the trends dialog.
        contentDivider = view.findViewById(R.id.iv_more_trends)
        favoritesContainer = view.findViewById(R.id.ll_trends)
        contentDivider?.setOnClickListener(this)
        var shareIv : View? = view.findViewById(R.id.share_iv)
        if(shareIv == null && activity != null) {
            shareIv = activity.findViewById(R.id.share_iv)
        }
        shareIv?.setOnClickListener(this)
        descriptionView2 = view.findViewById<DescriptionExpandTextView>(R.id.tv_description)
        titleView2 = view.findViewById(R.id.tv_title)
        countText =  view.findViewById<TextView>(R.id.tv_real_shot)
        // tv_real_shot also serves as sourceTagView. bindData shows it only for source 12, and
        // bindDescription reserves its width at the start of the text.
        sourceTagView = countText
        countText?.setOnClickListener {
            onCommentViewClick(it)
        }
        descriptionView2?.let { description ->
            description.updateInitWidth(ExpandTextView.getDefaultInitWidth())
            description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            description.setLineSpacing(DensityUtils.dpToPx(2f).toFloat(), 1.0f)
            description.isClickable = false
            description.isLongClickable = false
            description.setOnClickListener {
                onCommentExpandClick(it)
            }
            // Forwards description events under the listener's names: the expand state to
            // onLikeChanged, a topic to onTopicClick, binding to onAvatarClick, links to
            // onTextLinkClick, and exposure stats to reportExposure. Events without a feed are
            // dropped.
            description.setDescriptionListener(object : DescriptionExpandTextView.DescriptionListener {
                override fun onExpandStateChanged(feedBean: FeedBean?, isExpand: Boolean) {
                    //记录状态
                    if (feedBean == null) return
                    detailLayoutListener?.onLikeChanged(feedBean, isExpand)
                }

                override fun onTextChanged(feedBean: FeedBean?, data: String) {
                    //判空
                    if(feedBean == null){
                        return
                    }
                    //话题
                    detailLayoutListener?.onTopicClick(feedBean, data)
                }

                override fun onBound(feedBean: FeedBean?) {
                    //判空
                    if(feedBean == null){
                        return
                    }
                    //账号
                    detailLayoutListener?.onAvatarClick(feedBean)
                }

                override fun onLinkClick(feedBean: FeedBean?, linkSpan: LinkSpan?, data: String, isLink: Boolean) {
                    //判空
                    if(feedBean == null || linkSpan == null){
                        return
                    }
                    //链接
                    detailLayoutListener?.onTextLinkClick(feedBean, linkSpan, data, isLink)
                }

                override fun onStatReport(statBean: FeedStreamNewBean?, isClick: Boolean) {
                    reportExposure(statBean, isClick)
                }

            })
        }
        // The comment box gets the configured hint and length filters. etComment and the tap
        // detector are set only when the box exists.
        commentInput = findViewById(R.id.tv_say_something)
        commentInput?.hint = CommonConfigUtil.getCommentHint(R.string.publish_info_default_text)
        if (commentInput != null) {
            commentInput?.filters = ChineseLengthInputFilter.createFilters()
            commentInput?.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
                onEditorAction(v, actionId, event)
            }
            etComment = commentInput
            setupGestureDetector()
        }
        view.findViewById<TextView>(R.id.tv_single_say_something)?.let {
            it.text = CommonConfigUtil.getCommentHint(R.string.publish_info_default_text)
            it.setOnClickListener(this)
        }
        titleView = view.findViewById(R.id.tv_show_all_comment)
        titleView?.setOnClickListener(this)
        bottomDivider = view.findViewById(R.id.view_divide)
        indicatorView = view.findViewById(R.id.tv_indicator)
        indicatorMaskView = view.findViewById(R.id.indicator_mask_view)

        // The multi-image pager is wired only when the layout has the tv_indicator counter;
        // otherwise mediaPager stays null and bindFeedBean uses the single-media path.
        if (indicatorView != null) {
            // The preview uses this to report the page it shows. isInteractive marks the resulting
            // page change, so onPageSelected reports it, and the jump is not animated.
            detailHelper = object : OnPositionSelectedListener {
                override fun onPositionSelected(position: Int) {
                    if (mediaPager != null) {
                        isInteractive = true
                        mediaPager?.setCurrentItem(position, false)
                    }
                }
            }
            mediaPager = view.findViewById(R.id.vp_image)
            indicator = view.findViewById(R.id.meitu_community_multi_img_indicator)
            gestureHelper.attach(context, mediaPager)
            mediaPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                // Ignores unchanged positions and positions past the media list. Example: with 5
                // medias, selecting position 1 stores curShowMediaPos 1, shows "2/5", then moves
                // the dot indicator if it is enabled.
                private fun updatePageIndicator(position: Int) {
                    if (feedBean?.medias == null) {
                        return
                    } else if (feedBean != null && position == feedBean!!.curShowMediaPos) {
                        return
                    }
                    if (position < (feedBean?.medias?.size ?: 0)) {
                        if (feedBean != null) {
                            feedBean!!.curShowMediaPos = position
                        }
                        //更新指示器信息
                        if (indicatorView != null) {
                            indicatorView?.text = ((feedBean?.curShowMediaPos ?: 0) + 1).toString() + "/" + feedBean?.medias?.size
                        }
                        //切换小圆点指示器
                        if (indicator != null && indicator?.isEnabled == true) {
                            indicator?.onPageSelectListener?.onPageSelected(feedBean?.curShowMediaPos ?: 0)
                        }
                    }
                }

                // Needs a live activity and a media list. The host hears onFeedTapped, and the
                // view count grows, only when a listener exists. Follow visibility and the
                // indicator are refreshed, and the page event with the 1-based page number is sent
                // only for changes started through detailHelper.
                override fun onPageSelected(position: Int) {
                    if (secureActivity == null)
                        return
                    //判空
                    if(feedBean == null || feedBean?.medias == null)
                        return
                    if (detailLayoutListener != null) {
                        detailLayoutListener?.onFeedTapped(feedBean!!)
                        FeedStreamStatHelper.increaseViewCount(feedBean!!)
                    }
                    updateFollowViewVisibility()
                    val params = arrayOf(
                        EventParam.Param("media_id", feedBean?.medias?.get(position)?.media_id?.toString()),
                        EventParam.Param("feed_id", feedBean?.feed_id),
                        EventParam.Param("number", (1 + position).toString())
                    )
                    updatePageIndicator(position)
                    //进行统计
                    if (isInteractive) {
                        isInteractive = false
                        DetailViewPagerFragment.reportEvent(params)
                    }
                }
            })
        }
        tagDragLayout = view.findViewById(R.id.tag_layout)
        tagDragLayout?.setOnClickTagListener(tagDragListener)
        effectsButtonView = view.findViewById(R.id.tv_use_same_effects)
        effectsButtonView?.setOnClickListener(this)

        // The beauty-team tip stub is inflated at once; bindFeedData and pauseMedia later toggle
        // its team button and guide text.
        val beautyTeamTipView = view.findViewById<ViewStub>(R.id.stub_beauty_team_tip_left)?.inflate()
        beautyTeamView = beautyTeamTipView?.findViewById(R.id.beauty_team_tv)
        beautyTeamView?.setOnClickListener(this)
        checkPrimaryPicView = view.findViewById(R.id.check_primary_pic_btn)
        checkPrimaryPicView?.setOnClickListener(this)
        beautyGuideView = beautyTeamTipView?.findViewById(R.id.beauty_tip)
    }

    /**
     * Callback for deleteComment requests; it is built with this layout.
     */
    private val avatarListener: CommentDeleteCallback = CommentDeleteCallback(this)

    /**
     * Reply tap listener for the reply lists of both CommentViewHolder rows.
     */
    private val nameListener: CommentActionListener = CommentActionListener(this)
    private var isRvScrolling = false
    private var actionIcon: ImageView? = null
    private var likeCountView: TextView? = null
    private var commentHolderOne: CommentViewHolder? = null
    private var commentHolderTwo: CommentViewHolder? = null
    private var detailCommentHolder: DetailCommentHolder? = null
    /**
     * The getter is renamed because the explicit getEtComment() function would otherwise clash on
     * the JVM with the property's generated getter. Once bindViews has found the box, both return
     * the same EditText.
     */
    @get:JvmName("getEtCommentValue") var etComment: EditText? = null
        private set

    private var interactive = false
    private var coverUrl: String? = null
    private var itemHeight = 0

    /**
     * The divider must sit in a ConstraintLayout, since LayoutParams here resolves to
     * ConstraintLayout's. bindComments indents the first divider by 16dp when two comments show,
     * and uses 0 otherwise.
     */
    private fun setCommentLeftMargin(holder: CommentViewHolder, leftMargin: Int) {
        val params =
            (holder.dividerView.layoutParams as LayoutParams).also { it.leftMargin = leftMargin }
        holder.dividerView.layoutParams = params
    }

    private fun onCommentClick(v: View) = handleSourceLinkClick()

    private fun onCancelClick(v: View) = handleSourceLinkClick()

    /**
     * Shows the footer when the time or landmark view is a visible location entry,
     * and the bottom bar when the footer, action container or tag layout is visible.
     */
    internal fun refreshMusic() {
        // A missing tag compares as the text "null", so only views tagged locationTimeContainer
        // count. Example: a visible, tagged time view with a gone landmark shows the footer, and
        // that alone makes the bottom bar visible.
        val timeVisible =
            TextUtils.equals("locationTimeContainer".toString(), timeView?.tag.toString()) &&
                    (timeView?.visibility == View.VISIBLE)
        val landmarkVisible =
            TextUtils.equals("locationTimeContainer".toString(), landmarkView?.tag.toString()) &&
                    (landmarkView?.visibility == View.VISIBLE)
        val locationVisible = (landmarkVisible || timeVisible)
        if (locationVisible){
            footerView?.visibility = View.VISIBLE
        }else{
            footerView?.visibility = View.GONE
        }
        bottomBar?.visibility =
            if ((footerView?.visibility == View.VISIBLE) || (actionContainer?.visibility == View.VISIBLE)
                || (tagLayout?.visibility == View.VISIBLE)
            )
                View.VISIBLE
            else
                View.GONE
    }

    private fun onCommentViewClick(v: View) = onClick(v)

    /**
     * Acts only in the state that reportExposure files under the shrink total (curState 1). The
     * description is rebound with bottomSign false, the host hears onLikeChanged(false), and the
     * change is reported with "0"; the last two happen only when a listener exists.
     */
    private fun onCommentExpandClick(view: View) {
        if (this.descriptionView2?.curState == 1) {
            bindDescription(false)
            detailLayoutListener?.let { listener ->
                feedBean?.let {
                    listener.onLikeChanged(it, false)
                }
                FeedEventReporter.reportFeedTextChange(
                    feedBean?.feed_id,
                    "0",
                    FeedEventReporter.getSpmSegD(this)
                )
            }
        }
    }

    /**
     * Only the IME send action is handled. Offline, the network toast shows, false is returned and
     * the text stays. Online, the text is posted and the box is cleared at once, even though the
     * phone-binding check may still hold the request, and the host receives the text through
     * onUrlClick.
     */
    private fun onEditorAction(
        v: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (checkNetworkAvailable()) {
                val comment = v.text.toString()
                postComment(comment)
                v.text = ""
                feedBean?.let {
                    detailLayoutListener?.onUrlClick(it, comment)
                }
            } else {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Each row is inflated without attaching and then added at index 0 and 1, so the two rows come
     * before any children already in ll_comment_contain. Time labels are hidden in both rows.
     */
    private fun bindClicks(inflated: View) {
        // Create the two comment views inside the comment container and wire up their listeners
        val commentContain = inflated.findViewById<LinearLayout>(R.id.ll_comment_contain)
        val commentInflater = LayoutInflater.from(inflated.context)
        val commentInflate1 = commentInflater.inflate(
            CommentViewHolder.layoutId,
            commentContain,
            false
        )
        val commentInflate2 = LayoutInflater.from(inflated.context).inflate(
            CommentViewHolder.layoutId,
            commentContain,
            false
        )
        commentContain.addView(commentInflate1, 0)
        commentContain.addView(commentInflate2, 1)
        commentHolderOne = CommentViewHolder(commentInflate1, isDetailMode())
        commentHolderTwo = CommentViewHolder(commentInflate2, isDetailMode())
        commentHolderOne?.timeText?.visibility = View.GONE
        commentHolderTwo?.timeText?.visibility = View.GONE
        commentInflate1.setOnClickListener(clickListener)
        commentInflate2.setOnClickListener(clickListener)
        commentInflate1.setOnLongClickListener(longClickListener)
        commentInflate2.setOnLongClickListener(longClickListener)
        commentHolderOne?.contentText?.setOnLongClickListener(longClickListener)
        commentHolderTwo?.contentText?.setOnLongClickListener(longClickListener)
        commentHolderOne?.contentText?.setOnClickListener(clickListener)
        commentHolderTwo?.contentText?.setOnClickListener(clickListener)
        commentHolderOne?.imageView?.setOnClickListener(clickListener)
        commentHolderTwo?.imageView?.setOnClickListener(clickListener)
        commentText = inflated.findViewById(R.id.tvViewAllComment)
        commentText?.setOnClickListener(clickListener)
        commentHolderOne?.avatarView?.setOnClickListener(clickListener)
        commentHolderOne?.nameText?.setOnClickListener(clickListener)
        commentHolderTwo?.avatarView?.setOnClickListener(clickListener)
        commentHolderTwo?.nameText?.setOnClickListener(clickListener)
        commentHolderOne?.replyAdapter?.setReplyClickListener(nameListener)
        commentHolderTwo?.replyAdapter?.setReplyClickListener(nameListener)
    }

    /**
     * onDown returns true only while the box is unfocused, so the detector then takes the whole
     * tap and the EditText never focuses itself. A confirmed single tap goes through
     * openCommentInput, which checks login first. Once the box is focused, onDown returns false
     * and touches reach the EditText as usual.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupGestureDetector() {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            /**
             * 当按下的时候;
             * @param e The down motion event.
             * @return 当前【评论输入框】不是焦点, 返回true告诉系统此控件可以做事件处理, 否则返回false由系统再分配
             */
            override fun onDown(e: MotionEvent): Boolean {
                return !(etComment?.isFocused ?: false)
            }

            /**
             * 当轻触时;
             * @param e The up motion event that completed the first tap
             */
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                openCommentInput()
                feedBean?.let {
                    detailLayoutListener?.onDoubleTap2(it)
                }
                return true
            }
        })
        etComment?.setOnTouchListener { v, event ->
            gestureDetector?.onTouchEvent(event) ?: false
        }
    }

    /**
     * Requires a FragmentActivity host. On success the collect is reported, and a result tip shows
     * 150 ms later unless the activity is finishing or destroyed; non-activity contexts always
     * pass. Then a FeedEvent(7) carrying the folder id (0 when null) and isAlreadyFavorites false
     * is posted, followed by a FavoritesTabState in build mode. Failures are ignored.
     */
    private fun showFavoritesBuildDialog() {
        val dialog = FavoritesBuildDialogFragment.newInstance(feedBean, isDetailMode())
        dialog.setSheetMode(true)
        dialog.setFavoritesBuildListener(object :
            FavoritesBuildDialogFragment.OnFavoritesBuildListener {
            override fun onSuccess(favorites: FavoritesBean?) {
                favorites?.run {
                    FeedEventReporter.reportCollectSuccess(feedBean, this.id.toString())
                }
                val canApply = if (context is Activity) {
                    val host = context as Activity
                    if (host.isFinishing || host.isDestroyed) {
                        false
                    } else {
                        true
                    }
                } else {
                    true
                }
                if (canApply) {
                    postDelayed({
                        FavoritesResultTipsPopWindow(
                            context,
                            favorites!!,
                            R.string.meitu_community_favorites_already_text
                        ).showAtBottom(this@ImageDetailLayout)
                    }, 150)
                }
                val feedEvent = FeedEvent(7)
                feedEvent.run {
                    this.favoritesId = favorites?.id?.toLong() ?: 0L
                    this.feedBean = this@ImageDetailLayout.feedBean
                    feedId = this@ImageDetailLayout.feedBean?.feed_id
                }
                feedEvent.isAlreadyFavorites = false
                EventDispatcher.getDefault().post(feedEvent)
                EventDispatcher.getDefault().post(favorites?.let {
                    FavoritesTabState(FavoritesTabState.MODE_BUILD,
                        it
                    )
                })
            }

            override fun onFailure() {}
        })
        dialog.show((context as FragmentActivity).supportFragmentManager, "FavoritesBuildDialogFragment")
    }

    /**
     * Choosing a folder goes to the host's onFavoritesSelected. Creating one first calls
     * onReportClick, then compares the user's folder count with the configured maximum. For
     * example, with a maximum of 20, a user with 20 folders gets the toast naming 20, while one
     * with 19 gets the build dialog. The background is dimmed only for a known user with zero
     * folders.
     */
    private fun showFavoritesSelectDialog()  {
        val dialogFragment = FavoritesSelectDialogFragment.newInstance(
            AccountLoginHelper.getCurrentUid().toString(),
            context.getString(R.string.meitu_community_select_favorites),
            isDetailMode()
        )
        dialogFragment.setOnSelectOrCreateFavoritesListener(
            object : FavoritesSelectDialogFragment.OnSelectOrCreateFavoritesListener {
                override fun onFavoriteSelected(favorites: FavoritesBean?) {
                    feedBean?.let {
                        detailLayoutListener?.onFavoritesSelected(this@ImageDetailLayout, favorites, it)
                    }
                }

                override fun onCreateFavorites() {
                    feedBean?.let {
                        detailLayoutListener?.onReportClick(it)
                    }
                    val userBean = AccountLoginHelper.getCurrentUserBean()
                    if ((userBean?.favorites_count ?: 0) >= CommonConfigUtil.getMaxFavoriteFolderNum()) {
                        val tips = String.format(
                            ResourceUtils.getString(
                                R.string.meitu_community_can_create_max_favorites_format
                            ),
                            "" + CommonConfigUtil.getMaxFavoriteFolderNum()
                        )
                        ToastUtil.showShortToast(tips)
                    } else {
                        showFavoritesBuildDialog()
                    }
                }
            })
        val fragmentManager = (this.context as FragmentActivity).supportFragmentManager
        val currentUserBean = AccountLoginHelper.getCurrentUserBean()
        dialogFragment.setDimBackground(
            currentUserBean != null && currentUserBean.favorites_count == 0
        )
        dialogFragment.show(
            fragmentManager,
            "FavoritesSelectDialogFragment"
        )
    }

    /**
     * Copy and cancel are always added. Delete is added when isSkipAllowed() holds and the
     * comment's author is the cached uid, or otherwise when the feed's author is that uid. Report
     * is added when the comment's author is unknown or someone else. Example: the feed owner
     * long-pressing another user's comment gets copy, delete, report and cancel, while a third
     * user gets copy, report and cancel.
     */
    internal fun showCommentPopupMenu(
        view: View,
        tag: String,
        text: String,
        userBean: UserBean?,
        hasSelectable: Boolean
    ) {
        val context = view.context
        val popup = PopupMenu(context, view)
        val menu = popup.menu
        menu.add(
            Menu.NONE,
            R.id.community_comment_copy, Menu.NONE, R.string.copy
        )

        val currentUid = AccountLoginHelper.getCachedUid()
        if (!AccountLoginHelper.isSkipAllowed()
            || userBean == null || userBean.uid != currentUid
        ) {
            feedBean?.let {
                if (it.user != null && it.user.uid == currentUid) {
                    menu.add(
                        Menu.NONE,
                        R.id.community_comment_delete_comment, Menu.NONE, R.string.delete
                    )
                }
            }
        } else {
            menu.add(
                Menu.NONE,
                R.id.community_comment_delete_comment, Menu.NONE, R.string.delete
            )
        }
        if (userBean == null || currentUid != userBean.uid) {
            menu.add(
                Menu.NONE,
                R.id.community_comment_report, Menu.NONE, R.string.meitu_community__feed_report
            )
        }
        menu.add(
            Menu.NONE,
            R.id.community_comment_cancel, Menu.NONE, R.string.meitu_cancel
        )
        // The tag argument becomes the root comment id for delete and report, and hasSelectable
        // becomes isAt.
        popup.setOnMenuItemClickListener { onCommentMenuItemClick(context, text, this,
            hasSelectable, tag, it) }
        popup.show()
    }
    private var commentHolder: DetailCommentHolder? = null
    private var secondCommentHolder: DetailCommentHolder? = null
    private val visibleRect = Rect()
    private var progressDialog: CommonProgressDialog? = null
    private var mediaPlayer: MediaInfo.PlayerListener? = null
    private var currentPosition2: Int = 0

    /**
     * Without a listener both values fall back, to 0 and false, and are still pushed to the like
     * and follow views.
     */
    private fun refreshLikeAndFollow() {
        likeCount = detailLayoutListener?.displayMode ?: 0
        hotExposed = feedBean?.let { detailLayoutListener?.isFavorite(it) } ?: false

        likeView?.setPageInfo(likeCount, hotExposed)
        followView?.setHotExpose(hotExposed)
    }

    /**
     * The player is hidden first, so a reused layout that showed a video switches to the cover.
     * With no feed, media or url, the cover image is left as it was.
     */
    private fun bindCover() {
        if (videoPlayer?.visibility != View.GONE) {
            videoPlayer?.visibility = View.GONE
        }

        val feed = feedBean ?: return
        val internalMedia = feed.media ?: return
        val downloadedUrl = internalMedia.url ?: return
        loadCoverImage(coverImage, downloadedUrl, false, internalMedia.ratio)
    }

    /**
     * Compact rows use the black layout in detail mode. Avatar and name open the commenter's
     * profile with the row index (uid 0 when missing); any other part sends onCommentClick with
     * that index.
     */
    private fun initCommentHolders(cellView: View) {
        val commentContainer = cellView.findViewById<LinearLayout>(
                R.id.ll_comment_contain)
        val firstCommentView = LayoutInflater.from(cellView.context).inflate(
                if (isDetailMode())
                    DetailCommentHolder.getSimpleBlackLayoutRes()
                else
                    DetailCommentHolder.getSimpleLayoutRes()
                , commentContainer, false
        )
        val secondCommentView = LayoutInflater.from(cellView.context).inflate(
                if (isDetailMode())
                    DetailCommentHolder.getSimpleBlackLayoutRes()
                else
                    DetailCommentHolder.getSimpleLayoutRes()
                ,
                commentContainer, false)
        commentContainer.addView(firstCommentView, 0)
        commentContainer.addView(secondCommentView, 1)
        commentHolder = DetailCommentHolder(firstCommentView)
        secondCommentHolder = DetailCommentHolder(secondCommentView)
        val firstListener = View.OnClickListener { v ->
            if (v.id == R.id.iv_avatar || v.id == R.id.tv_name) {
                openProfile(feedBean?.comments?.get(0)?.user?.uid
                        ?: 0, 0, true)
            } else {
                feedBean?.let { detailLayoutListener?.onCommentClick(it, 0) }
            }
        }
        val secondListener = View.OnClickListener { v ->
            if (v.id == R.id.iv_avatar || v.id == R.id.tv_name) {
                openProfile(feedBean?.comments?.get(1)?.user?.uid
                        ?: 0, 1, true)
            } else {
                detailLayoutListener?.let { listener ->
                    feedBean?.let { listener.onCommentClick(it, 1) }
                }
            }
        }
        firstCommentView.setOnClickListener(firstListener)
        commentHolder?.nameView?.setOnClickListener(firstListener)
        commentHolder?.avatarView?.setOnClickListener(firstListener)
        commentHolder?.tvContent?.setOnClickListener(firstListener)
        secondCommentView.setOnClickListener(secondListener)
        secondCommentHolder?.nameView?.setOnClickListener(secondListener)
        secondCommentHolder?.avatarView?.setOnClickListener(secondListener)
        secondCommentHolder?.tvContent?.setOnClickListener(secondListener)
    }

    /**
     * When isSkipAllowed() holds, the entry is reported, the box takes focus and the keyboard is
     * requested. Otherwise login starts, which requires an Activity context.
     */
    private fun openCommentInput() {
        if (AccountLoginHelper.isSkipAllowed()) {
            FeedEventReporter.reportCommentEntry(feedBean, true)
            commentInput?.requestFocus()
            val imm = context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT)
        } else {
            AccountLoginHelper.loginWithDefaultTag(context as Activity, 3)
        }
    }

    /**
     * For source 12 the text gets a prefix of spaces about as wide as countText. Example: a 90px
     * label with 10px spaces gives round(9) + 1 = 10 spaces. Before measurement the width is 0, so
     * the call reposts itself and returns. The contains check keeps a second bind from adding the
     * prefix again. Without a paint, a space counts as 1px.
     */
    private fun bindDescription(bottomSign: Boolean) {
        val feedBean = this.feedBean ?: return
        if (feedBean.source == 12) {
            if (countText != null) {
                if (countText!!.measuredWidth == 0) {
                    // Measure pass not done yet: retry once the view is laid out
                    countText!!.post { bindDescription(bottomSign) }
                    return
                } else {
                    val paddingWidth = countText!!.measuredWidth.toFloat()
                    val paint = descriptionView2?.paint
                    val charWidth = if (descriptionView2 != null && paint != null) descriptionView2!!.paint.measureText(" ") else 1f
                    val count = Math.round(paddingWidth / charWidth) + 1
                    var padding = ""
                    for (i in 0 until count) {
                        padding += " "
                    }
                    if (!feedBean.text.contains(padding))
                        feedBean.text = padding + feedBean.text
                }
            }
        }
        // The view is passed to its own bindDescription, together with the auto-hide flag and the
        // list position stored by bindFeed.
        descriptionView2?.let { descriptionView2?.bindDescription(it, feedBean, bottomSign, autoHideDisabled, currentPosition2) }
    }

    /**
     * A player already set to the same non-empty url returns at once, so rebinding the same video
     * does not restart it. Detail mode clips the player to rounded 4dp corners. The prepared
     * listener is whatever setPrepareListener stored, so that call must come first.
     */
    private fun bindVideo() {
        val feed = feedBean ?: return
        val media = feed.media ?: return
        if (videoPlayer != null) {
            val originUri = videoPlayer!!.videoUri
            if (!TextUtils.isEmpty(originUri) && originUri == media.url) {
                return
            }
            if (videoPlayer?.visibility != View.VISIBLE) {
                videoPlayer?.visibility = View.VISIBLE
            }
        }
        if (isDetailMode()) {
            videoPlayer?.outlineProvider = RoundOutlineProvider(DensityUtils.dpToPx(4f).toFloat())
            videoPlayer?.clipToOutline = true
        }
        videoPlayer?.setOnPreparedListener(mediaPlayer)
        videoPlayer?.setMedia(media)
        videoPlayer?.setFeedBean(feedBean)
        videoPlayer?.setDisableAutoStart(isAttached)
        // Type 37 feeds with detail info stop looping, so completion reaches onVideoPause and its
        // overlay.
        if (feed.type == 37) {
            if (feed.detailInfo != null) {
                videoPlayer?.setLooping(false)
            }
        }
        videoPlayer?.setOnCompletionListener { mediaInfo -> onVideoPause(mediaInfo) }
        videoPlayer?.setLayoutModeOnly(1)
        if (isDetailMode()) {
            // Detail mode fits the video to the screen width minus 32dp and caps the height at
            // 434dp, keeping the aspect ratio. Example: 1080px screen at density 3 gives fitWidth
            // 984. A 1000x2000 video gives fitHeight 1968, above the 1302px cap, so the width
            // becomes 1000 / 2000 * 1302 = 651.
            val largestHeight = DensityUtils.dpToPxInt(434f)
            val fitWidth = DensityUtils.getScreenWidth() -
                    DensityUtils.dpToPxInt(32f)
            val fitHeight = (fitWidth * 1f / media.width * media.height).toInt()
            if (fitHeight > largestHeight) {
                val displayWidth = (media.width * 1f / media.height * largestHeight).toInt()
                val layoutParams = imageContainer?.layoutParams
                if (null != layoutParams) {
                    layoutParams.width = displayWidth
                    layoutParams.height = largestHeight
                }
                imageContainer?.setLayoutParams(layoutParams)
                videoPlayer?.setViewSize(displayWidth, largestHeight)
                videoPlayer?.playVideo(media.media_id.toString(), media.url, media.dispatch_video,
                        displayWidth, largestHeight, if (feedBean != null) feedBean!!.feed_id
                        ?: "0" else "0",
                        detailLayoutListener?.displayMode
                        ?: 0)
            } else {
                val layoutParams = imageContainer?.layoutParams
                if (null != layoutParams) {
                    layoutParams.width = fitWidth
                    layoutParams.height = fitHeight
                }
                imageContainer?.setLayoutParams(layoutParams)
                videoPlayer?.setViewSize(fitWidth, fitHeight)
                videoPlayer?.playVideo(media.media_id.toString(), media.url, media.dispatch_video,
                        fitWidth, fitHeight, if (feedBean != null) feedBean!!.feed_id
                        ?: "0" else "0",
                        detailLayoutListener?.displayMode
                        ?: 0)
            }
        } else {
            // Feed-stream pages size the player to the full screen width and the media's
            // imageDisplayHeight; the feed id falls back to "0".
            videoPlayer?.playVideo(media.media_id.toString(), media.url, media.dispatch_video,
                    DensityUtils.getScreenWidth(),
                    media.imageDisplayHeight,
                    if (feedBean != null) feedBean!!.feed_id ?: "0" else "0",
                    detailLayoutListener?.displayMode
                    ?: 0)
        }
        // Without a thumb the cover turns black. A thumb loads as a thumbnail, which skips the
        // extra ratio-based load that bindCover gets.
        val coverView = videoPlayer?.showCoverView()
        val thumb = media.thumb
        if (thumb.isNullOrEmpty()) {
            coverView?.setImageDrawable(ColorDrawable(Color.BLACK))
        } else {
            loadCoverImage(coverView, thumb, true, media.ratio)
        }
    }

    /**
     * 视频暂停时上报并显示暂停视图
     */
    private fun onVideoPause(player: MediaInfo): Boolean {
        if (adVideoView != null) {
            if (feedBean?.detailInfo != null) {
                ReportHelper.reportPlay(
                    feedBean?.report,
                    feedBean?.videoPauseTrackingBean?.urls,
                    "13002",
                    (player.duration / 1000).toInt(),
                    player.currentPosition / 1000.0f
                )
            }
            adVideoView?.visibility = VISIBLE
            videoPlayer?.pause()
        }
        return false
    }

    /**
     *仅限明确指明博主UserId进入主态页
     */
    private fun openProfile(userId: Long, position: Int, isCurrentMain: Boolean) {
        feedBean?.run {
            detailLayoutListener?.onLocationOpened(this, position, isCurrentMain)
        }
        UserHelper.startUserMainActivity(context, userId)
    }

    private fun isDetailMode() = currentPosition == 2

    /**
     * 更新评论
     */
    private fun updateCommentCount() {
        val commentCount = feedBean?.comment_count ?: 0L
        commentCountView?.run {
            text = if (commentCount > 0) {
                if (isChineseLargeScreen() && autoHideDisabled) {
                    "${BaseApplication.getApplication().resources.getString(R.string.account_comment)}·${NumberFormatter.formatCountWithPlus(
                        commentCount)}"
                } else {
                    NumberFormatter.formatCountWithPlus(commentCount)
                }
            } else {
                if (autoHideDisabled) BaseApplication.getApplication().resources.getString(R.string.account_comment) else null
            }
        }
        if (isCompactLayout()) {
            titleView?.visibility = if (feedBean?.comments == null) GONE else {
                if (commentCount > 2) {
                    VISIBLE
                } else {
                    GONE
                }
            }
            if (feedBean?.comments != null && commentCount > 2) {
                val countText = NumberFormatter.formatCount(commentCount)
                val resId = if (autoHideDisabled && !isCompactLayout()) R.string.community_detail_single_item_all_comment
                else R.string.community_detail_show_all_comment
                titleView?.text = context.getString(resId, countText)
            }
        } else {
            val showAllComments = !feedBean?.comments.isNullOrEmpty() && commentCount > 0 && isDetailMode()
            titleView?.visibility = if (showAllComments) VISIBLE else GONE
            if (showAllComments) {
                val countText = NumberFormatter.formatCountWithPlus(commentCount)
                titleView?.text = context.getString(R.string.community_detail_show_all_comment, countText)
            }
            // The full layout's view-all line needs a non-empty preview list and more than 2
            // comments, and its text is set outside detail mode.
            commentText?.run {
                visibility = if (!feedBean?.comments.isNullOrEmpty() && commentCount > 2) {
                    if (!isDetailMode()) {
                        val countText = NumberFormatter.formatCountWithPlus(commentCount)
                        text = this@ImageDetailLayout.context.getString(R.string.community_detail_show_all_comment, countText)
                    }
                    VISIBLE
                } else {
                    GONE
                }
            }
        }
    }

    /**
     * True only when a follow view exists and its state is neither UN_FOLLOW nor BE_FOLLOWED.
     */
    private fun getFollowStatus(): Boolean {
        followView?.run {
            return !(state == FollowView.FollowState.UN_FOLLOW || state == FollowView.FollowState.BE_FOLLOWED)
        }
        return false
    }

    internal fun getMainThreadHandler() = mainThreadHandler.value

    /** Closes the comment input after a post: its text is cleared and the keyboard hidden. */
    internal fun dismissPopups() {
        val input = commentInput ?: return
        input.setText("")
        input.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(input.windowToken, 0)
    }

    /**
     * 获取当前界面所在的Activity
     */
    private fun getSecureContextForUI(): AppCompatActivity? {
        // Callers treat null as "no usable host" and stop.
        return ActivityUtils.getAppCompatActivity(this)
    }

    /**
     * Only the holder pair that bindViews created gets bound; the other binder returns at once
     * because its holders are null.
     */
    private fun refreshTags() {
        if (isCompactLayout()) {
            bindComments2()
        } else {
            bindComments()
        }
    }

    /**
     * 处理各种信息显隐信息
     */
    private fun refreshVisibility() {
        val text = feedBean?.text
        if (isDetailMode()) {
            descriptionView2?.setExpandTextColor(0xFF575D66.toInt())
        }
        if (feedBean?.feedTitle.isNullOrEmpty()) {
            titleView2?.visibility = GONE
            descriptionView2?.hasTitle = false
        } else {
            titleView2?.text = feedBean?.feedTitle
            titleView2?.visibility = VISIBLE
            descriptionView2?.hasTitle = true
        }
        val layoutParams = descriptionView2?.layoutParams as LayoutParams
        text.isNullOrEmpty().run {
            if (this) {
                if (feedBean?.source == 12) {
                    layoutParams.goneTopMargin = DensityUtils.dip2px(10f)
                    bindDescription(feedBean?.curState != 2)
                } else {
                    descriptionView2?.text = null
                    descriptionView2?.run {
                        (layoutParams as LayoutParams).goneTopMargin = 0
                    }
                }
            } else {
                layoutParams.goneTopMargin = DensityUtils.dip2px(10f)
                bindDescription(feedBean?.curState != 2)
            }
        }
    }

    /**
     * 绑定图文详情数据
     */
    private fun bindFeedData() {
        bindSourceInfo()
        drawActiveIconView()
        feedBean.let { feedBean ->
            //插入陆标
            val location = feedBean?.location
            if (location.isNullOrEmpty() && feedBean?.landmark == null) {
                landmarkView?.visibility = GONE
            } else {
                landmarkView?.visibility = VISIBLE
                val landmark = feedBean?.landmark
                if (landmark != null) {
                    landmarkView?.text = landmark.name
                    landmarkView?.run {
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.community_detail_landmark_icon, 0, 0, 0)
                    }
                } else if (!location.isNullOrEmpty()) {
                    landmarkView?.text = location
                    landmarkView?.run {
                        if (!isDetailMode()) {
                            if (feedBean?.type == 3)
                                setCompoundDrawablesWithIntrinsicBounds(R.drawable.community_detail_locatin_icon_black, 0, 0, 0)
                            else
                                setCompoundDrawablesWithIntrinsicBounds(R.drawable.community_detail_locatin_icon, 0, 0, 0)
                        } else {
                            setCompoundDrawablesWithIntrinsicBounds(R.drawable.community_detail_locatin_icon_black, 0, 0, 0)
                        }
                    }
                }
            }
            //发布时间
            val role = detailLayoutListener?.run {
                displayMode
            } ?: 0
            val createTIme = feedBean?.create_time ?: 0L
            if (role == 1 && !TimeFormatter.isWithinThreeDays(createTIme, System.currentTimeMillis() / 1000)) {
                timeView?.visibility = GONE
            } else {
                timeView?.text = TimeFormatter.formatRelativeTime(createTIme)
                timeView?.visibility = VISIBLE
            }
        }
        refreshVisibility()
        commentInput?.run {
            visibility = if (feedBean?.isShownComment() == true) VISIBLE else GONE
            setText(feedBean?.cacheComment)
        }

        refreshMedia()

        val origin_feed_id = feedBean?.origin_feed?.feed_id
        val showBeautyTeamView = feedBean?.media?.bt_type == 5

        // A feed with an origin shows only the check-original button. Otherwise the effects button
        // shows when MathRange(1, 4) contains bt_type, and the team button shows for bt_type 5.
        // The guide appears only together with the team button while hasLoadedComments is set, and
        // each showing clears the config flag and stores one more count in preferences.
        if (!TextUtils.isEmpty(origin_feed_id)) {
            checkPrimaryPicView?.visibility = VISIBLE
            effectsButtonView?.visibility = GONE
            beautyTeamView?.visibility = GONE
            beautyGuideView?.visibility = GONE

        } else {
            checkPrimaryPicView?.visibility = GONE

            effectsButtonView?.run {
                val btType = feedBean?.media?.bt_type
                if (btType != null && MathRange(1, 4).contains(btType)) {
                    visibility = VISIBLE
                    text = feedBean?.media?.bt_text
                } else {
                    visibility = GONE
                }

                if (isDetailMode()) {
                    setBackgroundResource(R.drawable.meitu_app__bg_use_same_effects_black)
                } else {
                    setBackgroundResource(R.drawable.meitu_app__bg_use_same_effects)
                }
            }
            beautyTeamView?.visibility = if (showBeautyTeamView) VISIBLE else GONE
            if (hasLoadedComments && showBeautyTeamView) {
                beautyGuideView?.visibility = VISIBLE
                CommonConfigUtil.setBeautyTeamGuideShow(false)
                PreferenceUtils.putIntNamed(BaseApplication.getApplication().applicationContext,
                                            "COMMON_CONFIG",
                                            "KEY_BEAUTY_TEAM_GUIDE_SHOW_TIMES",
                                            CommonConfigUtil.getBeautyTeamGuideShowTimes() + 1)

            } else {
                beautyGuideView?.visibility = GONE
            }
        }
        refreshMusic()
    }

    /**
     * Compact unless auto-hide is disabled outside detail mode. Example: page_type 0 gives the
     * full rows, 1 and 2 give compact rows, and no attributes at all also gives compact rows.
     */
    private fun isCompactLayout(): Boolean {
        return currentPosition == 2 || !autoHideDisabled
    }

    /**
     * 更新点赞数
     *
     */
    private fun updateFavoritesView() {
        feedBean?.run {
            val count = favorites_count
            if (autoHideDisabled) {
                favoritesCountView?.run {
                    text = if (count > 0) {
                        if (isChineseLargeScreen()) {
                            "${BaseApplication.getApplication().resources.getString(R.string.meitu_community_favorites)}·${NumberFormatter.formatCountWithPlus(
                                count)}"
                        } else {
                            NumberFormatter.formatCountWithPlus(count)
                        }
                    } else {
                        BaseApplication.getApplication().resources.getString(R.string.meitu_community_favorites)
                    }
                }
                var hasMoreFavorites = false
                favorites_items?.let {
                    if (it.size > 2) {
                        hasMoreFavorites = true
                    }
                }
                if (has_more_favorites == 1) {
                    hasMoreFavorites = true
                }

                contentDivider?.visibility = if (hasMoreFavorites) VISIBLE else GONE

            } else {
                favoritesCountView?.text = if (count > 0) NumberFormatter.formatCountWithPlus(count) else ""
            }
        }
    }

    /**
     * Opens the store page for the package in a new task from the live activity; without one
     * nothing happens.
     */
    private fun openMarket(pkg: String) {
        val appMarketUri = Uri.parse("market://details?id=$pkg")
        val intent = Intent(Intent.ACTION_VIEW, appMarketUri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val activity = getSecureContextForUI()
        activity?.run {
            activity.startActivity(intent)
        }
    }

    private var isCommentShown: Boolean = false

    private var isFirstLayout: Boolean = false

    private var landmarkTextView: TextView? = null

    private var fromPage: String? = null

    private var videoFrame: FrameLayout? = null

    private var autoIsPlaying = false

    private var mediaInfo: MediaInfo? = null

    private var descView: TextView? = null

    private val doubleTapDetector = DoubleTapDetector()

    private val fade = Fade()

    /**
     * Full-layout binder. Both rows hide when there are no comments. With one comment only the
     * first row shows, with no divider indent. With two, both show and the first divider is
     * indented 16dp.
     */
    private fun bindComments() {
        if (commentHolderOne == null || commentHolderTwo == null) return
        val comments = feedBean?.comments
        if (comments.isNullOrEmpty()) {
            commentHolderOne?.itemView?.visibility = View.GONE
            commentHolderTwo?.itemView?.visibility = View.GONE
            return
        }
        commentHolderOne?.itemView?.visibility = View.VISIBLE
        commentHolderOne?.bindFeedBean(feedBean!!)
        commentHolderOne?.bindComment(context, comments[0], true, 1)
        if (comments.size >= 2) {
            commentHolderTwo?.bindFeedBean(feedBean!!)
            commentHolderTwo?.itemView?.visibility = View.VISIBLE
            commentHolderTwo?.bindComment(context, comments[1], true, 1)
            setCommentLeftMargin(commentHolderOne!!, DensityUtils.dpToPx(16f))
            setCommentLeftMargin(commentHolderTwo!!, 0)
        } else {
            setCommentLeftMargin(commentHolderOne!!, 0)
            commentHolderTwo?.itemView?.visibility = View.GONE
        }
    }

    /**
     * Stops without a live activity, source info or link, and reports the click with the link's id
     * query parameter first. A link whose scheme passes the first check goes to CommandDispatcher.
     * One whose scheme passes the second check asks for confirmation, reporting 0 on cancel and 1
     * on open. Every other link also goes to CommandDispatcher with the activity.
     */
    private fun handleSourceLinkClick() {
        val activity = getSecureContextForUI() ?: return
        if (feedBean == null || feedBean?.source_info == null) return
        val sourceLink = feedBean?.source_info?.link
        if (sourceLink.isNullOrEmpty()) return
        val uri = Uri.parse(sourceLink) ?: return
        FeedEventReporter.reportMeipaiClick(feedBean!!, uri.getQueryParameter("id"), feedBean?.source_info?.name)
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
                        // getApplicationInfo throws NameNotFoundException when the target package
                        // is missing, which sends the user to the store page instead. The intent
                        // is pinned to that package only when the scheme equals the literal
                        // exactly, and an ActivityNotFoundException also falls back to the store
                        // page.
                        try {
                            activity.packageManager?.getApplicationInfo("com.renvozo.meipaimv", 0)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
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

    /**
     * Reached through postExposure, which runs it on the view's message queue.
     */
    private fun increaseFavoritesCount() {
        val bean = feedBean
        bean?.favorites_count = (bean?.favorites_count ?: 0L) + 1L
        updateFavoritesView()
    }

    /**
     * Builds "user + to text + ' folder '" with two spans: [0, user length) for the user and [user
     * plus to-text length, total length) for the folder. Example: the user "Ann" and a 4-character
     * to text give 0..3 and 7..end. Line breaks in folder names become spaces. The folder span
     * reports onMediaChanged with the row, logs the click and opens that folder's page.
     */
    private fun bindFavoritesTrend(textView: TextView, favoritesTrendsBean: FavoritesTrendsBean, clickPosition: Int) {
        val toXXX = BaseApplication.getApplication().resources.getString(R.string.meitu_community_favorites_trends_to_text)
        var transformedText: CharSequence = toXXX
        val userName = favoritesTrendsBean.userBean.screen_name
        val favoritesName = " " + favoritesTrendsBean.favoritesBean.name.replace("\n".toRegex(), " ") + " "
        val linkSpans = ArrayList<LinkSpan>()
        var linkSpan = LinkSpan(userName)
        linkSpan.setRange(LinkRange(0, userName.length))
        linkSpan.setTextColor(Color.parseColor("#2c2e30"))
        linkSpan.setPressedTextColor(Color.parseColor("#2c2e30"))
        linkSpan.setTextStyle(0)
        val linkClickListener = LinkClickListener(clickPosition)
        linkSpan.setClickListener(linkClickListener)
        linkSpans.add(linkSpan)
        val bindedUserName = userName + toXXX
        val totalText = bindedUserName + favoritesName
        linkSpan = LinkSpan(favoritesName)
        linkSpan.setRange(LinkRange(bindedUserName.length, totalText.length))
        linkSpan.setTextColor(Color.parseColor("#FF6187C6"))
        linkSpan.setPressedTextColor(Color.parseColor("#FF6187C6"))
        val listener = object : LinkSpan.ClickSpanListener {
            override fun onSpanClick(link: LinkSpan, text: String) {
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
            transformedText = LinkTextBuilder.create(context, totalText).addLinks(linkSpans).build()
        }
        textView.text = transformedText
        LinkTextBuilder.applyTo(textView, 1)
    }

    /**
     * The container's first two children must be TextViews. Two or more items bind only the first
     * two. One item shows the first row and hides the second. No items hides the container.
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
     * The screen-sized image loads at original size, while a base thumbnail taken only from the
     * cache stands in until it arrives. Full covers also get FeedImageViewHolder's ratio-based
     * thumbnail. A null view is ignored.
     */
    private fun loadCoverImage(imageView: ImageView?, coverUrl: String, isThumbnail: Boolean, ratio: Float) {
        if (imageView == null) {
            return
        }
        imageView.background = null
        // The cached small thumbnail shows while the screen-sized image loads
        Glide
                .with(context)
                .load(ImageThumbnailUtils.getScreenThumbnailUrl(coverUrl))
                .thumbnail(
                        Glide.with(context)
                                .load(ImageThumbnailUtils.getBaseThumbnailUrl(coverUrl))
                                .apply(RequestOptions().onlyRetrieveFromCache(true))
                )
                .override(Target.SIZE_ORIGINAL)
                .into(imageView)
        if (!isThumbnail) {
            FeedImageViewHolder.loadThumbnail(coverUrl, ratio, imageView, true)
        }

    }

    /**
     * Only a feed whose hasSourceInfo() holds and that has source_info shows the row, with its
     * desc text and icon.
     */
    private fun bindSourceInfo() {
        val sourceInfo = feedBean?.source_info
        if (feedBean == null || !feedBean!!.hasSourceInfo() || sourceInfo == null) {
            actionContainer?.visibility = View.GONE
        } else {
            actionContainer?.visibility = View.VISIBLE
            countView?.text = sourceInfo.desc
            avatarView?.let {
                Glide.with(context).load(sourceInfo.icon).into(it)
            }
        }
    }

    private var pendingPosition: Int = 0

    /**
     * Binds the author's pendants and narrows the name to make room. Example: a 600px name
     * dimension, 120px of pendants and 20dp at 3x (60px) leave a 420px maximum. bindFeed posts
     * this on nameView, so it runs after layout.
     */
    private fun scrollToTop() {
        val maxWidth: Int? = pendantLayout?.bindPendants(feedBean?.user?.pendants, feedBean?.feed_id ?: "", "${feedBean?.user?.uid}")
        // With no pendants (null or 0 width), the name's max width is lifted again.
        if (maxWidth != null && maxWidth > 0) {
            nameView?.maxWidth = (resources.getDimension(R.dimen.community_detail_user_name_width) - maxWidth - DensityUtils.dpToPx(20f)).toInt()
        } else {
            nameView?.maxWidth = Int.MAX_VALUE
        }
    }

    private fun hideLandmarkView() {
        landmarkView?.visibility = View.GONE
    }

    /**
     * The host hears onTagSelected before the click is reported and the tag page opens.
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
     * Own feeds show the more icon with no text, padded 2× and 1× LAYOUT_FLAGS, e.g. 60 and 30 px;
     * other feeds show the share icon and text, padded 60 and 60. When the status bar is
     * supported, the item at position 0 gets the status bar height plus LAYOUT_FLAGS as its top
     * margin, and any other item gets 0, so a reused view is reset.
     */
    private fun updateMoreButton() {
        if (moreButton == null) {
            return
        }
        if (isCurrentUserFeed()) {
            moreButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.community_icon_single_item_more_white_shadow_new, 0, 0, 0)
            moreButton?.setText("")
            moreButton?.setPadding(LAYOUT_FLAGS * 2, 0, LAYOUT_FLAGS, 0)
        } else {
            moreButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.community_video_detail_share_icon, 0, 0, 0)
            moreButton?.setText(
                    moreButton!!.getResources().getString(R.string.share)
            )
            moreButton?.setPadding(LAYOUT_FLAGS * 2, 0, LAYOUT_FLAGS * 2, 0)
        }
        if (StatusBarUtils2.isStatusBarSupported() && feedBean != null) {
            val params: ViewGroup.MarginLayoutParams = moreButton?.layoutParams as ViewGroup.MarginLayoutParams
            // 第一个
            if (feedBean != null && feedBean?.position == 0) {
                params.topMargin = StatusBarUtils2.getStatusBarHeight() + LAYOUT_FLAGS
            } else {
                params.topMargin = 0
            }
            moreButton?.layoutParams = params
        }
    }

    /**
     * A new adapter is built on every call and given the tag listener, the host and the feed data,
     * then the saved page is restored. Single-media views are hidden only when an image container
     * exists.
     */
    private fun initMediaPager() {
        if (mediaPager == null) {
            return
        }
        if (imageContainer != null) {
            coverImage?.visibility = GONE
            videoPlayer?.visibility = GONE
        }
        mediaAdapter = MediaPagerAdapter2(context, false, false, resumed = hasLoadedComments)
        mediaAdapter?.setDragListener(tagDragListener)
        mediaAdapter?.setDetailListener(detailLayoutListener)
        mediaAdapter?.setFeedData(feedBean, feedBean?.medias, feedBean?.user, feedBean?.curShowMediaPos ?: 0)
        mediaPager?.adapter = mediaAdapter
        mediaPager?.currentItem = feedBean?.curShowMediaPos ?: 0
        updateMediaIndicator()
        preloadNextImage()
    }

    private fun setIvTitleMore(o2: View) {
        avatarContainer = o2;
        o2?.setOnClickListener(this)
    }
    private val commentTextHelper: AtMentionHelper? get() = mCommentTextHelper // the helper init builds

    /**
     * Compact binder. A comment span opens the comment's media in the preview after the host hears
     * onCommentReply, and a first media of type 4 turns off download, screenshot and watermark.
     * Nothing opens without a live activity, and the builder chain returns early when there is no
     * feed. The second row shows only when there are two or more comments.
     */
    private fun bindComments2() {
        if (commentHolder == null || secondCommentHolder == null)
            return
        if (!isDetailMode() && autoHideDisabled) {
            commentHolder?.avatarView?.visibility = VISIBLE;
            secondCommentHolder?.avatarView?.visibility = VISIBLE;
        } else {
            commentHolder?.avatarView?.visibility = GONE;
            secondCommentHolder?.avatarView?.visibility = GONE;
        }
        val comments = feedBean?.comments
        if (null == comments || comments.isEmpty()) {
            commentHolder?.itemView?.visibility = GONE;
            secondCommentHolder?.itemView?.visibility = GONE;
            return
        }
        commentHolder?.itemView?.visibility = VISIBLE;
        //第一条评论
        val commentBean = comments[0];
        commentHolder?.bind(getContext(), commentBean, object :
                LinkSpan.ClickSpanListener {
            override fun onSpanClick(link: LinkSpan, clickedText: String) {
                val activity = getSecureContextForUI() ?: return
                feedBean?.let {
                    detailLayoutListener?.onCommentReply(it, commentBean, 0)
                }

                val medias = commentBean.medias
                val builder = MediaPreviewLaunchParam.Builder(1, medias)
                if (!medias.isNullOrEmpty() && medias[0] != null && medias[0].type == 4) {
                    builder.setDownloadEnable(false).setNeedScreenShot(false).setNeedWaterMark(false)
                }
                val param = builder
                        .setUser(commentBean.originalUser)
                        .setFeedBean(feedBean ?: return)
                        .setCommentID(commentBean.comment_id)
                        .build()
                FeedStreamStatHelper.currentHelper?.setReportSuppressed(true)
                CommunityMediaPreviewActivity.start(activity, param)
            }

        }, commentTextHelper)
        //第二条评论
        if (comments.size >= 2) {
            val commentBeanTwo = comments[1];
            secondCommentHolder?.itemView?.visibility = VISIBLE;
            secondCommentHolder?.bind(getContext(), commentBeanTwo, object :
                    LinkSpan.ClickSpanListener {
                override fun onSpanClick(link: LinkSpan, clickedText: String) {
                    val activity = getSecureContextForUI() ?: return
                    feedBean?.let {
                        detailLayoutListener?.onCommentReply(it, commentBeanTwo, 1)
                    }
                    val medias = commentBeanTwo.medias
                    val builder = MediaPreviewLaunchParam.Builder(1, medias)
                    if (!medias.isNullOrEmpty() && medias[0] != null && medias[0].type == 4) {
                        builder.setDownloadEnable(false).setNeedScreenShot(false).setNeedWaterMark(false)
                    }
                    val param = builder
                            .setUser(commentBeanTwo.originalUser)
                            .setFeedBean(feedBean ?: return)
                            .setCommentID(commentBeanTwo.comment_id)
                            .build()
                    FeedStreamStatHelper.currentHelper?.setReportSuppressed(true)
                    CommunityMediaPreviewActivity.start(activity, param)
                }

            }, commentTextHelper)
        } else {
            secondCommentHolder?.itemView?.visibility = GONE
        }
    }

    /**
     * Captures the media now and applies its tags after a post, once the drag layout has been
     * measured. A missing media passes null tags and a size of 0.
     */
    private fun refreshMedia() {
        tagDragLayout?.let { dragLayout ->
            val data: FeedMedia? = feedBean?.media
            val dragList = data?.tagList
            dragLayout.post {
                tagDragLayout?.updateTags(dragList, data?.width ?: 0, data?.height ?: 0)
            }
        }
    }

    private fun isMoreIconVisible(): Boolean {
        return (!autoHideDisabled
                && moreImage != null)
    }

    /**
     * True only when the feed has a user, isSkipAllowed() holds, and the user's uid equals the
     * current uid.
     */
    private fun isCurrentUserFeed(): Boolean {
        if (feedBean == null || feedBean!!.user == null) {
            return false
        }
        return AccountLoginHelper.isSkipAllowed() && (feedBean?.user
                ?: return false).uid == AccountLoginHelper.getCurrentUid()
    }

    /**
     * A false result has already shown the network toast, so callers only need to stop.
     */
    private fun checkNetworkAvailable(): Boolean {
        return if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            false
        } else {
            true
        }
    }

    /**
     * reportExposure stores the layout's top here on its first measurement and uses it to compute
     * how far the item has moved since.
     */
    private var lastMeasuredWidth = 0
    private var initialHeight = 0
    private var headerHandler: OnRefreshListener? = null
    /**
     * Set when a video opens in the preview; resumeMedia clears it and restarts the player once.
     */
    private var commentsEnabled = false

    /**
     * The row index comes from view identity, as in handleCommentLongClick. Avatar and name taps
     * report the 1-based row and open the profile. Image taps notify the host, then open the
     * preview unless the drawable is missing or a NinePatch placeholder. All other views,
     * including the view-all line with index -1, go to onCommentClick.
     */
    private fun handleItemClick(itemView: View) {
        if (RapidActionGuard.isRapidTap()) return
        val first = commentHolderOne
        val second = commentHolderTwo
        val curIndex = when {
            itemView == first?.avatarView || itemView == first?.contentText || itemView == first?.nameText || itemView == first?.imageView
                    || itemView == first?.itemView -> 0

            itemView == second?.avatarView || itemView == second?.contentText || itemView == second?.nameText || itemView == second?.imageView
                    || itemView == second?.itemView -> 1
            else -> -1
        }
        // Both holders share one layout, so the view ids of the first holder identify the tapped part
        when {
            itemView.id == first?.avatarView?.id || itemView.id == first?.nameText?.id -> {
                val user = feedBean?.comments?.get(curIndex)?.originalUser
                if (user != null) {
                    FeedEventReporter.reportUserClickDetail(user.uid, user.screen_name, feedBean?.feed_id, feedBean?.scm, FeedEventReporter.getSpmSegC(itemView), "${curIndex + 1}")
                    openProfile(user.uid, curIndex, true)
                }
            }

            itemView.id == first?.imageView?.id -> {
                val comment = feedBean?.comments?.get(curIndex) ?: return
                val activity = getSecureContextForUI() ?: return

                feedBean?.let { detailLayoutListener?.onCommentReply(it, comment, curIndex) }
                val imageView = itemView as ImageView
                if (imageView.drawable == null || imageView.drawable is NinePatchDrawable) {
                    return
                }

                val mediaList = comment.medias
                val builder = MediaPreviewLaunchParam.Builder(1, mediaList)
                if (mediaList.isNotEmpty() && mediaList[0] != null && mediaList[0].type == 4) {
                    builder
                            .setNeedScreenShot(false)
                            .setDownloadEnable(false)
                            .setNeedWaterMark(false)
                }
                FeedStreamStatHelper.currentHelper?.setReportSuppressed(true)

                feedBean?.let {
                    val param = builder
                            .setUser(comment.originalUser)
                            .setSourceView(imageView, null)
                            .setPlayExistAnim(true)
                            .setFeedBean(it)
                            .setCommentID(comment.comment_id)
                            .build()
                    CommunityMediaPreviewActivity.start(activity, param)
                }
            }

            else -> feedBean?.let { detailLayoutListener?.onCommentClick(it, curIndex) }
        }
    }

    /**
     * 重新播放音乐或者视频
     */
    fun resumeMedia() {
        // Music resumes first, and a visible pause overlay stops the method there. After a video
        // preview (commentsEnabled) the player restarts once. When
        // CommunityMediaPreviewActivity.isKeepAdVideo is set and an overlay exists, the overlay
        // and the cover are shown and the flag is cleared. Otherwise the player of a non-image
        // feed resumes only when it is neither playing nor buffering.
        musicController?.startPlayback()
        if (adVideoView?.visibility == View.VISIBLE) return

        if (commentsEnabled) {
            commentsEnabled = false
            videoPlayer?.let {
                with(it) {
                    setWillEnterBackGround(false)
                    start()
                }
            }
            return
        }

        if (adVideoView != null && CommunityMediaPreviewActivity.isKeepAdVideo) {
            CommunityMediaPreviewActivity.isKeepAdVideo = false
            adVideoView!!.visibility = View.VISIBLE
            videoPlayer?.setCoverVisible(true)
            return
        }

        videoPlayer?.let {
            with(it) {
                setWillEnterBackGround(false)
                if (feedBean != null && feedBean!!.media?.type != 1) {
                    if (!isPlaying && !isBuffering) {
                        resume()
                        headerHandler?.let { handler ->
                            setVideoPlayCompleteListener(handler)
                        }
                    }
                }
            }
        }
    }

    /**
     * 释放媒体对象
     */
    fun releaseMedia() {
        // onDetachedFromWindow does the same release, and it also destroys the music controller.
        musicController?.release()
        videoPlayer?.pauseAndRelease()
    }

    fun onSingleSayClick() {
        val binder = feedBean ?: return
        // Needs a FragmentActivity host; without a feed it returns at once.
        ReplyCommentFragment.showReplyFragment(context as FragmentActivity, binder, likeCount, isDetailMode())
    }

    fun onCommentsRequested() {
        feedBean?.let { detailLayoutListener?.onDownloadClick(it) }
    }

    /**
     * For a top-level match the comment leaves the preview list and, unless mergedOnly, the feed
     * count drops by 1 plus its replies: 20 with a 5-reply comment becomes 14. Otherwise, when
     * replyID names this comment, its reply_count drops once up front, and a matching preview
     * reply is removed while the feed count drops by 1 (20 to 19, 5 to 4). The views are rebound
     * after any change.
     */
    fun removeComment(commentID: String?, replyID: String?, mergedOnly: Boolean) {
        val size = feedBean?.comments?.size ?: 0
        for (i in 0 until size) {
            val comment: CommentBean = feedBean?.comments?.get(i) ?: continue
            if (comment.comment_id == commentID) {
                feedBean?.comments?.removeAt(i)
                if (!mergedOnly) {
                    feedBean?.let { it.comment_count = it.comment_count - 1 - comment.reply_count }
                }
                updateCommentCount()
                refreshTags()
                return
            } else if (comment.replies != null) {
                var isCountChanged = false
                if (!mergedOnly && comment.comment_id == replyID) {
                    isCountChanged = true
                    --comment.reply_count
                }
                val replyIter: MutableIterator<ReplyBean>? = comment.replies?.iterator()
                while (replyIter != null && replyIter.hasNext()) {
                    val reply = replyIter.next()
                    if (reply.comment_id == commentID) {
                        replyIter.remove()
                        if (!mergedOnly) {
                            feedBean?.let { it.comment_count = it.comment_count - 1 }
                            if (!isCountChanged) {
                                --comment.reply_count
                            }
                        }
                        updateCommentCount()
                        refreshTags()
                        return
                    }
                }
                if (isCountChanged) {
                    updateCommentCount()
                    refreshTags()
                }
            }
        }
    }

    protected fun isContextUnavailable(): Boolean = getSecureContextForUI() == null

    fun setCommentCount(count: Long) {
        feedBean?.comment_count = count
        updateCommentCount()
    }

    /**
     * Clears reportExposure's state so the next feed is measured from scratch; bindFeed calls it.
     */
    fun resetScrollOffsets() {
        lastMeasuredWidth = 0
        itemHeight = 0

        initialHeight = 0
        commentPosition = 0
    }

    fun dismissProgressDialog() {
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * When tryLike returns false and a host exists, the like hint is marked shown. The touch then
     * goes to onTouchMedia with the top of the image container, the cover or the helper's view (0
     * if none), and the double-click container.
     */
    fun handleLikeTouch(motionEvent: MotionEvent) {
        if (feedBean == null) return
        val v = likeView ?: return
        if (!v.tryLike(false, true)) {
            if (detailLayoutListener != null) {
                likeView?.markHintShown()

                val top =
                        if (imageContainer != null) imageContainer?.top
                        else if (coverImage != null) coverImage?.top
                        else gestureHelper.view?.top

                frameLayout?.let {
                    detailLayoutListener?.onTouchMedia(motionEvent, top
                            ?: 0, it)
                }
            }
        }
    }

    /**
     * Own feeds, type 37 feeds and authors already followed hide the follow button and show the
     * more icon. Otherwise the follow button shows and the icon turns INVISIBLE, which keeps its
     * space. The icon is only changed in auto-hide layouts that have it.
     */
    fun updateFollowViewVisibility() {
        if (isCurrentUserFeed() || feedBean?.type == 37) {
            followView?.visibility = View.GONE
            if (isMoreIconVisible()) moreImage?.visibility = View.VISIBLE
        } else if (getFollowStatus()) {
            followView?.visibility = View.GONE
            if (isMoreIconVisible()) moreImage?.visibility = View.VISIBLE
        } else {
            followView?.visibility = View.VISIBLE
            if (isMoreIconVisible()) moreImage?.visibility = View.INVISIBLE
        }
    }

    fun showCommentInput() {
        val editText = commentInput
        if (editText == null || editText.visibility == View.VISIBLE) {
            return
        }
        // The shown flag is stored on the feed so bindFeedData keeps the box visible on a rebind;
        // a box that is already visible is left alone.
        feedBean?.setShownComment(true)
        editText.visibility = View.VISIBLE
        editText.clearFocus()
    }

    fun postResponse(respone: ResponseBean) {
        // Moves the toast and dialog work onto the main thread, so a request callback may call
        // this from any thread.
        getMainThreadHandler().post { showResponseMessage(respone, this) }
    }

    /**
     * Example: page index 1 of 5 shows "2/5". With auto-hide on, the pending hide is removed
     * before a new 3 s one is posted, so only the last change counts.
     */
    fun updateMediaIndicator() {
        val indicator = indicatorView ?: return
        val bean = feedBean ?: return
        if (bean.medias == null) return

        val current = bean.curShowMediaPos + 1
        val count = bean.medias!!.size
        indicator.text = "$current/$count"
        indicator.visibility = View.VISIBLE
        if (!autoHideDisabled) {
            getMainThreadHandler().removeCallbacks(refreshRunnable)
            getMainThreadHandler().postDelayed(refreshRunnable, 3000L)
        }
    }

    fun pauseMedia() {
        videoPlayer?.onPauseClicked()
        musicController?.onStop()
        // Only the first pause after bindFeed sets the flag does this: the adapter is paused and a
        // visible guide is hidden, and bindFeedData will not show the guide again until the flag
        // returns.
        if (hasLoadedComments) {
            hasLoadedComments = false
            mediaAdapter?.onPause()
            if (beautyGuideView?.visibility == View.VISIBLE)
                beautyGuideView?.visibility = View.GONE
        }
    }
    private var hasRequested = false
    private var sourceTagView: TextView? = null

    fun getDetailImageView(): ImageView? {
        return coverImage
    }

    fun getDetailItemContainer(): DetailImageContainer? {
        return imageContainer
    }

    fun getEtComment(): EditText? {
        return commentInput
    }

    internal fun getFeedBean(): FeedBean? {
        return feedBean
    }

    fun getFollowView(): FollowView? {
        return followView
    }

    fun getLifeCycle(): Lifecycle? {
        // Null without an AppCompatActivity host; MusicController receives this value.
        return getSecureContextForUI()?.lifecycle
    }

    fun getLikeView(): LikeView? {
        return likeView
    }

    fun getMultiImgViewPager(): ViewPager? {
        return mediaPager
    }

    fun getPlayerLayout(): VideoPlayerLayoutNew? {
        return videoPlayer
    }

    //配置关注按钮的样式、来源和关注状态
    fun refreshCounts() {
        // Follow text is normal in auto-hide-disabled layouts and bold otherwise. The follow
        // source type comes from the feed type, with source ids from the landmark, the value set
        // by setTopicName, the tag name, the collect id or the tab id. On a user page, the
        // activity's friendship status wins. A null status is passed on as 0.
        val follow = followView
        var field: TextView? = null
        if (follow != null) {
            field = follow.textView
        }
        if (field != null) {
            if (autoHideDisabled) {
                field.setTypeface(field.typeface, Typeface.NORMAL)
            } else {
                field.setTypeface(field.typeface, Typeface.BOLD)
            }
        }
        followView?.setEnableAnimation(false)
        followView?.setFollowedTextColor(R.color.white)

        when (feedBean?.type) {
            1 -> followView?.fromType = "28"
            2 -> followView?.fromType = "7"
            22 -> followView?.fromType = "25"
            4 -> {
                if (getContext() is LocationFeedsActivity) {
                    followView?.fromType = "19"
                } else {
                    followView?.fromType = "9"
                }
            }
            5 -> followView?.fromType = "1"
            30 -> {
                followView?.fromType = "11"
                if (feedBean?.landmark != null) {
                    followView?.fromId = feedBean?.landmark?.landmark_id.toString()
                }
            }
            23 -> {
                followView?.fromType = "10"
                if (!TextUtils.isEmpty(feedId)) {
                    feedId?.let { followView?.fromId = it }
                }
            }
            24 -> {
                followView?.fromType = "22"
                followView?.fromId = feedBean?.tag_name
            }
            25 -> {
                followView?.fromType = "23"
                followView?.fromId = feedBean?.collect_id.toString()
            }
            32 -> {
                followView?.fromType = "24"
                followView?.fromId = feedBean?.tab_id
            }
            else -> if (getContext() is ImageDetailActivity) {
                followView?.fromType = "6"
            } else {
                followView?.fromType = "0"
            }
        }
        if (isDetailMode()) {
            followView?.setFollowedBgResId(R.drawable.icon_channel)
        }
        followView?.setClickType("1")
        followView?.setCode(feedBean?.code ?: 0)

        feedBean?.scm?.let { scm ->
            followView?.mScm = scm
        }
        var friendship_status = feedBean?.user?.friendship_status
        if (context is UserMainActivity) {
            val activity = context as UserMainActivity
            val bean = activity.getUserBean()
            if (bean != null) friendship_status = bean.friendship_status
        }

        // The follow-each-other tip shows only when friendship_status is 2, and is left unchanged when
        // autoHideDisabled is set. A null status is passed on as 0.
        if (!autoHideDisabled) {
            descriptionView?.visibility = if (friendship_status == 2) View.VISIBLE else View.GONE
        }
        followView?.bindUser(feedBean?.user?.uid ?: 0L,
                FollowStateMapper.toFollowState(friendship_status ?: 0)
        )
        followView?.setScm(feedBean?.scm)
        updateFollowViewVisibility()
        // An unfollow fades in the new visibility unless the context is gone, and any state change
        // does the same. endTransitions may throw NullPointerException; it is caught so the new
        // transition still starts.
        val callback = object : FollowCallback {
            override fun onFollowChanged(uid: Long, isFollowed: Boolean) {
                if (!isFollowed) {
                    if (isContextUnavailable()) {
                        return
                    }
                    try {
                        TransitionManager.endTransitions(this@ImageDetailLayout)
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    }
                    TransitionManager.beginDelayedTransition(this@ImageDetailLayout, fadeTransition)
                    updateFollowViewVisibility()
                }
            }

            override fun onFollowStateChanged(followState: FollowView.FollowState) {
                try {
                    TransitionManager.endTransitions(this@ImageDetailLayout)
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
                TransitionManager.beginDelayedTransition(this@ImageDetailLayout, fadeTransition)
                updateFollowViewVisibility()
            }
        }
        followView?.setFollowListener(callback)

    }

    /**
     * The bean goes to the front of originalComments. When that list is null, a new list is stored
     * in comments and receives the bean. The views are rebound either way.
     */
    fun addComment(bean: CommentBean?) {
        if (bean == null || feedBean == null) {
            return
        }
        var list = feedBean?.originalComments
        if (list == null) {
            list = ArrayList()
            feedBean?.comments = list
        }
        list.add(0, bean)
        refreshTags()
    }

    /**
     * Created lazily: the back key cancels it, but outside taps do not. A dialog already showing
     * is left alone, and any exception while showing is only logged.
     */
    fun showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = CommonProgressDialog(context)
                progressDialog!!.setCancelable(true)
                progressDialog!!.setCanceledOnTouchOutside(false)
            }
            if (progressDialog != null && progressDialog!!.isShowing) {
                return
            }
            val message = resources.getString(R.string.processing)
            progressDialog!!.setMessage(message)
            progressDialog!!.setDialogStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Scans originalComments. The whole scan stops at the first comment whose replies already
     * contain this reply (by equals), so no copy is added. The parent comment gets the reply at
     * the front, and its reply_count grows by 1. The views are rebound in every case.
     */
    fun addReply(reply: ReplyBean?) {
        if (reply == null || feedBean == null) {
            return
        }
        val origin = feedBean?.originalComments
        if (origin != null) {
            for (comment in origin) {
                if (comment.originalReplies != null) {
                    if (comment.originalReplies.contains(reply)) {
                        break
                    }
                }
                if (comment.comment_id == reply.parentCommentId) {
                    comment.originalReplies.add(0, reply)
                    comment.reply_count = comment.reply_count + 1
                }
            }
        }
        refreshTags()
    }

    fun stopPlayer() {
        videoPlayer?.setCurrentUrl(null, true)
    }

    //底部分享弹窗
    fun refreshActions() {
        // A missing feed, media or user shows the network toast. The share sheet gets ownership,
        // displayMode, the favourite flag, the flag from setShowDisLike, detail mode, and the
        // current pager page (0 without a pager).
        val isMine = isCurrentUserFeed()
        if (feedBean == null || feedBean?.media == null || feedBean?.user == null) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            return
        }
        BottomShareDialogFragment.newInstance(
                feedBean!!, isMine, likeCount,
                hotExposed, false, isDetailShown,
                isDetailMode(), mediaPager?.currentItem ?: 0)
                .show((context as FragmentActivity).supportFragmentManager, BottomShareDialogFragment::class.java.simpleName)
    }

    fun notifyLayoutClicked() {
        detailLayoutListener?.onLayoutAttached(this)
    }

    fun bindUserInfo() {
        // Requires ivAvatar in the layout, because of the non-null assertion; the avatar loads
        // from the size-45 thumbnail URL and is styled by identity type.
        nameView?.text = feedBean?.user?.screen_name
        val thumbnailUrl = ImageThumbnailUtils.getThumbnailUrl(
                feedBean?.user?.avatar_url, 45)
        UserDisplayHelper.loadAvatar(avatarImage!!, thumbnailUrl, feedBean?.user?.identity_type ?: 0)
    }

    fun isVideoPlaying(): Boolean {
        return videoPlayer?.isPlaying ?: false
    }

    fun bindData() {
        // Trend rows are bound only in auto-hide-disabled layouts, and the real-shot label shows
        // only for source 12.
        bindUserInfo()
        feedBean?.let { likeView?.setInitData(it) }
        updateCommentCount()
        refreshTags()
        updateMoreButton()
        updateFavoritesView()
        if (autoHideDisabled) {
            bindFavoritesTrends()
        }
        sourceTagView?.visibility = if (feedBean?.source == 12) VISIBLE else GONE
    }

    fun postExposure() {
        post { increaseFavoritesCount() }
    }

    //统计描述区域的曝光像素
    fun reportExposure(data: FeedStreamNewBean?, isVisible: Boolean) {
        // total adds the measured heights of the description, the image_container view and the
        // avatar. The first call records the top and the visible sum. Later calls take min(initial
        // + |start top − top|, total), or 0 when nothing is visible, and isVisible adds newly
        // revealed description pixels. pixel_exp keeps the largest value. Example: with a total of
        // 800, first 300 visible at top 500, a move to top 300 gives 500.
        if (data == null) {
            return
        }
        val total = (descriptionView2?.measuredHeight ?: 0) +
                (descDivider?.measuredHeight ?: 0) +
                (avatarImage?.measuredHeight ?: 0)
        var exposure = 0
        var itemExposure = 0
        if (descriptionView2 != null && descriptionView2!!.getGlobalVisibleRect(visibleRect)) {
            itemExposure += visibleRect.height()
            if (isVisible) {
                exposure += visibleRect.height() - commentPosition
            }
            commentPosition = visibleRect.height()
        }
        if (descDivider != null && descDivider!!.getGlobalVisibleRect(visibleRect)) {
            itemExposure += visibleRect.height()
        }
        if (avatarImage != null && avatarImage!!.getGlobalVisibleRect(visibleRect)) {
            itemExposure += visibleRect.height()
        }

        // A first call that sees nothing leaves initialHeight at 0, so the next call sets the
        // baseline again.
        if (initialHeight == 0) {
            itemHeight = 0
            lastMeasuredWidth = this.top
            initialHeight = itemExposure
        } else {
            val distance = Math.abs(lastMeasuredWidth - this.top)
            itemExposure = if (itemExposure != 0) {
                Math.min(initialHeight + distance, total)
            } else {
                0
            }
        }
        exposure += itemExposure
        itemHeight = Math.max(exposure, itemHeight)

        if (itemHeight > 0) {
            data.pixel_exp = itemHeight
        }
        if (total > 0) {
            // State 1 files the total as shrunk, state 2 as spread, and any other state fills both
            // fields.
            if (descriptionView2?.curState == 1) {
                data.pixel_total_shrink = total
            } else if (descriptionView2?.curState == 2) {
                data.pixel_total_spread = total
            } else {
                data.pixel_total_shrink = total
                data.pixel_total_spread = total
            }
        }
    }

    fun stopAudio() {
        // With a video player it only refreshes the mute icon; otherwise the music stops.
        if (videoPlayer != null) {
            videoPlayer?.audioControlTextView?.refreshVolumeIcon()
        } else {
            musicController?.onStop()
        }
    }

    private val featureEnabled = true
    /**
     * The same runnable as refreshRunnable; onDetachedFromWindow removes it through this alias.
     */
    private val delayedTask = refreshRunnable
    private val tempRect = Rect()

    /**
     * Entry point for each bind. It sets the guide flag when the config asks for it, stores the
     * position for bindDescription, resets exposure tracking and lays out pendants after layout. A
     * feed equal to the current one keeps its page and gets a partial rebind without touching
     * media. A different feed gets a full rebind and a video preload.
     */
    fun bindFeed(
        newFeed: FeedBean,
        position: Int
    ) {
        if (CommonConfigUtil.isBeautyTeamGuideShow()) {
            hasLoadedComments = true
        }
        currentPosition2 = position
        hasRequested = false
        resetScrollOffsets()

        nameView?.post { scrollToTop() }

        audioControl?.mMusicId = newFeed.musicID
        // 刷新关注view
        followView?.setFeedId(newFeed.feed_id)
        // 如果数据仍是同一源数据
        val feedBean = feedBean
        if (feedBean != null && feedBean == newFeed) {
            // The new instance takes over the current page index, so the pager and indicator stay
            // where they were.
            newFeed.curShowMediaPos = this.feedBean?.curShowMediaPos ?: 0
            if (feedBean.musicBean == null && newFeed.musicBean != null){
                musicController?.bindFeed(newFeed)
            }
            this.feedBean = newFeed
            refreshCounts()
            bindData()
            refreshTags()
            bindSourceInfo()
            drawActiveIconView()
            refreshMusic()
            // Tags are refreshed only with auto-hide on. Media is not rebound on this path, so a
            // playing video or the pager keeps its state.
            if (!autoHideDisabled) {
                refreshMedia()
            }
            refreshVisibility()
            return
        }

        // Update current FeedBean
        this.feedBean = newFeed

        // The music row is looked up again for video feeds when bindViews found none, and the
        // controller is created then.
        if (FeedUtils.isVideo(newFeed) && musicLayout == null) {
            // musicLayout 懒加载
            musicLayout = findViewById(R.id.layout_music)
            musicLayout?.let {
                musicController = MusicController(this, it, getLifeCycle())
            }
        }

        musicController?.bindFeed(newFeed)

        // Refresh views bound to FeedBean
        bindFeedBean()
        bindMedia(newFeed)
    }

    /**
     * What the page's host (FeedDetailController) is told about taps and changes on this layout,
     * and what it answers about the feed.
     */
    interface DetailLayoutListener {
        /**
         * Read into likeCount, passed to playVideo, and the value 1 hides times older than three
         * days in bindFeedData.
         */
        val displayMode: Int

        fun onMediaChanged(feedBean: FeedBean, currentPlayPos: Int)
        fun onTagSelected(feedBean: FeedBean, tagBean: TagBean)
        fun onTrendsClick(feedBean: FeedBean)
        fun onShareClick(feedBean: FeedBean, fromHeader: Boolean)
        fun onDislikeChanged(feedBean: FeedBean, isLiked: Boolean)
        fun onLikeChanged(feedBean: FeedBean, isLiked: Boolean)
        fun onCommentClick(feedBean: FeedBean, position: Int)
        fun onFeedExposed(feedBean: FeedBean)
        fun onLocationOpened(feedBean: FeedBean, commentPosition: Int, isComment: Boolean)
        fun onDownloadClick(feedBean: FeedBean)
        fun onMediaClick(feedBean: FeedBean, media: FeedMedia, activity: AppCompatActivity)
        fun onCommentReply(feedBean: FeedBean, commentBean: CommentBean, position: Int)
        fun onFollowChanged(feedBean: FeedBean, isFollowed: Boolean)
        fun onAvatarClick(feedBean: FeedBean)
        fun onFeedFollowed(feedBean: FeedBean)
        fun onReportClick(feedBean: FeedBean)
        fun onTopicClick(feedBean: FeedBean, topic: String)
        fun onLandmarkClick(feedBean: FeedBean)
        fun onLayoutAttached(detailLayout: ImageDetailLayout)
        fun onTextLinkClick(feedBean: FeedBean, linkSpan: LinkSpan, clickedText: String, isComment: Boolean)
        fun isFeedEditable(feedBean: FeedBean): Boolean
        fun isFavorite(feedBean: FeedBean): Boolean
        fun onFavoriteAction(feedBean: FeedBean)
        fun onTouchMedia(event: MotionEvent, position: Int, parentView: FrameLayout)
        fun onFavoritesSelected(imageDetailLayout: ImageDetailLayout, favorites: FavoritesBean?, feedBean: FeedBean)
        fun onDoubleTap2(feedBean: FeedBean)
        fun onFeedTapped(feedBean: FeedBean)
        fun onFeedDetailAction(feedBean: FeedBean)
        fun onUrlClick(feedBean: FeedBean, comment: String)
    }

    /** The hosting activity while it is alive, else null. */
    internal val secureActivity: FragmentActivity?
        get() = (ActivityUtils.getActivity(this) as? FragmentActivity)?.takeIf { !it.isFinishing && !it.isDestroyed }

    /**
     * follow_layout is forwarded before the rapid-tap guard. Every other click needs a feed and
     * must not be a rapid repeat. A location tap with a landmark goes to the host; without one,
     * the location feed page opens through an Activity cast and the host hears onLocationOpened
     * with -1.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.follow_layout) {
            if (followView != null && followView!!.visibility == VISIBLE) {
                followView!!.performClick()
            }
            return
        }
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
            refreshActions()
        } else if (id == R.id.tvLocation) {
            if (feedBean.landmark != null) {
                detailLayoutListener?.onLandmarkClick(feedBean)
            }else{
                val activity = context as Activity
                val location = feedBean.location
                val intent = LocationFeedsActivity.createIntent(activity, location)
                context.startActivity(intent)
                detailLayoutListener?.onLocationOpened(feedBean, -1, false)
            }
        } else if (id == R.id.ivAvatar || id == R.id.tvName) {
            if (feedBean.user != null) {
                val user = feedBean.user ?: return
                FeedEventReporter.reportUserClickDetail(
                    user.uid,
                    user.screen_name,
                    feedBean.feed_id,
                    feedBean.scm,
                    FeedEventReporter.getSpmSegC(v),
                    FeedEventReporter.getSpmSegD(v),
                    )
                //广告，单独处理
                if (feedBean.type == 37) {
                    if (id == R.id.ivAvatar) {
                        if (!TextUtils.isEmpty(user.link)) {
                            ReportHelper.reportClickEvent(feedBean.report, "12005", "1", "mt_feed_video", "4")
                            MtbAdLinkUtils.launchByUri(
                                context,
                                Uri.parse(user.link),
                                ReportHelper.toAdParams(feedBean.report),
                                null
                            )
                        } else {
                            ToastUtil.showResToast(R.string.meitu_community_ad_video_cant_jump_user_page)
                        }
                    } else if (id == R.id.tvName) {
                        if (!TextUtils.isEmpty(user.screen_name_link)) {
                            ReportHelper.reportClickEvent(feedBean.report, "12001", "1", "mt_feed_video", "4")
                            MtbAdLinkUtils.launchByUri(
                                context,
                                Uri.parse(user.screen_name_link),
                                ReportHelper.toAdParams(feedBean.report),
                                null
                            )
                        } else {
                            ToastUtil.showResToast(R.string.meitu_community_ad_video_cant_jump_user_page)
                        }
                    }
                    return
                }
                // In an ImageDetailActivity whose isSpecialItemType holds, an avatar or name tap
                // goes back instead of opening the profile.
                if (context is ImageDetailActivity) {
                    val activity = context as ImageDetailActivity?
                    if (activity!!.isSpecialItemType()) {
                        activity.onBackPressed()
                        return
                    }
                }
                openProfile(user.uid, -1, false)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
        } else if (id == R.id.tv_favorites) {
            onFavoriteClick()
        } else if (id == R.id.iv_more_trends) {
            if (contentDivider?.visibility == VISIBLE) {
                detailLayoutListener?.onTrendsClick(feedBean)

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

            // Types 38 and 42 ask first: yes posts ReservedEventL and then runs the action, and no
            // only closes the dialog. Other types run the action directly.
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
            // segC becomes "middle" when null or "0", and segD becomes "0" when null. Both are
            // stored as outgoing segments and reported before the shooting page opens.
            var segC = FeedEventReporter.getSpmSegC(this)
            val segD = FeedEventReporter.getSpmSegD(this)
            if (segC == null || "0" == segC) {
                segC = "middle"
            }
            val reportedSegD: String = if (segD == null) "0" else segD
            PageTracker.getInstance().setOutSegments(segC, reportedSegD)
            FeedEventReporter.reportRealShootingClick(segC, reportedSegD)
            CommunityRealShotActivity.startRealShotActivity(context)
        } else if (id == R.id.beauty_team_tv) {
            // A repeat within 1 s is ignored. The progress dialog shown here is handed to
            // downloadMediaForPublish, which dismisses it on the main thread.
            if (RapidActionGuard.isRapidActionWithin(1000)) {
                return
            }
            if (feedBean.media != null) {
                EventParam.Param("feed_id", feedBean.feed_id)
                EventParam.Param("media_id", feedBean.media?.media_id.toString())
                EventParam.Param("type", if (!autoHideDisabled) "2" else "0")
                EventParam.Param("user_id", feedBean.user?.uid.toString())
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
                // origin_feed must be present; bindFeedData shows this button only when the origin
                // feed id is non-empty.
                val feedId = feedBean.origin_feed!!.feed_id
                ImageDetailActivity.startDetailActivityByFeedId(
                    activity, 41, feedId, 24, resources.getString(R.string.meitu_app__member_recommend)
                )
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Releases the player, destroys the music controller, and drops the pending counter hide.
        // In auto-hide layouts the counter is hidden as well.
        videoPlayer?.pauseAndRelease()
        musicController?.onDestroy()
        getMainThreadHandler().removeCallbacks(delayedTask)
        if (indicatorView != null && !autoHideDisabled) {
            indicatorView?.visibility = GONE
        }
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // In the layout editor preview, bindViews is skipped.
        if (isInEditMode) {
            return
        }
        bindViews(this)
    }

    fun notifyLikeChanged(isLike: Boolean) {
        feedBean?.let {
            detailLayoutListener?.onLikeChanged(it, isLike)
        }
    }

    fun onFeedDataLoaded(newFeed: FeedBean, forceRebind: Boolean) {
        // Ignored when there is no host or the layout is expanded. Data for a different feed is
        // dropped while the current feed has media. Example: current A with media and B arriving
        // means B is dropped. With no feed, or A without media, B gets a full bind and a preload.
        // The same feed with media gets bindData unless forceRebind is set. refreshCounts always
        // runs.
        if (isContextUnavailable()) {
            return
        }
        if (isExpanded) {
            return
        }
        // true when there is no current feed or it has no media yet
        val hasNoMedia = feedBean?.media == null
        if (!hasNoMedia && feedBean?.feed_id != newFeed.feed_id) {
            return
        }
        feedBean = newFeed
        isDataLoaded = true
        if (!forceRebind && !hasNoMedia) {
            bindData()
        } else {
            bindFeedBean()
            bindMedia(newFeed)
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
        descriptionView2?.setDescMaxLines(maxLines)
    }

    fun setPrepareListener(prepareListener: MediaInfo.PlayerListener) {
        // Stored for bindVideo, which installs it as the prepared listener, so it must be set
        // before the feed is bound.
        mediaPlayer = prepareListener
    }

    fun setShowDisLike(show: Boolean) {
        // Stored as isDetailShown and passed on to the share dialog.
        isDetailShown = show
    }

    fun setTopicName(topicName: String) {
        // Stored in feedId; refreshCounts uses it as the follow source id for type 23 feeds.
        feedId = topicName
    }

    fun onCommentClick() {
        // Position -1 tells the host that no particular comment row was tapped.
        feedBean?.let {
            detailLayoutListener?.onCommentClick(it, -1)
        }
    }

    fun onFavoriteClick() {
        // The host is notified even when there is no live activity. After login the folder picker
        // opens; otherwise login starts through an Activity cast.
        feedBean?.let {
            detailLayoutListener?.onFavoriteAction(it)
        }
        if (secureActivity == null) {
            return
        }
        val instance = ContinueActionAfterLoginHelper.getInstance()
        instance.action(secureActivity!!, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
            override fun onLoggedIn() {
                showFavoritesSelectDialog()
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
            detailLayoutListener!!.onFeedDetailAction(feedBean)
    }
}
