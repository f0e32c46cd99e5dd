/*
 * Binds one community feed card in a staggered grid and plugs it into the BaseVideoHolder playback
 * hooks. bind() stores the FeedBean and adapter position, then sizes the cover, fills the like
 * state, the title, avatar and tags, and toggles the lazily inflated highlight, treasure and
 * recommend views. The like button runs a login-gated LikeApi request whose callbacks update the
 * shared FeedBean and redraw only if the holder still shows that bean. Callers set
 * highlightEnabled, treasureEnabled, singleLineTitle and sourceOverride before bind(), and the
 * video hooks expect bind() to have run first, since they dereference feedBean with !!.
 */
package com.renvozo.mtcommunity.widget.viewholder

import androidx.lifecycle.LifecycleOwner
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import api.requests.LikeApi
import clickutil.RapidActionGuard
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.renvozo.account.AccountFlags
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.favorites.CommunityFavoritesActivity
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkActivity
import com.renvozo.mtcommunity.tag.CommunityTagActivity
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.util.ActivityUtils
import com.renvozo.util.ImageThumbnailUtils
import app.database.CommunityDatabase
import display.DensityUtils
import app.ads.download.FeedUtils
import app.ads.download.UserDisplayHelper
import app.net.params.NumberFormatter
import frame.GlideRequestsFactory
import logging.Logger2
import apm.util.NetworkUtil
import utils.NetworkUtils
import app.textlink2.TextLinkHelper
import toast.ToastUtil
import feed.viewmodel.FeedViewModel
import app.window.WindowInsetsUtils

open class SquareFeedHolder(itemView: View) : BaseVideoHolder(itemView) {

    /**
     * Set only by bind(), and only when both the bean and its media are non-null. The like
     * callbacks compare against it by identity so they don't redraw a recycled holder.
     */
    var feedBean: FeedBean? = null
        private set
    /**
     * Passed to UserDisplayHelper.loadAvatar as one of its size arguments.
     */
    private val sideMargin = DensityUtils.dp(24f)

    /**
     * Adapter position from the last bind(); analytics report it one-based as position + 1, and
     * getLogId() returns it.
     */
    private var position = 0

    private var recommendView: View? = null

    /** 不感兴趣按钮  */
    private var dislikeView: View? = null

    /**
     * The next three views are found or inflated from ViewStubs on first use and then only shown
     * or hidden on later binds.
     */
    private var treasureLayout: FrameLayout? = null
    private var highlightMask: View? = null
    var treasureAnimation: LottieAnimationView? = null
        private set

    private val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
    private val descView: TextView = itemView.findViewById(R.id.tv_desc)
    private val tagView: TextView = itemView.findViewById(R.id.tv_tag)

    /**
     * Built once per holder and reused for every cover load.
     */
    private val centerCropTransform =
        MultiTransformation<Bitmap>(CenterCrop())
    /**
     * One-shot flag: bind() reads it for the blink and the mask sizing, then sets it back to
     * false, so a caller must set it again before each bind that should blink.
     */
    var highlightEnabled = false

    var treasureEnabled = false

    var singleLineTitle = false

    /**
     * When non-empty, this replaces the type-derived source value in both the like-click and
     * like-success reports.
     */
    var sourceOverride: String? = null

    /**
     * Declared nullable, and bind() fills the like state only when both views were found in the
     * layout.
     */
    private val likeIconView: ImageView?
    private val likeCountView: TextView?

    val likeLayout: ViewGroup
    private val cardContent: LinearLayout

    /**
     * Views are looked up once per holder, and the like listener is attached once here rather than
     * on every bind.
     */
    init {
        likeIconView = itemView.findViewById<ImageView>(R.id.like_icon_iv)
        likeCountView = itemView.findViewById<TextView>(R.id.like_count_tv)
        likeLayout = itemView.findViewById(R.id.like_lyt)
        cardContent = itemView.findViewById(R.id.card_content)
        bindLikeClick()
    }

    /**
     * Unliked feed: reports the click, checks the network, then runs the like through the login
     * helper. Already liked: the tap becomes a plain item click.
     */
    private fun bindLikeClick() {
        likeLayout.setOnClickListener {
            // Ignores taps that RapidActionGuard reports as too quick.
            if (RapidActionGuard.isRapidTap()) {
                return@setOnClickListener
            }
            // Any tap on a like button first closes the dislike bar on every visible card, even
            // when the rest of the handler returns early.
            refreshVisibleHolders()
            if (FeedUtils.isHidden(feedBean)) return@setOnClickListener
            val feedBean = feedBean
            // is_liked == 0 means not yet liked. Any other value, or a null bean, falls through to
            // itemView.performClick().
            if (feedBean != null && feedBean.is_liked == 0) {
                var source: String? = null
                if (TextUtils.isEmpty(sourceOverride)) {
                    // For types 1 and 32 the source is "1" or "2" depending on
                    // FeedEventReporter.enabled. Other types send null.
                    when (feedBean.type) {
                        1 -> source = if (FeedEventReporter.enabled) "1" else "2"
                        32 -> source = if (FeedEventReporter.enabled) "1" else "2"
                    }
                } else {
                    source = sourceOverride
                }
                // Reported before the network and login checks, so a click is logged even when no
                // request follows.
                FeedEventReporter.reportLikeClick(this@SquareFeedHolder.feedBean, 0, true, source, (position + 1).toString())
                if (!NetworkUtils.isNetworkAvailable(itemView.context)) {
                    ToastUtil.showResToast(R.string.material_center_feedback_error_network)
                    return@setOnClickListener
                }
                // The login helper needs a LifecycleOwner. If the view's activity isn't one, the
                // tap does nothing more.
                val activity = ActivityUtils.getActivity(itemView) as? LifecycleOwner ?: return@setOnClickListener
                ContinueActionAfterLoginHelper.getInstance().action(activity, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                        override fun onLoggedIn() {
                            val feedBean = this@SquareFeedHolder.feedBean ?: return
                            // Maps feed type to the API like type: 1 to 1, 32 to 15, anything else
                            // to 0. The third argument is true only for type 1.
                            var type = 0
                            when (feedBean.type) {
                                1 -> type = 1
                                32 -> type = 15
                            }
                            LikeApi().createLike(feedBean.feed_id,
                                    type,
                                    type == 1,
                                    feedBean.code, false, feedBean.medias.size,
                                    object : BaseResponseCallback<String>() {
                                        override fun handleResponseFailure(response: ResponseBean) {
                                            super.handleResponseFailure(response)
                                            // Error 3080001 is treated as already liked, so the
                                            // local bean and UI are moved to liked state just as
                                            // on success, but the database isn't updated.
                                            if (response.error_code == 3080001L) { //已点赞
                                                feedBean.is_liked = 1
                                                feedBean.like_count += 1
                                                this@SquareFeedHolder.itemView.post {
                                                    // The holder may have been rebound to another feed
                                                    // before the response arrived. The identity check
                                                    // keeps a stale response off the new card, while the
                                                    // old bean still gets its count.
                                                    if (this@SquareFeedHolder.feedBean !== feedBean) return@post
                                                    this@SquareFeedHolder.getLikeIconView()!!.setImageResource(R.drawable.community_feed_list_icon_liked)
                                                    this@SquareFeedHolder.getLikeCountView()!!.text = NumberFormatter.formatCountWithPlus(feedBean.like_count)
                                                }
                                            }
                                            if (!TextUtils.isEmpty(response.msg)) {
                                                this@SquareFeedHolder.itemView.post { ToastUtil.showShortToast(response.msg) }
                                            }
                                        }

                                        // On success the bean is marked liked, its count goes up
                                        // by one, the row is written to CommunityDatabase, the UI
                                        // is updated on the main thread, and success is reported.
                                        override fun handleResponseSuccess(result: String, hasCache: Boolean) {
                                            super.handleResponseSuccess(result, hasCache)
                                            feedBean.is_liked = 1
                                            feedBean.like_count += 1
                                            CommunityDatabase.getInstance().updateFeedLike(feedBean)
                                            this@SquareFeedHolder.itemView.post {
                                                if (this@SquareFeedHolder.feedBean !== feedBean) return@post
                                                this@SquareFeedHolder.getLikeIconView()!!.setImageResource(R.drawable.community_feed_list_icon_liked)
                                                this@SquareFeedHolder.getLikeCountView()!!.text = NumberFormatter.formatCountWithPlus(feedBean.like_count)
                                            }
                                            var source: String? = null
                                            if (TextUtils.isEmpty(this@SquareFeedHolder.sourceOverride)) {
                                                when (feedBean.type) {
                                                    1 -> source = if (FeedEventReporter.enabled) "1" else "2"
                                                    32 -> source = if (FeedEventReporter.enabled) "1" else "2"
                                                }
                                            } else {
                                                source = this@SquareFeedHolder.sourceOverride
                                            }
                                            // getLogId() returns position, so this reports the
                                            // same one-based index as the click report.
                                            FeedEventReporter.reportLikeSuccess(feedBean, 0, source, (this@SquareFeedHolder.getLogId() + 1).toString())
                                        }
                                    })
                        }

                        // Flags a pending login and starts login with tag 4. The context is cast
                        // to Activity, so the card must sit in an Activity context.
                        override fun onNotLoggedIn() {
                            AccountFlags.loginPending = true
                            AccountLoginHelper.loginWithDefaultTag(itemView.context as Activity, 4)
                        }
                    })
            } else {
                // Already-liked cards don't unlike; the tap goes to the item's own click handling.
                itemView.performClick()
            }
        }
    }

    /**
     * Hides the dislike bar on every SquareFeedHolder between the first and last visible adapter
     * positions. Only a StaggeredGridLayoutManager sets that range; for any other manager both
     * ends stay -1.
     */
    private fun refreshVisibleHolders() {
        val parent = itemView.parent
        if (parent is RecyclerView) { // 获取可视的第一个view
            val layoutManager = parent.layoutManager
            var lastItem = -1
            var firstItem = -1
            if (layoutManager is StaggeredGridLayoutManager) {
                val staggeredGridLayoutManager = layoutManager

                // 因为瀑布流不止一列，所以第一个可见的view有可能是第一列的，也有可能是第二列的，因此需要比较一下取较小的
                val spanCount = staggeredGridLayoutManager.spanCount
                //创建一个数组存放当前显示到ItemView
                val lastPositions = IntArray(spanCount)
                staggeredGridLayoutManager.findFirstVisibleItemPositions(lastPositions)
                for (lastPosition in lastPositions) {
                    // Each span reports its own first visible position. This keeps the smallest
                    // non-negative one: spans [5, 3] give 5, then 3 because 3 is in 0 until 5.
                    if (firstItem == -1 || lastPosition in 0 until firstItem) {
                        firstItem = lastPosition
                    }
                }

                staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions)
                for (lastPosition in lastPositions) {
                    // Keeps the largest non-negative last position across spans: [7, 9] gives 9.
                    if (lastItem == -1 || lastPosition >= 0 && lastPosition > lastItem) {
                        lastItem = lastPosition
                    }
                }
            }
            // Positions in the range whose holder isn't attached give no SquareFeedHolder and are
            // skipped.
            for (i in firstItem..lastItem) {
                val holder = parent.findViewHolderForAdapterPosition(i)
                if (holder is SquareFeedHolder) {
                    val viewHolder = holder as SquareFeedHolder
                    viewHolder.hideDislikeView()
                }
            }
        }
    }

    /**
     * These three overrides ignore the passed view and search itemView by fixed ids.
     */
    override fun findThumbnail(view: View): ImageView {
        return itemView.findViewById(R.id.iv_cover)
    }

    override fun findVideoContainer(view: View): FrameLayout {
        return itemView.findViewById(R.id.meitu_community_square_feed_item_media_container)
    }

    override fun findVideoFlagIv(view: View): ImageView {
        return itemView.findViewById(R.id.iv_video_flag)
    }

    /**
     * Half of the screen width minus 24dp, truncated to whole pixels. A 1080px screen at density 3
     * gives (1080 - 72) / 2 = 504.
     */
    private val cardWidth: Float
        private get() = ((DensityUtils.screenWidth() - DensityUtils.dp(24f)).toFloat() / 2).toInt().toFloat()

    /**
     * Scales the media height to cardWidth and clamps it. minHeight holds the taller 16:9 portrait
     * bound and is the upper clamp; maxHeight holds the 9:16 bound and is the lower clamp.
     */
    private fun computeMediaHeight(displayHeight: Int, displayWidth: Float): Float {
        val minHeight = cardWidth / 9 * 16
        val maxHeight = cardWidth / 16 * 9
        // With cardWidth 504, a 1000x3000 image gives 1512, clamped to 896. A 2000x500 image gives
        // 126, raised to 283.5.
        var calculateHeight = displayHeight / displayWidth * cardWidth
        if (calculateHeight > minHeight) {
            calculateHeight = minHeight.toFloat()
        } else if (calculateHeight < maxHeight) {
            calculateHeight = maxHeight.toFloat()
        }
        return calculateHeight
    }

    /**
     * Applies the clamped height and card width to the cover's layout params. Returns the float
     * height, which bind() uses to size the treasure views.
     */
    private fun applyMediaSize(displayHeight: Int, displayWidth: Int): Float {
        val newHeight = computeMediaHeight(displayHeight, displayWidth.toFloat())
        val newHeightInt = newHeight.toInt()
        thumbnail.layoutParams.height = newHeightInt
        thumbnail.layoutParams.width = cardWidth.toInt()
        // The mask is resized only when highlightEnabled is set. bind() calls this before it
        // clears the flag.
        if (highlightMask?:null != null && highlightEnabled) {
            highlightMask?.layoutParams?.height = newHeightInt
            highlightMask?.requestLayout()
        }
        return newHeight
    }

    /**
     * 是否要显示感兴趣条
     */
    fun showDislikeView(disLikeViewModel: FeedViewModel) {
        // Does nothing for a card without a user or for the current user's own feed.
        val user: UserBean = feedBean?.user ?: return
        if (user.uid != AccountLoginHelper.getCurrentUid()) {
            // Inflates the stub on the first call only. The listener keeps the disLikeViewModel
            // from that call, and later calls just show the bar.
            dislikeView ?: run {
                val contentLyt: TextView
                dislikeView = (itemView.findViewById<View>(R.id.vs_dislike_feedback) as ViewStub).inflate()
                contentLyt = dislikeView!!.findViewById(R.id.community_feed_dislike_tv)
                // Reads feedBean at click time, so after the holder is rebound it acts on the
                // newly bound feed.
                val onClickListener = View.OnClickListener {
                    val clickUser = feedBean?.user ?: return@OnClickListener
                    if (clickUser.uid == AccountLoginHelper.getCurrentUid()) return@OnClickListener
                    if (it === contentLyt) {
                        // The text click publishes the feed to feedLiveData and leaves the bar
                        // visible. A click on the bar's root hides it.
                        disLikeViewModel.feedLiveData.value = feedBean
                    } else if (it === dislikeView) {
                        dislikeView!!.visibility = View.GONE
                    }
                }
                contentLyt.setOnClickListener(onClickListener)
                dislikeView?.setOnClickListener(onClickListener)
            }
            dislikeView?.visibility = View.VISIBLE
        }
    }

    /**
     * Only media type 2 is autoplayable. A bound bean with null media throws here because of the
     * !!.
     */
    override fun isAutoPlayable(): Boolean {
        if (feedBean != null) {
            return feedBean!!.media!!.type == 2
        }
        return false
    }

    /**
     * Visibility changes reach the base class only for media type 2.
     */
    override fun onVisibleChanged() {
        if (feedBean!!.media!!.type != 2) return
        super.onVisibleChanged()
    }

    /**
     * Reports an autoload_read event with the computed autoload time when the video view is about
     * to be removed. It needs videoView and feedBean to be non-null.
     */
    override fun onBeforeRemoveVideoView() {
        val videoView = videoView!!
        val videoWatchedMax = 3000L
        // The duration is capped at 3000ms before it is multiplied by playedSeconds.
        var duration = videoView.duration
        if (duration > videoWatchedMax) {
            duration = videoWatchedMax
        } else {
            duration = videoView.duration
        }
        // Example: a 10000ms video is capped to 3000; with playedSeconds 2 this gives 6000. With
        // currentPosition 1500 and a saved playPosition 500, autoLoadTime is 7000.
        val videoTotalTime = (duration * playedSeconds).toLong()
        val autoLoadTime = videoView.currentPosition - feedBean!!.playPosition + videoTotalTime
        // With no positive autoload time, nothing is reported and playedSeconds is left unchanged;
        // otherwise it is reset before reporting.
        if (autoLoadTime <= 0) return
        playedSeconds = 0f
        val params = ArrayList<EventParam.Param>()
        val feedBean = feedBean
        params.add(EventParam.Param("feed_id", feedBean!!.feed_id))
        params.add(EventParam.Param("autoload_time", autoLoadTime.toString()))
        var source: String? = null
        when (feedBean.type) {
            1 -> source = if (FeedEventReporter.enabled) "1" else "2"
            32 -> source = if (FeedEventReporter.enabled) "1" else "2"
        }
        PageTracker.getInstance().trackEventFull("autoload_read", source, (position + 1).toString(), 1, 9999, 0.toLong(), 0, params)
    }

    /**
     * Saves the position in the shared bean, so the next bind() passes it to updateVideo and
     * onBeforeRemoveVideoView subtracts it.
     */
    override fun onVideoPositionSaved(pos: Long) {
        feedBean?.playPosition = pos
    }

    /**
     * Starts playback only for media type 2 with a non-empty url, when shouldSkipVideo() is false,
     * and not when the video flag is 2 while Wi-Fi is connected.
     */
    override fun onBind() {
        Logger2.d("SquareFeedHolder", "[$position]: startVideo")
        val media = feedBean!!.media
        if (feedBean!!.media!!.type != 2) return
        if (shouldSkipVideo()) return
        if (media != null && !TextUtils.isEmpty(media.url)) {
            // getVideoFlag() comes from BaseVideoHolder; its value 2 is checked together with the
            // Wi-Fi state.
            if (BaseVideoHolder.getVideoFlag() == 2 && NetworkUtil.isWifiConnected(BaseApplication.getApplication())) return
            startVideo(media.media_id.toString(), media.url, media.dispatch_video,
                    feedBean!!.displayWidth, feedBean!!.displayHeight)
        }
    }

    /**
     * Final so every subclass reports the bound adapter position as its log id.
     */
    final override fun getLogId(): Int = position

    /**
     * Fills every part of the card from the bean. It runs on each recycle, so each optional view
     * is either shown and filled or hidden.
     */
    open fun bind(context: Context, feedBean: FeedBean?, position: Int) {
        // A null bean or null media returns at once, leaving the holder showing its previous feed.
        if (feedBean == null || feedBean.media == null) return
        this.feedBean = feedBean
        this.position = position
        dislikeView?.visibility = View.GONE

        // The mask blinks alpha 0,1,0,1,0,1,0 over 3000ms and then hides itself. The start is
        // posted so it runs after the pending layout pass.
        if (highlightEnabled) {
            if (highlightMask?:null == null) {
                highlightMask = (itemView.findViewById<View>(R.id.vs_high_light_mask) as ViewStub).inflate()
            } else {
                highlightMask?.visibility = View.VISIBLE
            }
            val alphaAnimation = ObjectAnimator.ofFloat(highlightMask!!,"alpha",0f,1f,0f,1f,0f,1f,0f)
            alphaAnimation.setDuration(3000)
            alphaAnimation!!.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    highlightMask!!.visibility = View.GONE
                }
            })
            itemView.post(Runnable { alphaAnimation!!.start() })
        } else {
            highlightMask?.visibility = View.GONE
        }
        //重新计算尺寸信息
        if (feedBean.displayHeight == 0 || feedBean.displayWidth == 0) {
            // Missing display dimensions are filled in by FeedBean.configBean before sizing, since
            // computeMediaHeight divides by displayWidth.
            FeedBean.configBean(feedBean, feedBean.type)
        }
        val mediaHeight = applyMediaSize(feedBean.displayHeight, feedBean.displayWidth)
        if (likeCountView != null && likeIconView != null) {
            // A count of zero shows an empty label next to the icon rather than "0".
            if (feedBean.like_count != 0L) {
                likeCountView.text = NumberFormatter.formatCountWithPlus(feedBean.like_count)
            } else {
                likeCountView.text = ""
            }
            likeIconView.setImageResource(if (feedBean.is_liked == 1)
                R.drawable.community_feed_list_icon_liked
            else R.drawable.community_feed_list_icon_like)
        }

        // displayUrl is reduced to its base thumbnail url before loading.
        val thumbnailUrl = ImageThumbnailUtils.getBaseThumbnailUrl(feedBean!!.displayUrl)
        val cardBgHsv = FloatArray(3)
        // Keeps only the hue of display_color_number and fixes saturation at 0.06 and value at
        // 0.96. Color.parseColor throws IllegalArgumentException on a malformed color string.
        Color.colorToHSV(Color.parseColor(feedBean.display_color_number), cardBgHsv)
        cardBgHsv[1] = 0.06f
        cardBgHsv[2] = 0.96f
        // The same pale tint is the card background and the image's error drawable. No
        // placeholder is set, so the card shows through until the image loads or fails.
        val cardBg = Color.HSVToColor(cardBgHsv)
        cardContent.setBackgroundColor(cardBg)

        GlideRequestsFactory.with(context)
                .load(thumbnailUrl)
                .error(ColorDrawable(cardBg))
                .transform(centerCropTransform)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbnail)

        // Media type 1 passes a null url to updateVideo. Other types pass the media url with the
        // saved play position.
        val videoUrl = if (feedBean.media!!.type != 1) feedBean.media?.url else null
        updateVideo(feedBean.media?.media_id.toString(),
                videoUrl,
                feedBean.media?.dispatch_video, feedBean.playPosition,
                feedBean.displayWidth, feedBean.displayHeight)

        // A card with no video url, a positive musicID and a type other than 40 shows the music
        // icon in the video-flag slot.
        if (TextUtils.isEmpty(videoUrl) && feedBean.musicID > 0 && feedBean.type != 40) {
            videoFlagIv!!.visibility = View.VISIBLE
            videoFlagIv!!.setImageResource(R.drawable.meitu_community_icon_feed_music)
        }
        // Without a user, bind stops here, so the avatar, title, tags, treasure and recommend
        // views keep whatever a previous bind left.
        val user = feedBean.user ?: return
        val avatarUrl = ImageThumbnailUtils.getThumbnailUrl(user.avatar_url, 34)
        UserDisplayHelper.loadAvatar(avatarView, avatarUrl, user.identity_type, 0, 0, sideMargin, -1, -1)


        // Title precedence is feedTitle, then title, then text; the first non-empty one wins.
        val title = if (!TextUtils.isEmpty(feedBean.feedTitle)) {
            feedBean.feedTitle
        } else if (!TextUtils.isEmpty(feedBean.title)) {
            feedBean.title
        } else {
            feedBean.text
        }
        // trim drops leading and trailing characters up to ' ', and newlines become spaces before
        // links are applied, so the title stays on its allowed lines.
        val textClickListener: String = title.trim { it <= ' ' }
        val spanText = if (TextUtils.isEmpty(textClickListener)) textClickListener else TextLinkHelper.setTextWithLinks(context, descView,
                textClickListener.replace("\n", " "),
                feedBean.text_link_params,
                6,
                null)

        // Single-line mode fixes the text at exactly one line. Otherwise it allows up to two lines
        // with no minimum.
        if (singleLineTitle) {
            descView.minLines = 1
            descView.maxLines = 1
        } else {
            descView.minLines = 0
            descView.maxLines = 2
        }

        // An empty title hides the text view, except in single-line mode, where it stays visible
        // and keeps its one-line height.
        if (TextUtils.isEmpty(spanText) && !singleLineTitle) {
            descView.visibility = View.GONE
        } else {
            descView.visibility = View.VISIBLE
            descView.text = spanText
        }

        // The flag is cleared here, after the blink and mask sizing have used it (see the field).
        highlightEnabled = false

        //广告tag
        AdsItemHolder.applyAdTag(tagView, feedBean.ad_type_txt, feedBean.corner_mark, feedBean.is_business_ad, false)
        //bar单纯给一个“首次发布标签”
        val musicBean = feedBean.musicBean
        // applyAdTag runs first. A first-publish music bean then overrides the tag's visibility,
        // color, size, typeface, background and text.
        if (musicBean != null && musicBean.firstPublishStatue == 1) {
            tagView.visibility = View.VISIBLE
            tagView.setTextColor(-0x1)
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
            tagView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            tagView.setBackgroundResource(R.drawable.community_bg_feed_item_corner)
            tagView.setText(R.string.meitu_community_music_first_publish)
        }

        // Shows the treasure view only when the feed has treasure == 1 and the caller enabled it.
        if (feedBean.treasure == 1 && treasureEnabled) {
            val sMaxSize = DensityUtils.dp(130f)
            val treasureStub = itemView.findViewById<ViewStub>(R.id.treasure_stub)
            // After inflation the stub is replaced, so findViewById returns null on later binds
            // and the inflate runs only once.
            if (treasureStub?:null != null) {
                treasureStub.inflate()
            }
            if (treasureLayout?:null == null) {
                treasureLayout = itemView.findViewById(R.id.treasure_layout)
            }
            if (treasureAnimation?:null == null) {
                treasureAnimation = itemView.findViewById(R.id.lottie_view)
            }
            treasureLayout!!.visibility = View.VISIBLE
            // The layout takes the full media height, and the square Lottie view takes the smaller
            // of that and 130dp. A 500px media at density 3 gives 390px.
            val treasureSize = mediaHeight.toInt()
            if (treasureSize < sMaxSize) {
                treasureAnimation!!.layoutParams.width = treasureSize
                treasureAnimation!!.layoutParams.height = treasureSize
            } else {
                treasureAnimation!!.layoutParams.width = sMaxSize
                treasureAnimation!!.layoutParams.height = sMaxSize
            }
            treasureLayout!!.layoutParams.height = treasureSize
            treasureAnimation!!.setAnimation("lottie/feed_treasure_item.json")
            treasureAnimation!!.setImageAssetsFolder("lottie/images")
            treasureAnimation!!.playAnimation()
        } else {
            treasureLayout?.visibility = View.GONE
        }

        // relationship_type 1 shows the recommend bar, inflating its stub on first use only.
        if (this.feedBean != null && this.feedBean!!.relationship_type == 1) {  //是否有关联内容
            val recommendStub = itemView.findViewById<ViewStub?>(R.id.vs_recommend_cl)
            if (recommendStub != null) {
                recommendView = recommendStub.inflate()
            }
            recommendView?.visibility = View.VISIBLE
        } else {
            recommendView?.visibility = View.GONE
        }
    }

    /**
     * Called on visible cards from refreshVisibleHolders when any like button is tapped.
     */
    fun hideDislikeView() {
        dislikeView?.visibility = View.GONE
    }

    fun getLikeIconView(): ImageView? {
        return likeIconView
    }

    fun getLikeCountView(): TextView? {
        return likeCountView
    }

    companion object {
        /**
         * Global visible rect of the list. In the topic, landmark, tag and favorites activities,
         * the top edge is moved down by 48dp plus the status bar height.
         */
        fun getRecyclerVisibleRect(recyclerView: RecyclerView): Rect {
            val rect = Rect()
            recyclerView.getGlobalVisibleRect(rect)
            if (recyclerView.context is CommunityTopicsActivity
                    || recyclerView.context is CommunityLandmarkActivity
                    || recyclerView.context is CommunityTagActivity
                    || recyclerView.context is CommunityFavoritesActivity) {
                rect.top += DensityUtils.dp(48f) + WindowInsetsUtils.getStatusBarHeight() // 减去 toolbar 高度
            }
            return rect
        }

        /**
         * Global visible rect of the given cover view.
         */
        fun getCoverRect(cover: ImageView): Rect {
            val rect = Rect()
            cover.getGlobalVisibleRect(rect)
            return rect
        }

        /**
         * Layout this holder's view ids are looked up from.
         */
        @LayoutRes
        fun getLayoutRes(): Int {
            return R.layout.community_item_square_feed_staggered
        }
    }
}
