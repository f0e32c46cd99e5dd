package com.renvozo.mtcommunity.widget

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.detail.comment.DetailCommentHolder
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.AudioControlTextview
import com.renvozo.mtcommunity.widget.player.RoundOutlineProvider
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.mtplayer.MediaInfo
import com.renvozo.mtxx.global.config.LocaleUtils
import com.renvozo.view.SexyIndicator
import api.requests.CommentApi
import report.ReportDialogFragment
import toast.ToastUtil
import display.DensityUtils
import java.util.Locale

// This file is one part of the ImageDetailLayout class. It covers the comment holders and their
// click handling, the comment menu and delete flow, opening the comment input, and binding the
// description and the video of the detail view. Members declared in other parts that it uses:
// fun onVideoPaused(layout: ImageDetailLayout, c: MediaInfo)
// fun openProfile(uid: Long, i1: Int, z: Boolean)
// fun isDetailMode(): Boolean
// fun loadCoverImage(view: ImageView?, s1: String, z: Boolean, f1: Float)
// interface DetailLayoutListener
class ImageDetailLayout : ConstraintLayout, View.OnClickListener {

    private var audioControl: AudioControlTextview? = null
    private var gestureDetector: GestureDetector? = null
    private var feedBean: FeedBean? = null
    private var detailLayoutListener: DetailLayoutListener? = null
    private var imageContainer: DetailImageContainer? = null
    private var frameLayout: FrameLayout? = null
    private var coverImage: ImageView? = null
    private var followView: FollowView? = null
    private var likeView: LikeView? = null
    private var commentHolder: DetailCommentHolder? = null
    private var secondCommentHolder: DetailCommentHolder? = null
    private var videoPlayer: VideoPlayerLayoutNew? = null
    private var autoHideDisabled: Boolean = false
    private var avatarImage: ImageView? = null
    private var moreImage: ImageView? = null
    private var nameView: TextView? = null
    private var indicator: SexyIndicator? = null
    private var commentCountView: TextView? = null
    private var landmarkView: TextView? = null

    private var likeCount: Int = 0
    private var hotExposed: Boolean = false
    private val visibleRect: Rect
    private var progressDialog: CommonProgressDialog? = null
    private var mediaPlayer: MediaInfo.PlayerListener? = null
    private var currentPosition2: Int = 0
    private var descriptionView2: DescriptionExpandTextView? = null
    private var titleView2: TextView? = null
    private var countText: TextView? = null

    private var commentInput: EditText? = null
    private var commentTag: String? = null
    private val isAttached: Boolean
    private val avatarListener: CommentDeleteCallback

    private fun refreshLikeAndFollow() {
        // With no listener the count is 0, and with no feed or listener hotExposed is false.
        likeCount = detailLayoutListener?.displayMode ?: 0
        hotExposed = feedBean?.let { detailLayoutListener?.isFavorite(it) } ?: false

        likeView?.setPageInfo(likeCount, hotExposed)
        followView?.setHotExpose(hotExposed)
    }

    private fun bindCover() {
        // The player is hidden first so the still cover shows. It stays hidden even when there is
        // no media or URL to load.
        if (videoPlayer?.visibility != View.GONE) {
            videoPlayer?.visibility = View.GONE
        }

        val feed = feedBean ?: return
        val internalMedia = feed.media ?: return
        val downloadedUrl = internalMedia.url ?: return
        loadCoverImage(coverImage, downloadedUrl, false, internalMedia.ratio)
    }

    private fun initCommentHolders(cellView: View) {
        val commentContainer = cellView.findViewById<LinearLayout>(
                R.id.ll_comment_contain)
        val firstCommentView = LayoutInflater.from(cellView.context).inflate(
                if (isDetailMode())
                    DetailCommentHolder.SIMPLE_BLACK_LAYOUT_RES
                else
                    DetailCommentHolder.SIMPLE_LAYOUT_RES
                , commentContainer, false
        )
        val secondCommentView = LayoutInflater.from(cellView.context).inflate(
                if (isDetailMode())
                    DetailCommentHolder.SIMPLE_BLACK_LAYOUT_RES
                else
                    DetailCommentHolder.SIMPLE_LAYOUT_RES
                ,
                commentContainer, false)
        // Rows are inflated without attaching and then inserted at index 0 and 1, so the two
        // comments sit above anything already in the container.
        commentContainer.addView(firstCommentView, 0)
        commentContainer.addView(secondCommentView, 1)
        commentHolder = DetailCommentHolder(firstCommentView)
        secondCommentHolder = DetailCommentHolder(secondCommentView)
        // Avatar and name open the first comment author's profile, using uid 0 when the author is
        // missing. Any other tap opens comment 0.
        val firstListener = View.OnClickListener { v ->
            if (v.id == R.id.iv_avatar || v.id == R.id.tv_name) {
                openProfile(feedBean?.comments?.get(0)?.user?.uid
                        ?: 0, 0, true)
            } else {
                feedBean?.let { detailLayoutListener?.onCommentClick(it, 0) }
            }
        }
        // The same as the first row, but for the comment at index 1.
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
        // The same listener is set on the row and on its child views, so a tap on any of them is
        // handled the same way.
        firstCommentView.setOnClickListener(firstListener)
        commentHolder?.nameView?.setOnClickListener(firstListener)
        commentHolder?.avatarView?.setOnClickListener(firstListener)
        commentHolder?.contentView?.setOnClickListener(firstListener)
        secondCommentView.setOnClickListener(secondListener)
        secondCommentHolder?.nameView?.setOnClickListener(secondListener)
        secondCommentHolder?.avatarView?.setOnClickListener(secondListener)
        secondCommentHolder?.contentView?.setOnClickListener(secondListener)
    }

    private fun openCommentInput() {
        // When skipping is not allowed the login flow runs instead. The context must be an
        // Activity, or the cast throws.
        if (AccountLoginHelper.isSkipAllowed()) {
            FeedEventReporter.reportCommentEntry(feedBean, true)
            commentInput?.requestFocus()
            // The input is focused first so the soft keyboard has a target.
            val imm = context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT)
        } else {
            AccountLoginHelper.loginWithDefaultTag(context as Activity, 3)
        }
    }

    /**
     * For source 12 feeds the text is prefixed with spaces as wide as countText so the two don't
     * overlap. Example: countText 90px wide and a space 10px wide gives round(9.0) + 1 = 10
     * spaces.
     */
    private fun bindDescription(bottomSign: Boolean) {
        val feedBean = this.feedBean ?: return
        if (feedBean.source == 12) {
            if (countText != null) {
                // A width of 0 means countText has not been measured yet, so binding is posted
                // again and nothing is bound in this pass.
                if (countText!!.measuredWidth == 0) {
                    // Measure pass not done yet: retry once the view is laid out
                    countText!!.post { bindDescription(bottomSign) }
                    return
                } else {
                    val paddingWidth = countText!!.measuredWidth.toFloat()
                    val paint = descriptionView2?.paint
                    // With no paint the space width falls back to 1px, so the padding becomes one
                    // space per pixel plus one.
                    val charWidth = if (descriptionView2 != null && paint != null) descriptionView2!!.paint.measureText(" ") else 1f
                    val count = Math.round(paddingWidth / charWidth) + 1
                    var padding = ""
                    for (i in 0 until count) {
                        padding += " "
                    }
                    // Checking for the padding keeps repeated binds from prepending it again to
                    // the stored text.
                    if (!feedBean.text.contains(padding))
                        feedBean.text = padding + feedBean.text
                }
            }
        }
        descriptionView2?.let { descriptionView2?.bindDescription(it, feedBean, bottomSign, autoHideDisabled, currentPosition2) }
    }

    /**
     * Binding the feed that is already loaded returns early, so the current playback is not
     * restarted.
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
            videoPlayer?.outlineProvider = RoundOutlineProvider(DensityUtils.dpToPx(4f))
            videoPlayer?.clipToOutline = true
        }
        videoPlayer?.setOnPreparedListener(mediaPlayer)
        videoPlayer?.setMedia(media)
        videoPlayer?.setFeedBean(feedBean)
        videoPlayer?.setDisableAutoStart(isAttached)
        // Only type 37 feeds that carry detailInfo turn looping off; other feeds keep the player's
        // default.
        if (feed.type == 37) {
            if (feed.detailInfo != null) {
                videoPlayer?.setLooping(false)
            }
        }
        videoPlayer?.setOnCompletionListener { mediaInfo -> onVideoPaused(this, mediaInfo) }
        videoPlayer?.setLayoutModeOnly(1)
        if (isDetailMode()) {
            // Detail mode fits the video to the screen width minus 32dp and caps the height at
            // 434dp, keeping the aspect ratio. Example: 1080px screen at density 3 gives tempWidth
            // 984. A 1000x2000 video gives tempHeight 1968, above the 1302px cap, so the width
            // becomes 1000 / 2000 * 1302 = 651.
            val largestHeight = DensityUtils.dpToPxInt(434f)
            val tempWidth = DensityUtils.getScreenWidth() -
                    DensityUtils.dpToPxInt(32f)
            val tempHeight = (tempWidth * 1f / media.width * media.height).toInt()
            if (tempHeight > largestHeight) {
                val displayWidth = (media.width * 1f / media.height * largestHeight).toInt()
                val layoutParams = imageContainer?.layoutParams
                if (null != layoutParams) {
                    layoutParams.width = displayWidth
                    layoutParams.height = largestHeight
                }
                // The container and the player get the same size so the video fills its box.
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
                    layoutParams.width = tempWidth
                    layoutParams.height = tempHeight
                }
                imageContainer?.setLayoutParams(layoutParams)
                videoPlayer?.setViewSize(tempWidth, tempHeight)
                videoPlayer?.playVideo(media.media_id.toString(), media.url, media.dispatch_video,
                        tempWidth, tempHeight, if (feedBean != null) feedBean!!.feed_id
                        ?: "0" else "0",
                        detailLayoutListener?.displayMode
                        ?: 0)
            }
        } else {
            // Outside detail mode the width is the full screen and the height comes from the
            // media's imageDisplayHeight.
            videoPlayer?.playVideo(media.media_id.toString(), media.url, media.dispatch_video,
                    DensityUtils.getScreenWidth(),
                    media.imageDisplayHeight,
                    if (feedBean != null) feedBean!!.feed_id ?: "0" else "0",
                    detailLayoutListener?.displayMode
                    ?: 0)
        }
        // The cover shows until playback starts; without a thumb it is plain black.
        val coverView = videoPlayer?.showCoverView()
        val thumb = media.thumb
        if (thumb.isNullOrEmpty()) {
            coverView?.setImageDrawable(ColorDrawable(Color.BLACK))
        } else {
            loadCoverImage(coverView, thumb, true, media.ratio)
        }
    }

    companion object {
        private val PORTRAIT_COVER_RECT_F: Int
        private val LAYOUT_FLAGS: Int

        /**
         * True only for the simplified Chinese locale with a screen at least 720px wide.
         */
        val isChineseLargeScreen: Boolean
            get() = Locale.SIMPLIFIED_CHINESE == LocaleUtils.getCurrentLocale()
                    && DensityUtils.getScreenWidth() >= 720

        private fun onDeleteCommentConfirm(view: ImageDetailLayout, rootCommentId: String, dialog: DialogInterface, dialogCode: Int) {
            dialog.dismiss()
            val request = CommentApi()
            // The id being deleted is stored on the view before the request starts. Without a feed
            // id no request is sent, but the dialog is still closed.
            view.commentTag = rootCommentId
            view.feedBean?.feed_id?.let { request.deleteComment(it, rootCommentId, view.avatarListener) }
        }

        private fun dismissDialog(dialog: DialogInterface, dialogCode: Int) {
            dialog.dismiss()
        }

        private fun onCommentMenuItemClick(action: Context, commentContent: String, view: ImageDetailLayout, isAt: Boolean, rootCommentId: String, item: MenuItem): Boolean {
            val itemId = item.itemId
            when (itemId) {
                R.id.community_comment_copy -> {
                    val clipboard = action.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("mtxx", commentContent))
                    ToastUtil.showResToast(R.string.community_detail_copy_complete)
                }
                // isAt picks the reply wording over the comment wording for the confirm message.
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
                // Reporting needs a FragmentActivity; with any other context this item does
                // nothing.
                R.id.community_comment_report -> if (action is FragmentActivity) {
                    val fragmentManager = action.getSupportFragmentManager()
                    val fragment = fragmentManager.findFragmentByTag("report_dialog_feed")
                    // A report dialog already registered under the tag is shown again instead of
                    // creating a second one.
                    if (fragment is ReportDialogFragment) {
                        fragment.show(fragmentManager, "report_dialog_feed")
                    } else {
                        view.feedBean?.feed_id?.let { feedId ->
                            val reportFragment = ReportDialogFragment.newInstance(feedId, rootCommentId)
                            reportFragment.show(fragmentManager, "report_dialog_feed")
                        }
                    }
                }
            }
            // The click is always reported as handled, even for unknown items.
            return true
        }
    }
}
