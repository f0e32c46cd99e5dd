package com.renvozo.mtcommunity.widget

import android.content.Context
import android.graphics.drawable.NinePatchDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.community.album.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.ReplyBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.statistics.FeedStreamStatHelper
import com.renvozo.mtcommunity.detail.DoubleTapDetector
import com.renvozo.mtcommunity.detail.MusicController
import com.renvozo.mtcommunity.detail.OnRefreshListener
import com.renvozo.mtcommunity.detail.ReplyCommentFragment
import com.renvozo.mtcommunity.detail.comment.CommentViewHolder
import com.renvozo.mtcommunity.detail.comment.DetailCommentHolder
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtcommunity.detail.fullscreen.MediaPreviewLaunchParam
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.mtplayer.MediaInfo
import com.renvozo.mtxx.global.config.LocaleUtils
import display.DensityUtils
import java.util.Locale
import feed.detail.MediaPagerAdapter2

class ImageDetailLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(context, attributeSet), View.OnClickListener {
    
    companion object {
        val isChineseLargeScreen
            get() = Locale.SIMPLIFIED_CHINESE == LocaleUtils.getLocale() && DensityUtils.getScreenWidth() >= 720
    }
    
    // 视图组件类
    private var frameLayout: FrameLayout? = null
    private var coverImage: ImageView? = null
    private var imageContainer: DetailImageContainer? = null
    private var videoPlayer: VideoPlayerLayoutNew? = null
    private var mediaPager: ViewPager? = null
    private var mediaAdapter: MediaPagerAdapter2? = null
    private var indicatorView: TextView? = null
    
    private var titleView: TextView? = null
    private var countText: TextView? = null
    
    private var musicController: MusicController? = null
    private var likeView: LikeView? = null
    private var avatarView: ImageView? = null
    
    private var descriptionView: TextView? = null
    private var moreImage: ImageView? = null
    private var followView: FollowView? = null
    private var bottomDivider: View? = null
    
    private var commentText: TextView? = null
    private var descriptionView2: DescriptionExpandTextView? = null
    private var commentInput: EditText? = null
    private var commentHolder: DetailCommentHolder? = null
    private var commentHolderOne: CommentViewHolder? = null
    private var commentHolderTwo: CommentViewHolder? = null
    
    private var adVideoView: View? = null
    
    private var beautyGuideView: TextView? = null
    
    private var progressDialog: CommonProgressDialog? = null
    
    private var gestureHelper: DoubleTapDetector = DoubleTapDetector()
    
    private var likeCount: Int = 0
    private var currentPosition2: Int = 0
    
    private var lastMeasuredWidth = 0
    private var itemHeight = 0
    
    private val isAttached = false
    
    private var commentTag: String? = null
    
    private var commentPosition = 0
    
    private var initialHeight: Int = 0
    private var isExpanded = false
    
    private var detailLayoutListener: DetailLayoutListener? = null
    
    private var feedBean: FeedBean? = null
    
    private var mediaPlayer: MediaInfo.PlayerListener? = null
    private var headerHandler: OnRefreshListener? = null
    
    private var hasLoadedComments = false
    private var commentsEnabled = false
    
    private fun handleItemClick(itemView: View) {
        // Taps that RapidActionGuard reports as rapid are ignored, so a double tap cannot open two
        // screens.
        if (RapidActionGuard.isRapidTap()) return
        val first = commentHolderOne
        val second = commentHolderTwo
        // The holder is matched by view identity: 0 for the first holder, 1 for the second, -1
        // when the view belongs to neither.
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
                
                // The reply callback fires before the drawable check, so it runs even when the
                // preview below does not open.
                feedBean?.let { detailLayoutListener?.onCommentReply(it, comment, curIndex) }
                val imageView = itemView as ImageView
                // The preview only opens for an image view holding a drawable that is not a
                // NinePatchDrawable.
                if (imageView.drawable == null || imageView.drawable is NinePatchDrawable) {
                    return
                }
                
                val mediaList = comment.medias
                val builder = MediaPreviewLaunchParam.Builder(1, mediaList)
                // For media of type 4, screenshot, download and watermark are all switched off in
                // the preview.
                if (mediaList.isNotEmpty() && mediaList[0] != null && mediaList[0].type == 4) {
                    builder
                            .setNeedScreenShot(false)
                            .setDownloadEnable(false)
                            .setNeedWaterMark(false)
                }
                // Reporting is suppressed before the preview activity starts.
                FeedStreamStatHelper.getInstance()?.setIsReportSuppressed(true)
                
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
        // Music resumes on every call. Video is left alone while the ad video view is visible.
        musicController?.resume()
        if (adVideoView?.visibility == View.VISIBLE) return
        
        // One-shot flag, cleared on first use. The player is started with start() and the
        // remaining branches are skipped.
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
        
        // The back-from-preview flag is cleared here, so only the first resume after a preview
        // restores the ad view and cover instead of resuming playback.
        if (adVideoView != null && CommunityMediaPreviewActivity.isBackFromPreview()) {
            CommunityMediaPreviewActivity.setBackFromPreview(false)
            adVideoView!!.visibility = View.VISIBLE
            videoPlayer?.setCoverVisible(true)
            return
        }
        
        videoPlayer?.let {
            with(it) {
                setWillEnterBackGround(false)
                // Media of type 1 is never resumed here.
                if (feedBean != null && feedBean!!.media?.type != 1) {
                    // Resume only when the player is neither playing nor buffering, so an active
                    // stream is not restarted.
                    if (!isPlaying && !isBuffering()) {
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
        musicController?.release()
        videoPlayer?.pauseAndRelease()
    }
    
    fun onSingleSayClick() {
        val binder = feedBean ?: return
        // The context must be a FragmentActivity; any other context fails the cast.
        ReplyCommentFragment.LAUNCHER.showReplyFragment(context as FragmentActivity, binder, likeCount, isDetailMode())
    }
    
    fun onCommentsRequested() {
        feedBean?.let { detailLayoutListener?.onDownloadClick(it) }
    }
    
    fun removeComment(commentID: String?, replyID: String?, mergedOnly: Boolean) {
        val size = feedBean?.comments?.size ?: 0
        // The loop returns right after the first removal, so removing by index while iterating
        // never shifts a later read.
        for (i in 0 until size) {
            val comment: CommentBean = feedBean?.comments?.get(i) ?: continue
            if (comment.comment_id == commentID) {
                feedBean?.comments?.removeAt(i)
                if (!mergedOnly) {
                    // A top-level comment takes its replies with it. For example, a count of 10
                    // minus a comment with 3 replies gives 6. With mergedOnly, only the list
                    // changes and the counts stay as they are.
                    feedBean?.let { it.comment_count = it.comment_count - 1 - comment.reply_count }
                }
                updateCommentCount()
                refreshTags()
                return
            } else if (comment.replies != null) {
                var isCountChanged = false
                // When replyID names this parent, reply_count drops once up front. isCountChanged
                // then keeps the removal below from decrementing it a second time.
                if (!mergedOnly && comment.comment_id == replyID) {
                    isCountChanged = true
                    --comment.reply_count
                }
                val replyIter: MutableIterator<ReplyBean>? = comment.replies?.iterator()
                while (replyIter != null && replyIter.hasNext()) {
                    val tempComment = replyIter.next()
                    if (tempComment.comment_id == commentID) {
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
                // The reply was not found under this parent, but its reply_count already changed,
                // so the UI is still refreshed.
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
    
    fun handleLikeTouch(motionEvent: MotionEvent) {
        if (feedBean == null) return
        val v = likeView ?: return
        // The touch is forwarded only when tryLike returns false.
        if (!v.tryLike(false, true)) {
            if (detailLayoutListener != null) {
                likeView?.markHintShown()
                
                // The offset comes from the first media view that exists. If none yields a top, 0
                // is passed.
                val top =
                        if (imageContainer != null) imageContainer?.top
                        else if (coverImage != null) coverImage?.top
                        else gestureHelper.getView()?.top
                
                frameLayout?.let {
                    detailLayoutListener?.onTouchMedia(motionEvent, top
                            ?: 0, it)
                }
            }
        }
    }
    
    fun updateFollowViewVisibility() {
        if (isCurrentUserFeed() || feedBean?.type == 37) {
            followView?.visibility = View.GONE
            // The more icon is shown only where isMoreIconVisible() allows it.
            if (isMoreIconVisible()) moreImage?.visibility = View.VISIBLE
        } else if (getFollowStatus()) {
            followView?.visibility = View.GONE
            if (isMoreIconVisible()) moreImage?.visibility = View.VISIBLE
        } else {
            followView?.visibility = View.VISIBLE
            // INVISIBLE rather than GONE, so the more icon keeps its space next to the visible
            // follow button.
            if (isMoreIconVisible()) moreImage?.visibility = View.INVISIBLE
        }
    }
    
    fun showCommentInput() {
        val editText = commentInput
        // Returns early when the input is already shown, so setShownComment runs once per show.
        if (editText == null || editText.visibility == View.VISIBLE) {
            return
        }
        feedBean?.setShownComment(true)
        editText.visibility = View.VISIBLE
        // The input is made visible without focus.
        editText.clearFocus()
    }
    
    fun postResponse(respone: ResponseBean) {
        // Posting to the main thread lets callers on other threads report a response.
        getMainThreadHandler().post { showResponseMessage(respone, this) }
    }
    
    private var autoHideDisabled = false
    
    fun updateMediaIndicator() {
        val indicator = indicatorView ?: return
        val bean = feedBean ?: return
        if (bean.medias == null) return
        
        // curShowMediaPos is 0-based. For example, position 1 of 5 media shows "2/5".
        val current = bean.curShowMediaPos + 1
        val count = bean.medias!!.size
        indicator.text = "$current/$count"
        indicator.visibility = View.VISIBLE
        if (!autoHideDisabled) {
            // The pending hide is removed before a new one is posted, so each update restarts the
            // 3 s timer instead of stacking runnables.
            getMainThreadHandler().removeCallbacks(refreshRunnable)
            getMainThreadHandler().postDelayed(refreshRunnable, 3000L)
        }
    }
    
    fun pauseMedia() {
        videoPlayer?.onPauseClicked()
        musicController?.pause()
        // One-shot flag. The adapter pause and hiding the guide run only on the first pause after
        // it is set.
        if (hasLoadedComments) {
            hasLoadedComments = false
            mediaAdapter?.onPause()
            if (beautyGuideView?.visibility == View.VISIBLE)
                beautyGuideView?.visibility = View.GONE
        }
    }
}
