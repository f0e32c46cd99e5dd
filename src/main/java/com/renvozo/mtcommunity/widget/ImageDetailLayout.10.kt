package com.renvozo.mtcommunity.widget

import android.app.ProgressDialog
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextUtils
import android.view.GestureDetector
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.mtcommunity.R
import com.renvozo.community.album.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedStreamNewBean
import com.renvozo.mtcommunity.common.bean.ReplyBean
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.detail.MusicController
import com.renvozo.mtcommunity.detail.OnRefreshListener
import com.renvozo.mtcommunity.detail.comment.DetailCommentHolder
import com.renvozo.mtcommunity.landmark.activity.LocationFeedsActivity
import com.renvozo.mtcommunity.usermain.UserMainActivity
import com.renvozo.mtcommunity.widget.dialogFragment.BottomShareDialogFragment
import com.renvozo.mtcommunity.widget.follow.FollowCallback
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.util.ImageThumbnailUtils
import app.ads.download.FollowStateMapper
import mention.AtMentionHelper
import app.ads.download.UserDisplayHelper
import toast.ToastUtil
import java.util.ArrayList

class ImageDetailLayout : ConstraintLayout, View.OnClickListener {

    private var commentPosition = 0
    private var actionContainer: LinearLayout? = null
    private var commentInput: EditText? = null
    private var autoHideDisabled = false
    private var descriptionView: TextView? = null
    private var commentTextHelper: AtMentionHelper? = null
    private var isDetailShown = false
    private var commentHolder: DetailCommentHolder? = null

    //多图的时候对应的viewpager
    private var mediaPager: ViewPager? = null
    private var musicController: MusicController? = null
    private var hasRequested = false
    private var detailLayoutListener: DetailLayoutListener? = null

    //手势监听器 手势管理
    private var gestureDetector: GestureDetector? = null
    private var feedBean: FeedBean? = null
    private var feedId: String? = null
    private var imageContainer: DetailImageContainer? = null//图片容器
    private var frameLayout: FrameLayout? = null
    private var coverImage: ImageView? = null

    //关注
    private var followView: FollowView? = null

    //点赞
    private var likeView: LikeView? = null

    private var videoPlayer: VideoPlayerLayoutNew? = null
    private var avatarImage: ImageView? = null//用户头像
    private var currentPosition = 0
    private var descDivider: View? = null
    private var headerHandler: OnRefreshListener? = null
    private var likeCount = 0
    private var hotExposed = false
    private var progressDialog: CommonProgressDialog? = null
    private var descriptionView2: DescriptionExpandTextView? = null
    private var lastMeasuredWidth = 0
    private var itemHeight = 0
    private var countText: TextView? = null
    private var sourceTagView: TextView? = null
    private var initialHeight = 0
    private val visibleRect = Rect()

    companion object {
        private val TAG = ImageDetailLayout::class.java.simpleName
        private val DEFAULT_VALUE = 0
    }

    fun getDetailImageView(): ImageView? {
        return coverImage
    }

    fun getDetailItemContainer(): DetailImageContainer? {
        return imageContainer
    }

    fun getDetailLayoutListener(): DetailLayoutListener? {
        return detailLayoutListener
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
        // This is null when no usable UI context is available.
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
        val follow = followView
        var field: TextView? = null
        if (follow != null) {
            field = follow.textView
        }
        if (field != null) {
            // With autoHideDisabled the follow text is normal weight, otherwise bold.
            if (autoHideDisabled) {
                field.setTypeface(field.typeface, Typeface.NORMAL)
            } else {
                field.setTypeface(field.typeface, Typeface.BOLD)
            }
        }
        followView?.enableAnimation = false
        followView?.followedTextColor = R.color.white

        // The source reported with a follow depends on the feed type. For type 4 and unknown
        // types, it also depends on the hosting activity.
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
            followView?.followedBgResId = R.drawable.icon_channel
        }
        followView?.clickType = "1"
        followView?.code = feedBean?.code ?: 0

        feedBean?.scm?.let { scm ->
            followView?.mScm = scm
        }
        var friendship_status = feedBean?.user?.friendship_status
        // On a user's main page, that page's user bean sets the friendship status instead of the
        // feed's author.
        if (context is UserMainActivity) {
            val activity = context as UserMainActivity
            val bean = activity.userBean
            if (bean != null) friendship_status = bean.friendship_status
        }

        // The count text shows only when friendship_status is 2, and is left unchanged when
        // autoHideDisabled is set. A null status is passed on as 0.
        if (!autoHideDisabled) {
            countText?.visibility = if (friendship_status == 2) View.VISIBLE else View.GONE
        }
        followView?.updateFollowState(feedBean?.user?.uid ?: 0L,
                FollowStateMapper.toFollowState(friendship_status ?: 0)
        )
        followView?.scm = feedBean?.scm
        updateFollowViewVisibility()
        val callback = object : FollowCallback {
            override fun onFollowResult(uid: Long, isFollowed: Boolean) {
                // Only an unfollow re-runs the fade here, and not once the context is unavailable.
                if (!isFollowed) {
                    if (isContextUnavailable()) {
                        return
                    }
                    // A running fade is ended before a new one begins, so the two don't overlap. A
                    // NullPointerException from ending it is printed and ignored.
                    try {
                        TransitionManager.endTransitions(this@ImageDetailLayout)
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    }
                    TransitionManager.beginDelayedTransition(this@ImageDetailLayout, getFadeTransition())
                    updateFollowViewVisibility()
                }
            }

            override fun onFollowStateChanged(followState: FollowView.FollowState) {
                try {
                    TransitionManager.endTransitions(this@ImageDetailLayout)
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
                TransitionManager.beginDelayedTransition(this@ImageDetailLayout, getFadeTransition())
                updateFollowViewVisibility()
            }
        }
        followView?.setFollowListener(callback)

    }

    fun addComment(bean: CommentBean?) {
        if (bean == null || feedBean == null) {
            return
        }
        var list = feedBean?.originalComments
        if (list == null) {
            list = ArrayList()
            feedBean?.comments = list
        }
        // The newest comment goes first. If there was no list yet, a new one is stored through
        // comments before the insert.
        list.add(0, bean)
        refreshTags()
    }

    fun showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = CommonProgressDialog(context)
                progressDialog!!.setCancelable(true)
                progressDialog!!.setCanceledOnTouchOutside(false)
            }
            // If the dialog is already showing, it is not shown again or given a new message.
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

    fun addReply(reply: ReplyBean?) {
        if (reply == null || feedBean == null) {
            return
        }
        val origin = feedBean?.originalComments
        if (origin != null) {
            for (comment in origin) {
                if (comment.originalReplies != null) {
                    // This break ends the whole scan, not just this comment. Once any comment
                    // already holds the reply, comments after it are not checked, so a repeated
                    // call adds nothing there.
                    if (comment.originalReplies.contains(reply)) {
                        break
                    }
                }
                if (comment.comment_id == reply.parentCommentId) {
                    comment.originalReplies.add(0, reply)
                    // The reply goes to the front of its parent's list, and the parent's count
                    // rises by one.
                    comment.reply_count = comment.reply_count + 1
                }
            }
        }
        refreshTags()
    }


    fun stopPlayer() {
        // A null URL is passed to clear what the player holds.
        videoPlayer?.setCurrentUrl(null, true)
    }

    //底部分享弹窗
    fun refreshActions() {
        val isMine = isCurrentUserFeed()
        // Sharing needs the feed, its media and its user. Otherwise only an error toast is shown.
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
        descriptionView?.text = feedBean?.user?.screen_name
        val thumbnailUrl = ImageThumbnailUtils.getThumbnailUrl(
                feedBean?.user?.avatar_url, 45)
        // avatarImage must already be set here. A missing identity type is treated as 0.
        UserDisplayHelper.loadAvatar(avatarImage!!, thumbnailUrl, feedBean?.user?.identity_type ?: 0)
    }

    fun isVideoPlaying(): Boolean {
        return videoPlayer?.isPlaying ?: false
    }

    fun bindData() {
        bindUserInfo()
        feedBean?.let { likeView?.setInitData(it) }
        updateCommentCount()
        refreshTags()
        updateMoreButton()
        updateFavoritesView()
        // Favorite trends are bound only when autoHideDisabled is set.
        if (autoHideDisabled) {
            bindFavoritesTrends()
        }
        // The source tag shows only for source 12.
        sourceTagView?.visibility = if (feedBean?.source == 12) VISIBLE else GONE
    }

    fun postExposure() {
        // Posting runs the increment after the current message-queue work, not during this call.
        post { incrementFavoritesCount() }
    }

    //统计描述区域的曝光像素
    fun reportExposure(data: FeedStreamNewBean?, isVisible: Boolean) {
        if (data == null) {
            return
        }
        // Total is the measured height of description, divider and avatar, whether or not they are
        // on screen.
        val total = (descriptionView2?.measuredHeight ?: 0) +
                (descDivider?.measuredHeight ?: 0) +
                (avatarImage?.measuredHeight ?: 0)
        var exposure = 0
        var itemExposure = 0
        // commentPosition keeps the last visible height of the description. While visible, only
        // the growth since the previous call is added, so a height that is already counted is not
        // counted twice.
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

        // initialHeight of 0 marks the first sample. If nothing was visible then, it stays 0 and
        // the next call samples again.
        if (initialHeight == 0) {
            itemHeight = 0
            lastMeasuredWidth = this.top
            initialHeight = itemExposure
        } else {
            // lastMeasuredWidth holds the view's top from the first call. Later calls grow
            // exposure by how far the view has moved since then, capped at total. Example: 120 px
            // visible at first, total 300, moved 100 px: min(220, 300) = 220. Nothing visible now
            // gives 0.
            val distance = Math.abs(lastMeasuredWidth - this.top)
            itemExposure = if (itemExposure != 0) {
                Math.min(initialHeight + distance, total)
            } else {
                0
            }
        }
        exposure += itemExposure
        // itemHeight only ever grows, so pixel_exp reports the largest exposure seen, not the
        // current one.
        itemHeight = Math.max(exposure, itemHeight)

        if (itemHeight > 0) {
            data.pixel_exp = itemHeight
        }
        if (total > 0) {
            // curState 1 fills only the shrink total and 2 only the spread total. Any other state
            // writes the same total to both.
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
        // When a video player exists, only its volume icon is refreshed. The music controller is
        // stopped only when there is no player.
        if (videoPlayer != null) {
            videoPlayer?.audioControlTextView?.refreshVolumeIcon()
        } else {
            musicController?.stopAudio()
        }
    }
}
