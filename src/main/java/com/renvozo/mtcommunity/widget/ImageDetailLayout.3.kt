package com.renvozo.mtcommunity.widget

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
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
import androidx.transition.Fade
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.flexbox.FlexboxLayout
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.meitupic.framework.widget.TagDragLayout
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedStreamNewBean
import com.renvozo.mtcommunity.common.statistics.FeedStreamStatHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.DetailViewPagerFragment
import com.renvozo.mtcommunity.detail.DoubleTapDetector
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.detail.MusicController
import com.renvozo.mtcommunity.detail.OnPositionSelectedListener
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtcommunity.detail.fullscreen.MediaPreviewLaunchParam
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.AudioControlTextview
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.view.SexyIndicator
import clickutil.RapidActionGuard
import app.system.android.ResourceUtils
import display.DensityUtils
import frame.GlideRequestsFactory
import feed.detail.MediaPagerAdapter2
import com.renvozo.mtxx.global.config.LocaleUtils
import link.LinkSpan
import java.util.Locale

/**
 * Detail view for one feed. Child views are looked up optionally, so a layout that lacks a view
 * skips its setup. A few controls fall back to the hosting activity's view tree.
 */
class ImageDetailLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs), View.OnClickListener {
    companion object {
        /**
         * True only when the locale is exactly zh-CN, matching both language and country, and
         * DensityUtils reports a screen width of at least 720.
         */
        fun isChineseLargeScreen(): Boolean {
            return Locale.SIMPLIFIED_CHINESE == LocaleUtils.getLocale() && DensityUtils.getScreenWidth() >= 720
        }
    }

    internal var feedBean: FeedBean? = null
    private var feedId: String? = null
    private var commentContainer: ViewGroup? = null
    private var footerView : View? = null
    private var actionContainer: LinearLayout? = null
    private var avatarView: ImageView? = null
    private var commentText: TextView? = null
    private var titleView: TextView? = null
    private var commentInput: EditText? = null
    private var commentCountView: TextView? = null
    private var favoritesCountView: TextView? = null
    private var contentDivider: View? = null
    private var favoritesContainer: RelativeLayout? = null
    private var bottomBar: View? = null
    private var autoHideDisabled = false
    private var isExpanded: Boolean = false
    private var hasLoadedComments = false
    private var bottomDivider: View? = null
    private var tagLayout: FlexboxLayout? = null
    private var indicator: SexyIndicator? = null
    private var indicatorView: TextView? = null
    private var indicatorMaskView: View? = null
    private var moreButton: TextView? = null
    private var imageContainer: DetailImageContainer? = null
    private var frameLayout: FrameLayout? = null
    private var coverImage: ImageView? = null
    private var videoPlayer: VideoPlayerLayoutNew? = null
    private var audioControl: AudioControlTextview? = null
    /**
     * Replaced in bindViews by an instance that carries the tap listener.
     */
    private var gestureHelper = DoubleTapDetector()
    private var likeView: LikeView? = null
    var detailLayoutListener: DetailLayoutListener? = null
    private var gestureDetector: GestureDetector? = null
    private var avatarImage: ImageView? = null
    private var nameView: TextView? = null
    private var followView: FollowView? = null
    private var moreImage: ImageView? = null
    private var descriptionView: TextView? = null
    private var avatarContainer: View? = null
    private var descDivider: View? = null
    private var pendantLayout: UserPendantLayout? = null
    private var landmarkView: TextView? = null
    private var timeView: TextView? = null
    private var countView: TextView? = null
    private var mediaPager: ViewPager? = null
    private var detailHelper: OnPositionSelectedListener? = null
    private val fadeTransition: Fade
    private var musicLayout: LinearLayout? = null
    private var mediaAdapter: MediaPagerAdapter2? = null
    private var musicController: MusicController? = null
    private var isDataLoaded = false
    private var titleView2: TextView? = null
    private var descriptionView2: DescriptionExpandTextView? = null
    private var commentTag: String? = null
    private var tagDragLayout: TagDragLayout? = null
    private var countText: TextView? = null
    private var isCommentsEnabled = false
    private var adVideoView: View? = null
    private val refreshRunnable: Runnable
    private var effectsButtonView: TextView? = null
    private var beautyTeamView: TextView? = null
    private var checkPrimaryPicView: TextView? = null
    private var beautyGuideView:TextView? = null
    private val clickListener: View.OnClickListener
    private val longClickListener: View.OnLongClickListener
    private val detailCallback: ImageDetailCallback
    private val tagDragListener: TagDragLayout.OnClickTagListener

    private fun bindViews(view: View) {
        commentContainer = view.findViewById<ViewGroup>(R.id.contentPanel)
        musicLayout = view.findViewById<LinearLayout>(R.id.layout_music)
        pendantLayout = view.findViewById(R.id.pendant_layout)
        musicLayout?.let {
            musicController = MusicController(this, it, lifeCycle)
        }
        // The bottom tool stub and the share button are shown only when auto-hide is disabled and
        // the host is ImageDetailActivity.
        if (autoHideDisabled && context is ImageDetailActivity) {
            view.findViewById<ViewStub>(R.id.view_stub_bottom_tool)?.inflate()
            // The bottom margin is added only when the layout gives none, so a margin from XML is
            // kept. commentContainer and its MarginLayoutParams must exist here, because this cast
            // is not null-safe.
            if (((commentContainer?.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin == 0)) {
                commentContainer?.layoutParams?.let {
                    (it as ViewGroup.MarginLayoutParams).bottomMargin = ResourceUtils.getResources2().getDimension(R.dimen.meitu_app__community_detail_bottom_margin).toInt()
                }
            }
            // Keeps a moreButton that is already bound and looks up shareIconTv only when none
            // exists.
            if (moreButton == null) {
                moreButton = view.findViewById(R.id.shareIconTv)
            }
            moreButton?.visibility = View.VISIBLE
            moreButton?.setOnClickListener(this)
        }

        if (isCompactLayout) {
            initCommentHolders(view)
        } else {
            bindClicks(view)
        }

        // descDivider receives this view whatever its type. coverImage is looked up only when this
        // is a DetailImageContainer, and it is the view the tap detector attaches to below.
        view.findViewById<View>(R.id.image_container).let {
            descDivider = it
            if (it is DetailImageContainer) {
                imageContainer = it
                coverImage = view.findViewById(R.id.main_image)
            }
        }
        frameLayout = view.findViewById(R.id.double_click_container)
        moreImage = view.findViewById<ImageView>(R.id.iv_more)?.apply {
            setOnClickListener(this@ImageDetailLayout)
            this.visibility = View.GONE
        }

        var activity : Activity? = null
        if(context is Activity)
            activity = context as Activity

        likeView = view.findViewById(R.id.like_view)
        if(likeView == null) {
            // Falls back to the hosting activity's view tree. This cast requires the context to be
            // an Activity.
            likeView = (context as Activity).findViewById(R.id.like_view)
        }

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
            // Expects the first child of ll_video_bottom_tab to be the AudioControlTextview. The
            // cast throws otherwise.
            val textView = view.findViewById<LinearLayout>(R.id.ll_video_bottom_tab).getChildAt(0) as AudioControlTextview
            audioControl = textView
            it.setAudioControlTextView(textView)
        }

        // Replaces the instance created at the field, so the tap listener and attachments live on
        // this one. coverImage must already be bound above for the attach below to happen.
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
                    // mediaType 2 is handled as video, 1 as a single image taken from
                    // detailImageView, and 3 as an image set whose primary page supplies the
                    // target view.
                    val isVideo = feedBean != null && feedBean!!.mediaType == 2
                    if(!isVideo){
                        if(feedBean != null && feedBean!!.mediaType == 3){
                            if (multiImgViewPager != null) {
                                val holder = mediaAdapter?.primaryHolder
                                targetView = if (holder != null) mediaAdapter?.primaryHolder?.photoView else null
                            }
                        }else if(feedBean != null && feedBean!!.mediaType == 1){
                            //获取第一个图片
                            targetView = detailImageView
                        }
                        // For image feeds the preview opens only when the target view holds a
                        // drawable other than a plain ColorDrawable. A null target also stops
                        // here.
                        if (targetView?.drawable == null || targetView.drawable is ColorDrawable) {
                            return
                        }
                    }else{
                        //视频没有开始播放不处理
                        val position = playerLayout?.getCurrentPosition() ?: 0L
                        // A position of 0 or less means playback has not begun, so the tap is
                        // ignored.
                        if(position <= 0L){
                            return
                        }
                    }

                    feedBean?.let {
                        //如果可以进行编辑啥也不干直接返回退出
                        val canEdit = detailLayoutListener?.isFeedEditable(it)
                        // Editable feeds ignore the tap.
                        if(canEdit == true){
                            return
                        }
                        //判空
                        if(secureActivity == null){
                            return
                        }
                        // Reporting is suppressed before leaving for the preview.
                        FeedStreamStatHelper.getCurrentHelper()?.setReportSuppressed(true)
                        var params:MediaPreviewLaunchParam? = null
                        if(it.mediaType == 2){
                            if(playerLayout != null){
                                playerLayout?.setWillEnterBackGround(true)
                            }
                            params = MediaPreviewLaunchParam.Builder(2,feedBean!!)
                                    .setPlaying(isVideoPlaying)
                                    .setPlayExistAnim(false)
                                    .build()
                            // Video opens through openPreview with its current play state. It
                            // returns here, before the music playback below.
                            isCommentsEnabled = true
                            CommunityMediaPreviewActivity.openPreview(secureActivity,params)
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
                                    .setSourceView(targetView,multiImgViewPager)
                                    .setPlayExistAnim(true)
                                    .setNeedShowBeautyTeamTip(hasLoadedComments)
                                    .setListener(detailHelper)
                                    .build()
                        }
                        // Reached only for image feeds, because the video branch returns. Music
                        // also resumes when no params were built for another media type, but no
                        // preview opens then.
                        musicController?.play()
                        //跳转至点击的组图或者图片
                        secureActivity?.let {
                            if (params != null) {
                                CommunityMediaPreviewActivity.openPreviewFromActivity(it,params)
                            }
                        }
                    }
                }

                // A double tap goes to the like handling along with its touch event.
                override fun onDoubleTap(e: MotionEvent) {
                    handleLikeTouch(e)
                }

            })
            coverImage?.let {
                attach(getContext(), it)
            }
        }
        //设置关注头像的控件
         nameView = view.findViewById(R.id.tvName)
         nameView?.setOnClickListener(this)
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
        // In detail mode the footer is hidden and the source layout uses the black background.
        footerView?.visibility = if (isDetailMode) View.GONE else View.VISIBLE
        actionContainer = view.findViewById(R.id.from_source_layout)
        actionContainer?.setBackgroundResource(if (isDetailMode) R.drawable.community_source_from_meipai_black_bg else R.drawable.community_source_from_meipai_bg)
        avatarView = view.findViewById(R.id.source_icon)
        countView?.setOnClickListener {
            onCommentClick(this, it)
        }
        avatarView?.setOnClickListener {
            onCancelClick(this, it)
        }
        tagLayout = view.findViewById(R.id.flexIconLayout)
        avatarImage = view.findViewById<ImageView>(R.id.ivAvatar)?.apply {
            setOnClickListener(this@ImageDetailLayout)
        }
        commentCountView = view.findViewById(R.id.comment_count)
        if(commentCountView == null) {
            // Same fallback as the like view, with the same need for an Activity context.
            commentCountView = (context as Activity).findViewById(R.id.comment_count)
        }
        commentCountView?.let { countView ->
            countView.setOnClickListener(this)
            // The 32dp top icons are loaded only when auto-hide is disabled. Otherwise the
            // drawables from XML stay.
            if (autoHideDisabled) {
                GlideRequestsFactory.with(countView).load(R.drawable.community_detail_icon_comment).into(object : SimpleTarget<Drawable?>() {
                    override fun onResourceReady(icon: Drawable, transition: Transition<in Drawable?>?) {
                        // setCompoundDrawables draws with the drawable's own bounds, so they are
                        // set to 32dp square first. Without setBounds the icon would have zero
                        // size.
                        icon.setBounds(0, 0, DensityUtils.dpToPx(32.0f), DensityUtils.dpToPx(32.0f))
                        commentCountView?.setCompoundDrawables(null, icon, null, null)
                        commentCountView?.compoundDrawablePadding = 0
                    }

                    // Glide calls this when the loaded drawable is released. Removing it from the
                    // view keeps a cleared resource from being drawn.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        super.onLoadCleared(placeholder)
                        commentCountView?.setCompoundDrawables(null, null, null, null)
                    }
                })
            }
        }
        favoritesCountView = view.findViewById(R.id.tv_favorites)
        // Unlike the comment count, this fallback is skipped when the context is not an Activity.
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
        countText?.setOnClickListener {
            onCommentViewClick(this, it)
        }
        descriptionView2?.let { description ->
            description.setInitWidth(ExpandTextView.getDefaultInitWidth())
            description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            description.setLineSpacing(DensityUtils.dpToPx(2f).toFloat(), 1.0f)
            description.isClickable = false
            description.isLongClickable = false
            // setOnClickListener makes the view clickable again, so taps reach
            // onCommentExpandClick while long press stays disabled.
            description.setOnClickListener {
                onCommentExpandClick(this, it)
            }
            description.setDescriptionListener(object : DescriptionExpandTextView.DescriptionListener {
                override fun onExpandStateChanged(feedBean: FeedBean, isExpand: Boolean) {
                    //记录状态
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

                override fun onLinkClick(feedBean: FeedBean?, linkSpan: LinkSpan, data: String, isLink: Boolean) {
                    //判空
                    if(feedBean == null){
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
        // Searched from this layout rather than from view. The gesture detector is set up only
        // when the input exists.
        commentInput = findViewById(R.id.tv_say_something)
        commentInput?.hint = CommonConfigUtil.getCommentHint(R.string.publish_info_default_text)
        if (commentInput != null) {
            // Assigning filters replaces any filters set in XML.
            commentInput?.filters = ChineseLengthInputFilter.createFilters()
            commentInput?.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
                onEditorAction(this, v, actionId, event)
            }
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

        // The pager, its page listener and the double-tap detector on it are set up only in
        // layouts that have the text indicator.
        if (indicatorView != null) {
            detailHelper = object : OnPositionSelectedListener {
                override fun onPositionSelected(position: Int) {
                    if (multiImgViewPager != null) {
                        // Marks the change as coming from the preview, so the onPageSelected that
                        // setCurrentItem triggers reports the event. The flag stays set until a
                        // page selection is actually delivered.
                        isInteractive = true
                        multiImgViewPager?.setCurrentItem(position, false)
                    }
                }
            }
            mediaPager = view.findViewById(R.id.vp_image)
            indicator = view.findViewById(R.id.meitu_community_multi_img_indicator)
            gestureHelper.attach(context, mediaPager)
            mediaPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                private fun updatePageIndicator(position: Int) {
                    // Nothing changes when the feed has no medias, when the page is already the
                    // shown one, or when the position is past the media count.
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
                            // For example, position 2 of five medias shows "3/5".
                            indicatorView?.text = ((feedBean?.curShowMediaPos ?: 0) + 1).toString() + "/" + feedBean?.medias?.size
                        }
                        //切换小圆点指示器
                        if (indicator != null && indicator?.isEnabled == true) {
                            indicator?.onPageSelectListener?.onPageSelected(feedBean?.curShowMediaPos ?: 0)
                        }
                    }
                }

                override fun onPageSelected(position: Int) {
                    // Page changes are ignored without an activity or medias. Listener callbacks
                    // and the view count run only when detailLayoutListener is set.
                    if (secureActivity == null)
                        return
                    //判空
                    if(feedBean == null || feedBean?.medias == null)
                        return
                    if (detailLayoutListener != null) {
                        detailLayoutListener?.onFeedTapped(feedBean!!)
                        FeedStreamStatHelper.increaseViewCount(feedBean!!)
                    }
                    refreshFollowState()
                    // Built before updatePageIndicator moves curShowMediaPos. number is 1-based,
                    // so position 0 reports "1".
                    val params = arrayOf(
                        EventParam.Param("media_id", feedBean?.medias?.get(position)?.media_id?.toString()),
                        EventParam.Param("feed_id", feedBean?.feed_id),
                        EventParam.Param("number", (1 + position).toString())
                    )
                    updatePageIndicator(position)
                    //进行统计
                    if (isInteractive) {
                        // Cleared before reporting, so later swipes are not reported unless the
                        // flag is set again.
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

        // ViewStub.inflate removes the stub from its parent. On a repeated call this lookup
        // returns null, and beautyTeamView and beautyGuideView become null.
        val beautyTeamTipView = view.findViewById<ViewStub>(R.id.stub_beauty_team_tip_left)?.inflate()
        beautyTeamView = beautyTeamTipView?.findViewById(R.id.beauty_team_tv)
        beautyTeamView?.setOnClickListener(this)
        checkPrimaryPicView = view.findViewById(R.id.check_primary_pic_btn)
        checkPrimaryPicView?.setOnClickListener(this)
        beautyGuideView = beautyTeamTipView?.findViewById(R.id.beauty_tip)
    }

    /**
     * Keeps the position given at creation. A tap reports that position with the current feed,
     * then opens the user page for the span's data.
     */
    private inner class LinkClickListener(private var position: Int) :
        LinkSpan.ClickSpanListener {
        override fun onClick(span: LinkSpan, data: String) {
            feedBean?.let{
                detailLayoutListener?.onLinkClick(it, position, false)
            }
            UserHelper.startUserMainActivityByScreenName(context, data, 4)
        }
    }
}
