package com.renvozo.mtcommunity.widget

import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.meitupic.framework.widget.TagDragLayout
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.BeautyTeamPublishBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.statistics.FeedStreamStatHelper
import com.renvozo.mtcommunity.detail.comment.DetailCommentHolder
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtcommunity.detail.fullscreen.MediaPreviewLaunchParam
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.mtxx.global.config.LocaleUtils
import com.renvozo.event.ReservedEventL
import app.window.StatusBarUtils2
import app.bridge.ImgFeatureLauncher
import frame.ImageRequestFactory
import toast.ToastUtil
import display.DensityUtils
import utils.NetworkUtils
import mention.AtMentionHelper
import feed.detail.MediaPagerAdapter2
import link.LinkSpan

import java.util.Locale

class ImageDetailLayout : ConstraintLayout, View.OnClickListener {
    /**更多按钮*/
    private var moreButton: TextView? = null

    private var moreImage: ImageView? = null
    private var followView: FollowView? = null
    var detailLayoutListener: DetailLayoutListener? = null

    internal var feedBean: FeedBean? = null
    private var feedId: String? = null

    private var autoHideDisabled = false
    private var hasLoadedComments = false

    private fun updateMoreButton() {
        if (moreButton == null) {
            return
        }
        if (isCurrentUserFeed()) {
            moreButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.community_icon_single_item_more_white_shadow_new, 0, 0, 0)
            moreButton?.setText("")
            // Icon-only layout for the viewer's own feed. Left padding is 2 units and right is 1,
            // for example 60 and 30.
            moreButton?.setPadding(LAYOUT_FLAGS * 2, 0, LAYOUT_FLAGS, 0)
        } else {
            moreButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.community_video_detail_share_icon, 0, 0, 0)
            moreButton?.setText(
                    moreButton!!.getResources().getString(R.string.share)
            )
            // With the share text, padding is 2 units on both sides, for example 60 and 60.
            moreButton?.setPadding(LAYOUT_FLAGS * 2, 0, LAYOUT_FLAGS * 2, 0)
        }
        // Only the item at position 0 is pushed below the status bar, by its height plus one unit.
        // Other positions are set to 0 explicitly rather than left as they were.
        if (StatusBarUtils2.isStatusBarSupported() && feedBean != null) {
            // The cast throws if the button's layout params are not MarginLayoutParams.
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

    private var progressDialog: CommonProgressDialog? = null
    private var imageContainer: DetailImageContainer? = null
    private var coverImage: ImageView? = null
    private var videoPlayer: VideoPlayerLayoutNew? = null

    private fun initMediaPager() {
        if (mediaPager == null) {
            return
        }
        if (imageContainer != null) {
            coverImage?.visibility = GONE
            videoPlayer?.visibility = GONE
        }
        mediaAdapter = MediaPagerAdapter2(context, false, false, hasLoadedComments = hasLoadedComments)
        mediaAdapter?.setDragListener(tagDragListener)
        mediaAdapter?.setDetailListener(detailLayoutListener)
        mediaAdapter?.setFeedData(feedBean, feedBean?.medias, feedBean?.user, feedBean?.curShowMediaPos ?: 0)
        mediaPager?.adapter = mediaAdapter
        // The current item is set after the adapter is assigned, because ViewPager ignores the
        // call while it has no adapter. A missing curShowMediaPos opens page 0.
        mediaPager?.currentItem = feedBean?.curShowMediaPos ?: 0
        updateMediaIndicator()
        preloadNextImage()
    }

    private fun setIvTitleMore(o2: View) {
        avatarContainer = o2;
        o2?.setOnClickListener(this)
    }

    private var commentText: TextView? = null
    private var commentHolder: DetailCommentHolder? = null
    private var secondCommentHolder: DetailCommentHolder? = null
    private var commentTextHelper: AtMentionHelper? = null

    private fun bindComments2() {
        if (commentHolder == null || secondCommentHolder == null)
            return
        // Comment avatars show only outside detail mode when auto-hide is disabled.
        if (!isDetailMode() && autoHideDisabled) {
            commentHolder?.avatarView?.visibility = VISIBLE;
            secondCommentHolder?.avatarView?.visibility = VISIBLE;
        } else {
            commentHolder?.avatarView?.visibility = GONE;
            secondCommentHolder?.avatarView?.visibility = GONE;
        }
        val comments = feedBean?.comments
        // A null or empty comment list hides both holders.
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
                // The click does nothing if no UI context is available.
                val activity = getSecureContextForUI() ?: return
                feedBean?.let {
                    detailLayoutListener?.onCommentReply(it, commentBean, 0)
                }

                val medias = commentBean.medias
                val builder = MediaPreviewLaunchParam.Builder(1, medias)
                // When the first comment media has type 4, the preview opens with download,
                // watermark and screenshot disabled.
                if (!medias.isNullOrEmpty() && medias[0] != null && medias[0].type == 4) {
                    builder.downloadEnable(false).waterMarkEnable(false).screenShotEnable(false)
                }
                val param = builder
                        .setUser(commentBean.originalUser)
                        .setFeedBean(feedBean ?: return)
                        .setCommentID(commentBean.comment_id)
                        .build()
                // Stream reporting is suppressed before the full-screen preview starts.
                FeedStreamStatHelper.getInstance()?.isReportSuppressed = true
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
                        builder.downloadEnable(false).waterMarkEnable(false).screenShotEnable(false)
                    }
                    val param = builder
                            .setUser(commentBeanTwo.originalUser)
                            .setFeedBean(feedBean ?: return)
                            .setCommentID(commentBeanTwo.comment_id)
                            .build()
                    FeedStreamStatHelper.getInstance()?.isReportSuppressed = true
                    CommunityMediaPreviewActivity.start(activity, param)
                }

            }, commentTextHelper)
        } else {
            secondCommentHolder?.itemView?.visibility = GONE
        }
    }

    private fun refreshMedia() {
        tagDragLayout?.let { dragLayout ->
            val data: FeedMedia? = feedBean?.media
            val dragList = data?.tagList
            // The tag data is read now, but the tags are applied on a later post. A missing media
            // gives a width and height of 0.
            dragLayout.post {
                tagDragLayout?.updateTags(dragList, data?.width ?: 0, data?.height ?: 0)
            }
        }
    }

    private fun isMoreIconVisible(): Boolean {
        return (!autoHideDisabled
                && moreImage != null)
    }

    private fun isCurrentUserFeed(): Boolean {
        // Returns false when there is no feed or no user. It also requires isSkipAllowed() and a
        // matching uid.
        if (feedBean == null || feedBean!!.user == null) {
            return false
        }
        return AccountLoginHelper.isSkipAllowed() && (feedBean?.user
                ?: return false).uid == AccountLoginHelper.getCurrentUid()
    }

    private fun checkNetworkAvailable(): Boolean {
        // Shows a network error toast before returning false.
        return if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            false
        } else {
            true
        }
    }

    /**
     * LAYOUT_FLAGS is computed once, when the companion is initialised, so a later locale change
     * does not alter it.
     */
    companion object {

        // 标题栏按钮的内边距单位
        private val LAYOUT_FLAGS: Int = if (isChineseLargeScreen()) 35 else 30

        /**
         * True only for the simplified Chinese locale with a screen width of at least 720. The
         * title-bar padding unit is then 35 instead of 30.
         */
        @JvmStatic
        fun isChineseLargeScreen(): Boolean {
            return Locale.SIMPLIFIED_CHINESE == LocaleUtils.getLocale() && DensityUtils.getScreenWidth() >= 720
        }

        /**
         * 通知 mediaClick 事件
         */
        private fun notifyMediaClicked(view: ImageDetailLayout, feedBean: FeedBean) {
            view.let {
                if (it.detailLayoutListener != null) {
                    // Fills an empty media feed_id from the feed, modifying the bean passed in.
                    if (TextUtils.isEmpty(feedBean.media?.feed_id)) {
                        feedBean.media.feed_id = feedBean.feed_id
                    }
                    // The listener is called only when a UI context exists.
                    val context = it.getSecureContextForUI()
                    context?.let { activity ->
                        it.detailLayoutListener?.onMediaClick(feedBean, feedBean.media, activity)
                    }
                }
            }


        }

        @JvmStatic
        private fun onConfirmAndRun(runnable: Runnable, f: DialogInterface?, w: Int) {
            // The event is posted before the action runs.
            ry.c_2.c().m(ReservedEventL())
            runnable.run()
        }

        @JvmStatic
        private fun downloadMediaForPublish(layout: ImageDetailLayout, feedbean: FeedBean, progressDialogUtil: CommonProgressDialog) {
            // Any exception during the download yields null, which is reported below as a load
            // error.
            val result = try {
                ImageRequestFactory.with(layout.context).load(feedbean.media.url).downloadOnly(0, 0).get()
            } catch (t: Exception) {
                null
            }
            // The dialog is dismissed on the view's thread, on both the failure and the success
            // path.
            layout.post {
                progressDialogUtil.dismiss()
                if (result == null || !result.exists()) {
                    ToastUtil.showResToast(R.string.meitu_app__member_center_load_error)
                    return@post
                }
                // The store is reset before the new bean is saved, so earlier publish data does
                // not carry over.
                PublishStore.reset();
                val bean = BeautyTeamPublishBean(2, feedbean.feed_id,
                        feedbean?.user?.screen_name, feedbean.getText(), result.getAbsolutePath(), feedbean.media.media_id)
                PublishStore.saveBeautyTeam(bean)
                ImgFeatureLauncher.startImgMainActivity(layout.context, result.absolutePath, false, true)
            }
        }

    }


    private var avatarContainer: View? = null

    private var tagDragLayout: TagDragLayout? = null
    private val tagDragListener: TagDragLayout.OnTagClickListener

    private var countView: TextView? = null
    private var countText: TextView? = null

    private var mediaPager: ViewPager? = null
    private var mediaAdapter: MediaPagerAdapter2? = null
    private var currentPosition2 = 0

}
