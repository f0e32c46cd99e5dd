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
import com.renvozo.mtcommunity.detail.ViewPagerAdapterHolder
import com.renvozo.mtcommunity.detail.comment.CommentViewHolder
import com.renvozo.mtcommunity.detail.comment.DetailCommentHolder
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.AudioControlTextview
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.mtcommunity.widget.player.VideoProxyCache
import com.renvozo.mtplayer.IMediaPlayer
import com.renvozo.mtxx.global.config.LocaleUtils
import com.renvozo.pug.core.PugLog
import com.renvozo.util.BindPhoneUtil
import com.renvozo.util.ImageThumbnailUtils
import com.renvozo.view.SexyIndicator
import detailview.DetailViewHelper
import display.DensityUtils
import feedtag.hasSourceInfo
import feedtag.setTagIcons
import frame.GlideRequestsFactory
import link.LinkSpan
import mention.AtMentionHelper
import java.util.Locale

class ImageDetailLayout(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), View.OnClickListener {

    companion object {
        private const val TAG = "ImageDetailLayout"
        /**
         * Converted to pixels once, when the class loads. For example, at density 3 it is 24 px.
         */
        private val DEFAULT_VALUE: Int = DensityUtils.dip2px(8F)
        private val LAYOUT_FLAGS: Int = DEFAULT_VALUE

        // 简体中文环境且屏幕宽度不小于 720
        fun isChineseLargeScreen(): Boolean {
            // The width is in pixels, so the 720 threshold depends on the screen's physical
            // resolution, not dp.
            return Locale.SIMPLIFIED_CHINESE == LocaleUtils.getCurrentLocale() && DensityUtils.getScreenWidth() >= 720
        }
    }

    var detailLayoutListener: DetailLayoutListener? = null
    private var mGestureDetector: GestureDetector? = null
    internal var feedBean: FeedBean? = null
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
    private var mPlayerListener: IMediaPlayer.OnPlayStateChangeListener? = null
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
    private var mMediaAdapter: ViewPagerAdapterHolder? = null
    private var mIndicatorMaskView: View? = null
    private var mIndicator: SexyIndicator? = null
    private var mDetailViewHelper: DetailViewHelper? = null
    private var mTagDragLayout: TagDragLayout? = null
    private var mMoreButton: TextView? = null
    private var mFavoritesCountView: TextView? = null
    private var mIndicatorView: TextView? = null
    private var mEffectsButtonView: TextView? = null
    private var mCheckPrimaryPicView: TextView? = null
    private var mDescDivider: View? = null
    private var mHeaderLayout: RelativeLayout? = null
    private var mBeautyGuideView: TextView? = null
    private var currentPosition = 0
    private var mBottomBar: View? = null
    private var isDetailShown = false
    private var mPendantLayout: UserPendantLayout? = null
    private var mDetailHelper: OnPositionSelectedListener? = null
    private var mCurrentPosition = 0
    private var isInteractive: Boolean = false
    private val refreshRunnable = Runnable { doRefresh() }
    private val mPageChangeListener = DetailPageChangeListener(this)
    private var mCommentCountView: TextView? = null
    private var commentPosition = 0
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
    private var commentTag: String? = null
    private val mTouchListener = DetailTouchListener(this)
    private val mScrollListener = DetailScrollListener(this)
    private val mTagClickListener = TagDragLayout.OnTagClickListener { view, bean -> onTagClick(view, bean) }
    private var mIsOfflineComment: Boolean = false
    private val mRect = Rect()
    /**
     * Created on first use, and always bound to the main looper whatever thread touches it first.
     */
    private val mainThreadHandler by lazy { Handler(Looper.getMainLooper()) }
    private var mAudioControl: AudioControlTextview? = null

    init {
        initAttrs(context, attrs)
    }

    private fun initAttrs(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageDetailLayout)
            currentPosition = typedArray.getInteger(R.styleable.ImageDetailLayout_page_type, 1)
            typedArray.recycle()
            // A page_type of 0 disables auto-hide. When there are no attrs, currentPosition stays
            // 0 but auto-hide stays enabled.
            mAutoHideDisabled = currentPosition == 0
        }
        mCommentTextHelper = AtMentionHelper().apply {
            setAtClickListener(object : AtMentionHelper.AtClickListener() {
                override fun onClick(link: LinkSpan, clickedText: String) {
                    // Line breaks are stripped before the text is reported and before it is passed
                    // to the base handler.
                    val result = Regex("\n").replace(clickedText, "")
                    feedBean?.let { detailLayoutListener?.onTextLinkClick(it, link, result, true) }
                    super.onClick(link, result)
                }
            })
        }
    }

    private fun preloadNextImage() {
        // Runs only when there are at least two media and the current page is not the first. For
        // example, with 4 media at position 2 it downloads index 3, and at position 3 it skips
        // because index 4 does not exist.
        if ((feedBean?.medias?.size ?: 0) > 1 && (feedBean?.curShowMediaPos ?: 0) + 1 != 1) {
            if ((feedBean?.medias?.size ?: 0) > (feedBean?.curShowMediaPos ?: 0) + 1) {
                GlideRequestsFactory.with(context).downloadOnly().load(ImageThumbnailUtils.getScreenThumbnailUrl(feedBean?.medias?.get((feedBean?.curShowMediaPos
                        ?: 0) + 1)?.url)).submit()
            }
        }
    }

    private fun drawActiveIconView() {
        mTagLayout2?.let { tagLayout ->
            setTagIcons(tagLayout, feedBean) {
                // The first icon gets no spacing only when the feed has no source info. Every
                // other icon gets 8 dp.
                return@setTagIcons if (feedBean?.hasSourceInfo() == false && it == 0) 0 else DEFAULT_VALUE
            }
        }
    }

    private fun findParentRecyclerView(v: View): RecyclerView? {
        // Walks up the parents until one is a RecyclerView. Call it only on a view nested inside
        // one; reaching the top of the hierarchy first ends in a failed cast, not in null.
        return v.parent as? RecyclerView ?: findParentRecyclerView(v.parent as View)
    }

    private fun handleCommentLongClick(view: View): Boolean {
        // Maps any part of the two comment holders to comment index 0 or 1. Anything else gives
        // -1, and the long press is left unconsumed.
        val position = when (view) {
            mCommentHolderOne?.getAvatarView(), mCommentHolderOne?.getContentText(), mCommentHolderOne?.getNameText(),
            mCommentHolderOne?.getImageView(), mCommentHolderOne?.itemView -> 0
            mCommentHolderTwo?.getAvatarView(), mCommentHolderTwo?.getContentText(), mCommentHolderTwo?.getNameText(),
            mCommentHolderTwo?.getImageView(), mCommentHolderTwo?.itemView -> 1
            else -> -1
        }
        if (position >= 0) {
            // 长按对应位置的评论
            val item = feedBean?.comments?.getOrNull(position)
            if (item != null) {
                var target = view
                // The popup is anchored on the comment's content text, so a press on another part
                // of the holder looks it up by id.
                if (view.id != R.id.tvContent) {
                    target = view.findViewById(R.id.tvContent)
                }
                showCommentPopupMenu(target, item.comment_id, item.text, item.originalUser, false)
                // 华为机型：延迟后将所在列表上下各滚动 1 像素
                if ("huawei" == DensityUtils.getDeviceBrand().lowercase(Locale.getDefault()) || "EDI-AL10" == DensityUtils.getDeviceModel()) {
                    // The 200 ms delay is posted on the first holder's view. The two scrolls
                    // cancel out, so the list ends at the same offset.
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

    private fun bindFeedBean() {
        // Without a feed, nothing is bound and the views keep their previous content.
        val feed = this.feedBean ?: return
        bindFeedData()
        refreshCounts()
        bindData()
        refreshLikeAndFollow()
        mMediaPager?.let {
            val medias = feed.medias
            // The multi-media path returns early. It skips cover or video binding and
            // updateSpecialTypeViews.
            if (medias != null && medias.size > 1) {
                mIndicator?.let {
                    // When auto-hide is disabled, the indicator is both disabled and removed from
                    // layout, and its count is not updated.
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
        // Only type 1 is treated as an image. Null media and every other type go to the video
        // path.
        if (feed.media != null && feed.media!!.type == 1) {
            bindCover()
        } else {
            bindVideo()
        }
        updateSpecialTypeViews()
    }

    private fun bindMedia(feedBean: FeedBean?) {
        // Detail mode binds media directly, so preloading is skipped there.
        if (isDetailMode()) {
            return //详情页不走预加载
        }
        if (feedBean != null) {
            // Only type 2 media are preloaded, and only once a player view exists.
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
                // Any media type other than 1 is counted as a video view.
                EventReporter.onEvent("mt_pictureview")// 统计事件
            } else {
                EventReporter.onEvent("mt_video")// 统计事件
            }
        }
    }

    private fun increaseCommentCount() {
        // A missing count is treated as 0, so the first increment stores 1.
        val count = (feedBean?.comment_count ?: 0L) + 1L
        feedBean?.comment_count = count
        updateCommentCount()
    }

    // type 为 37 的 feed：隐藏关注、分享等控件，并绑定查看详情入口
    private fun updateSpecialTypeViews() {
        // Every feed type except 37 leaves these views untouched.
        if (feedBean?.type != 37) {
            return
        }
        mFollowView?.visibility = View.GONE
        mCheckPrimaryPicView?.visibility = View.GONE
        // The comment count stays visible only when commentEnable is exactly 1.
        mCommentCountText?.visibility = if (feedBean?.commentEnable == 1) View.VISIBLE else View.GONE
        findViewById<View>(R.id.share_iv).visibility = View.GONE
        mTimeText?.visibility = View.GONE
        mLikeCountText?.visibility = View.GONE
        if (feedBean?.detailInfo != null) {
            val listener = View.OnClickListener { onAdDetailClick(it) }
            val seeDetailView = findViewById<TextView>(R.id.tv_see_detail)
            seeDetailView.visibility = View.VISIBLE
            seeDetailView.setOnClickListener(listener)
            val text = feedBean?.detailInfo?.text
            // An empty text keeps the label from the layout.
            if (!TextUtils.isEmpty(text)) {
                seeDetailView.text = text
            }
            // A ViewStub removes itself after inflating, so this is found only on the first bind.
            // Later binds reuse the already inflated ad view and do not attach new listeners to
            // it.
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

    private fun postComment(comment: String) {
        // Both empty and whitespace-only input are dropped. Text that passes is sent as typed,
        // without trimming.
        if (TextUtils.isEmpty(comment)) {
            return
        }
        if (comment.trim().isEmpty()) {
            return
        }
        // sendComment runs only through the phone-binding check callback.
        BindPhoneUtil.checkBindPhone(getSecureContextForUI(), 1, { sendComment(comment) }, true)
    }

    /**
     * Reports the link with its fixed position, then opens the user page looked up by the clicked
     * screen name.
     */
    private inner class LinkClickListener(private var clickPosition: Int) : LinkSpan.ClickSpanListener {

        override fun onClick(link: LinkSpan, clickedText: String) {
            feedBean?.let { detailLayoutListener?.onLinkClick(it, clickPosition, false) }
            UserHelper.startUserMainActivityByScreenName(context, clickedText, 4)
        }
    }
}
