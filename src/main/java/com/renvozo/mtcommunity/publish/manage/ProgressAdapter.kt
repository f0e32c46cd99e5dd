/*
 * Drives the list of feeds being published, where each row wraps an upload feed with its progress
 * and, for share actions, a FeedBean. One child-click listener, registered at construction, picks
 * an action by view id: retry, cancel, or one of six share buttons. Retry resubmits through the
 * publish view model and logs an event. Cancel either asks through a dialog whether to keep a
 * draft or drops the row at once. Either dialog answer stops the upload or drops its progress
 * entry, removes the row and then updates or deletes the draft on a background executor.
 */
package com.renvozo.mtcommunity.publish.manage

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.text.TextUtils
import android.view.View
import app.async.BackgroundExecutor
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.community.album.base.extension.ContextExtension
import com.renvozo.community.album.base.upload.UploadFeedService
import com.renvozo.community.album.base.upload.event.UploadFeedProgressEvent
import com.renvozo.community.album.base.util.NetworkUtil
import com.renvozo.community.ui.publish.bean.CommunityUploadFeed
import com.renvozo.community.ui.publish.draft.DraftUtils
import com.renvozo.community.ui.publish.viewmodel.CommunityPublishViewModel
import com.renvozo.community.widget.recyclerview.QuickAdapter
import com.renvozo.libmtsns.framwork.i.ShareListener
import com.renvozo.libmtsns.framwork.i.SharePlatform2
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.CommunitySharePlatform
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.utils.share.CommonShareManager
import share.ShareResult
import toast.ToastUtil

/**
 * @Description  进度列表适配器
 */
internal class ProgressAdapter(layoutResId: Int) : QuickAdapter<UploadFeedWrapper,
        PublishProgressHolder>(layoutResId) {
    /**
     * Created on the first share and reused inside the share callback to record the result.
     */
    private val commonShareMgr by lazy { CommonShareManager() }

    init {
        setOnItemChildClickListener { adapter, view, position ->
            val wrapper = adapter.data[position] as UploadFeedWrapper
            val feed = wrapper.uploadFeed
            // Only the share branches use this activity, but it is resolved and non-null-asserted
            // on every click.
            val activity: Activity = ContextExtension.run { view.context.findFragmentActivity() }!!
            when (view.id) {
            // 重发按钮
                R.id.publishProgressItemRetryBtn -> {
                    // Without a connection nothing changes: the feed is not marked and nothing is
                    // submitted.
                    if (!NetworkUtil.isNetworkConnected(BaseApplication.getApplication())) {
                        ToastUtil.showResToast(R.string.private_album_net_error)
                    } else {
                        // Marking the feed and refreshing the row with a payload lets the holder
                        // redraw it as a partial bind before submission starts.
                        feed.isRetried = true
                        notifyItemChanged(position, 0)
                        CommunityPublishViewModel.submitFeed(view.context, feed)
                        reportPublishConfirm(feed)
                    }
                }
            // 取消按钮
                R.id.publishProgressCancelItemBtn -> {
                    // 上传中的状态需要弹窗
                    if (wrapper.progress in -1..100) {
                        // Progress from -1 to 100 gets the dialog; any other value, such as 101,
                        // removes the row with no prompt and no upload cancel.
                        val context =
                                if (view.context is Activity) view.context
                                else if (view.context is ContextWrapper) (view.context as
                                        ContextWrapper).baseContext
                                else view.context
                        CommonAlertDialog.Builder(context).setMessage(R.string
                                .meitu_community_publish_save_as_draft)
                                .setCanceledOnTouchOutside(true).setShowCloseButton(true)
                                .setPositiveButton(R.string.meitu_app__btn_save) { _, _ ->
                                    val context = view.context
                                    // The position is the one captured at click time;
                                    // saveFeedAsDraft re-checks it with getOrNull.
                                    saveFeedAsDraft(context,position)
                                }.setNegativeButton(
                                        R.string.meitu_app__btn_no_save) { _, _ ->
                                    val context = view.context
                                    discardFeed(context,position)
                                }.create().show()
                    } else {
                        adapter.remove(position)
                    }
                }

            // 分享到facebook
                R.id.facebookBtn -> {
                    // Share buttons assert that the wrapper already holds the published FeedBean.
                    val bean = wrapper.feedBean!!
                    shareFeed(activity, feed, bean, CommunitySharePlatform.FACEBOOK)
                }

            // 分享到微信
                R.id.wechatBtn -> {
                    val bean = wrapper.feedBean!!
                    shareFeed(activity, feed, bean, CommunitySharePlatform.WEIXIN_FRIEND)
                }

            // 分享到朋友圈
                R.id.wechatMomentBtn -> {
                    val bean = wrapper.feedBean!!
                    shareFeed(activity, feed, bean, CommunitySharePlatform.WEIXIN_CIRCLE)
                }

            // 分享到QQ
                R.id.qqFriendBtn -> {
                    val bean = wrapper.feedBean!!
                    shareFeed(activity, feed, bean, CommunitySharePlatform.QQ)
                }

            // 分享到微博
                R.id.weiboBtn -> {
                    val bean = wrapper.feedBean!!
                    shareFeed(activity, feed, bean, CommunitySharePlatform.SINA)
                }

            // 分享到qq空间
                R.id.qqZoneBtn -> {
                    val bean = wrapper.feedBean!!
                    shareFeed(activity, feed, bean, CommunitySharePlatform.QQ_ZONE)
                }
            }
        }
    }

    override fun createHolder(view: View, viewType: Int) = PublishProgressHolder(view)

    /**
     * 分享
     */
    private fun shareFeed(activity: Activity, feed: CommunityUploadFeed, bean: FeedBean,
            channel: CommunitySharePlatform) {
        val feedId = bean.feed_id
        // For a media type of 2, contentType is "1" and mediaType is 3; for type 1 they are "0"
        // and 1.
        val contentType = if (bean.media?.type == 2) "1" else "0"
        val mediaType = if (bean.media.type == 1) 1 else 3
        // 分享渠道对应的统计类型
        val sharePlatformType = when (channel.shareType) {
            // Maps the platform share type to the statistics code: share type 3 gives "3", 4 gives
            // "2", and anything outside 1–5 gives "5".
            1 -> "4"
            2 -> "1"
            3 -> "3"
            4 -> "2"
            5 -> "0"
            else -> "5"
        }
        FeedEventReporter.reportShareConfirmDetail(feedId, contentType, bean, sharePlatformType,
                null, null)
        // Shares the upload data of the first upload media, so the feed must hold at least one.
        commonShareMgr.shareSingle(activity, bean, mediaType, channel.shareType,
                feed.uploadMedias.first().uploadUrlData,object :
                ShareListener() {
            override fun onResult(platform: SharePlatform2, action: Int, resultMsg: ShareResult,
                    vararg objects: Any?) {
                // Code -1001 records a share event and code 0 reports success after 200 ms; any
                // other code reports nothing.
                if (resultMsg.code == -1001) {
                    commonShareMgr.recordShareEvent(mediaType, channel.shareType, bean, null, null,
                            null, 23, false)
                } else if (resultMsg.code == 0) {
                    Handler().postDelayed(
                            {
                                FeedEventReporter.reportShareSuccess(feedId, contentType, bean,
                                        sharePlatformType, null, null)
                            },
                            200)
                }
            }

        })
    }

    /**
     * 废弃草稿
     */
    fun discardFeed(context:Context,position: Int) {
        // A stale position, for example a row removed before the dialog answer, returns without
        // doing anything.
        val wrapper = data.getOrNull(position) ?: return
        val feed = wrapper.uploadFeed
        // Progress -1 only drops the progress-event entry; any other value asks the upload service
        // to cancel.
        if (wrapper.progress != -1) {
            UploadFeedService.cancelFeed(context, feed)
        } else {
            UploadFeedProgressEvent.removeFeed(feed)
        }
        remove(position)
        // The row is gone before the draft deletion runs on the background executor.
        BackgroundExecutor.execute { DraftUtils.deleteDraft(feed.draftId) }
    }

    /**
     * 保存草稿箱
     */
    fun saveFeedAsDraft(context: Context,position: Int) {
        val wrapper = data.getOrNull(position) ?: return
        val feed = wrapper.uploadFeed
        if (wrapper.progress != -1) {
            UploadFeedService.cancelFeed(context, feed)
        } else {
            UploadFeedProgressEvent.removeFeed(feed)
        }
        remove(position)
        // The draft is rewritten with status 0 and the current feed, and the toast appears before
        // that background write finishes.
        BackgroundExecutor.execute { DraftUtils.updateDraftFeedStatus(feed.draftId, 0, feed, true) }
        ToastUtil.showResToast(R.string.improve_success)
    }

    /**
     * 发布反馈
     */
    private fun reportPublishConfirm(feed: CommunityUploadFeed) {
        // Only the retry branch calls this, so recreate is always "1".
        val param = ArrayList<EventParam.Param>()
        if (feed.isVideo) {
            param.add(EventParam.Param("feed_type", "1"))
            // For video, feed_cnt is the duration, or "0" when no video or duration is set; for
            // images, it is the number of upload medias.
            param.add(EventParam.Param("feed_cnt",
                    (feed.video?.duration?.toString() ?: "0")))
        } else {
            param.add(EventParam.Param("feed_type", "0"))
            param.add(EventParam.Param("feed_cnt", feed.uploadMedias.size.toString()))
        }
        param.add(EventParam.Param("source", feed.from.toString()))
        // A feed without a location sends an empty location_id.
        param.add(EventParam.Param("location_id", (feed.location?.locationId ?: "")))
        param.add(EventParam.Param("is_describe",
                (if (TextUtils.isEmpty(feed.text)) "0" else "1")))
        param.add(EventParam.Param("recreate", "1"))
        param.add(EventParam.Param("is_red", if (feed.isFromRedPacket) "1" else "0"))
        // Sends all collected params under one named event.
        PageTracker.getInstance().trackNamedEvent("publish_confirm", 0L, 1, param)
    }
}
