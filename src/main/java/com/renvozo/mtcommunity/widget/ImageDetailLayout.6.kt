package com.renvozo.mtcommunity.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.mtplayer.MediaInfo
import com.renvozo.mtxx.global.config.LocaleUtils
import com.renvozo.util.ActivityUtils
import display.DensityUtils
import link.LinkSpan
import math.MathRange
import app.net.params.NumberFormatter
import app.prefs.PreferenceUtils
import analytics.report.ReportHelper
import app.ads.download.TimeFormatter
import java.util.Locale

class ImageDetailLayout @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null,
        defStyle: Int = 0
        ) : ConstraintLayout(context, attr, defStyle), View.OnClickListener {

    private var footerView: View? = null

    /**
     * 查看全部评论
     */
    private var titleView: TextView? = null

    /**
     * 视频暂停时显示的视图
     */
    private var adVideoView: View? = null


    /**
     * 美颜同款按钮
     */
    private var effectsButtonView: TextView? = null

    private var commentText: TextView? = null
    private var commentCountView: TextView? = null

    /**
     * 图文详情陆标
     */
    private var landmarkView: TextView? = null

    /**
     * 图文详情时间
     */
    private var timeView: TextView? = null

    private var commentInput: EditText? = null

    /**
     * 美化队同款
     */
    private var beautyTeamView: TextView? = null

    private var checkPrimaryPicView: TextView? = null

    /**
     * 美化队引导
     */
    private var beautyGuideView: TextView? = null

    private var pendantLayout: UserPendantLayout? = null

    /**
     * 点赞总数
     */
    private var favoritesCountView: TextView? = null

    private var contentDivider: View? = null

    private var frameLayout: FrameLayout? = null
    var detailLayoutListener: DetailLayoutListener? = null

    private var gestureDetector: GestureDetector? = null

    internal var feedBean: FeedBean? = null
    private var currentPosition = 0

    private var imageContainer: DetailImageContainer? = null

    /**
     * 用户关注按钮
     */
    private var followView: FollowView? = null


    private var descriptionView2: DescriptionExpandTextView? = null

    //图片视频区域上方标题区域
    private var titleView2: TextView? = null

    private var autoHideDisabled: Boolean = false

    private var videoPlayer: VideoPlayerLayoutNew? = null

    private var hasLoadedComments = false

    private val refreshRunnable = Runnable {
        refreshTags()
        refreshVisibility()
    }

    /**
     * 点击链接后进行跳转
     */
    private inner class LinkClickListener(private var clickPosition: Int) : LinkSpan.OnLinkClickListener {
        override fun onLinkClick(link: LinkSpan, clickedText: String) {
            feedBean?.run {
                detailLayoutListener?.onLinkClick(this, clickPosition, false)
            }
            // The clicked link text itself is used as the screen name to open.
            UserHelper.startUserMainActivityByScreenName(context, clickedText, 4)
        }
    }

    /**
     * 视频暂停时上报并显示暂停视图
     */
    private fun onVideoPause(player: MediaInfo): Boolean {
        // Pause handling runs only when the pause view exists. Tracking is reported only when the
        // feed has detailInfo, and the method always returns false.
        if (adVideoView != null) {
            if (feedBean?.detailInfo != null) {
                // Duration is sent as whole seconds and position as fractional seconds, e.g. 15500
                // and 7250 become 15 and 7.25.
                ReportHelper.reportVideoTracking(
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
            detailLayoutListener?.onLinkClick(this, position, isCurrentMain)
        }
        UserHelper.startUserMainActivity(context, userId)
    }

    /**
     * Detail mode is position 2, which also makes the layout compact.
     */
    private fun isDetailMode() = currentPosition == 2

    /**
     * 更新评论
     */
    private fun updateCommentCount() {
        // A missing feed or count is treated as zero comments.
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
                // With zero comments, the plain label appears only when auto-hide is disabled;
                // otherwise the text is cleared.
                if (autoHideDisabled) BaseApplication.getApplication().resources.getString(R.string.account_comment) else null
            }
        }
        if (isCompactLayout()) {
            // A non-null comment list alone is not enough; the view-all row needs at least three
            // comments.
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
            commentText?.run {
                // Unlike the compact branch, an empty comment list hides this even when the count
                // exceeds two.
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

    private fun getFollowStatus(): Boolean {
        followView?.run {
            // Following is true for every state except UN_FOLLOW and BE_FOLLOWED; with no follow
            // view it is false.
            return !(state == FollowView.FollowState.UN_FOLLOW || state == FollowView.FollowState.BE_FOLLOWED)
        }
        return false
    }

    /**
     * The handler is created on first use and always posts to the main looper, whatever thread
     * asks for it.
     */
    private val mainThreadHandler = lazy {
        Handler(Looper.getMainLooper())
    }

    private fun getMainThreadHandler() = mainThreadHandler.value

    /**
     * 获取当前界面所在的Activity
     */
    private fun getSecureContextForUI(): AppCompatActivity? {
        return ActivityUtils.getAppCompatActivity(this)
    }

    private fun refreshTags() {
        if (isCompactLayout()) {
            // Compact layouts bind comments through bindComments2, the others through
            // bindComments.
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
            // The ARGB literal is a Long in Kotlin, so toInt() is needed to get the colour int.
            descriptionView2?.setExpandTextColor(0xFF575D66.toInt())
        }
        if (feedBean?.feedTitle.isNullOrEmpty()) {
            titleView2?.visibility = GONE
            descriptionView2?.setHasTitle(false)
        } else {
            titleView2?.text = feedBean?.feedTitle
            titleView2?.visibility = VISIBLE
            descriptionView2?.setHasTitle(true)
        }
        // descriptionView2 must already be attached with ConstraintLayout LayoutParams, or this
        // cast fails.
        val layoutParams = descriptionView2?.layoutParams as LayoutParams
        text.isNullOrEmpty().run {
            if (this) {
                // Source 12 still binds a description with the 10dp gone margin even when its text
                // is empty; other empty feeds clear the text and drop the margin to zero.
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
            // The landmark view is hidden only when there is neither a location string nor a
            // landmark. A landmark wins over the plain location.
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
                        // Outside detail mode only type 3 gets the black pin; detail mode always
                        // uses it.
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
                getDisplayMode()
            } ?: 0
            val createTIme = feedBean?.create_time ?: 0L
            // create_time is in seconds. With role 1, posts older than three days hide their time,
            // and a missing time of 0 is hidden too.
            if (role == 1 && !TimeFormatter.isWithinThreeDays(createTIme, System.currentTimeMillis() / 1000)) {
                timeView?.visibility = GONE
            } else {
                timeView?.text = TimeFormatter.formatRelativeTime(createTIme)
                timeView?.visibility = VISIBLE
            }
        }
        refreshVisibility()
        commentInput?.run {
            // A null feed hides the input. setText restores any cached draft comment.
            visibility = if (feedBean?.isShownComment() == true) VISIBLE else GONE
            setText(feedBean?.cacheComment)
        }

        refreshMedia()

        val origin_feed_id = feedBean?.origin_feed?.feed_id
        val showBeautyTeamView = feedBean?.media?.bt_type == 5

        // A repost, one with an origin feed id, shows only the original-picture entry and hides
        // all same-effect and beauty-team views.
        if (!TextUtils.isEmpty(origin_feed_id)) {
            checkPrimaryPicView?.visibility = VISIBLE
            effectsButtonView?.visibility = GONE
            beautyTeamView?.visibility = GONE
            beautyGuideView?.visibility = GONE

        } else {
            checkPrimaryPicView?.visibility = GONE

            effectsButtonView?.run {
                val btType = feedBean?.media?.bt_type
                // bt_type within MathRange(1, 4) drives the effects button, while bt_type 5 drives
                // the beauty-team view instead.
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
            // The guide waits until comments have loaded. Each time it shows, the flag is turned
            // off and the stored show count is raised by one, so every rebind that shows it counts
            // again.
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
     * Compact whenever in detail mode or auto-hide is not disabled, so the non-compact branch
     * needs autoHideDisabled true and a position other than 2.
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
                    // More favorites exist when over two items are present or the server flag
                    // has_more_favorites is 1.
                    if (it.size > 2) {
                        hasMoreFavorites = true
                    }
                }
                if (has_more_favorites == 1) {
                    hasMoreFavorites = true
                }

                contentDivider?.visibility = if (hasMoreFavorites) VISIBLE else GONE

            } else {
                // When auto-hide is not disabled, zero favorites leaves the count blank instead of
                // showing the label.
                favoritesCountView?.text = if (count > 0) NumberFormatter.formatCountWithPlus(count) else ""
            }
        }
    }

    private fun openMarket(pkg: String) {
        val appMarketUri = Uri.parse("market://details?id=$pkg")
        val intent = Intent(Intent.ACTION_VIEW, appMarketUri)
        // NEW_TASK is set on the intent. Nothing is started when no AppCompatActivity hosts this
        // view.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val activity = getSecureContextForUI()
        activity?.run {
            activity.startActivity(intent)
        }
    }

    companion object {

        /**
         * 判断是否支持中文大屏适配
         */
        fun isChineseLargeScreen() = Locale.SIMPLIFIED_CHINESE == LocaleUtils.getLocale() && DensityUtils.getScreenWidth() >= 720
    }
}
