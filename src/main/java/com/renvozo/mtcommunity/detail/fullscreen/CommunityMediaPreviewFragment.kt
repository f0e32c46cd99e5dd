/*
 * Shows a feed's images or videos full screen on top of BaseMediaPreviewFragment, with
 * watermarking, tag overlays, download gating and enter/exit transitions. Launch parameters come
 * in through the constructor, are stored in the arguments bundle and read back lazily, while
 * buildPreviewMediaList turns the same medias into pager beans for the base class. onCreate
 * decides the watermark and download-button state, and UserSettingsResponseCallback may adjust it
 * later. onItemSelected records the current page's views, runs the enter transition on the first
 * selection and hooks video listeners. The showTags and hasTags flags drive tag visibility across
 * all attached pager children.
 */
package com.renvozo.mtcommunity.detail.fullscreen

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import uk.co.senab.photoview.PhotoView
import com.google.gson.JsonObject
import com.renvozo.album2.util.ClickThrottle
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.community.album.base.extension.FragmentExtension
import com.renvozo.community.album.base.preview.adapter.MediaPagerAdapter
import com.renvozo.community.album.base.preview.bean.MelveBexPreviewMediaBean
import com.renvozo.community.album.base.preview.fragment.BaseMediaPreviewFragment
import com.renvozo.community.album.base.preview.widget.player.MelveBexVideoView
import com.renvozo.community.album.base.util.DownloadInfo
import com.renvozo.community.album.base.util.DownloadTask
import videoedit.core.MainThreadUtils
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.meitupic.framework.widget.TagDragLayout
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.BeautyTeamPublishBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.SettingBean
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.detail.MusicController
import com.renvozo.mtcommunity.detail.ViewStateHolder
import com.renvozo.mtcommunity.detail.WaterMarkTransformation
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.mtcommunity.tag.CommunityTagActivity
import com.renvozo.mtplayer.MediaInfo
import com.renvozo.music.MusicSelectMediaPlayer
import com.renvozo.util.ImageThumbnailUtils
import com.renvozo.event.DownloadCancelEvent
import events.EventDispatcher
import api.requests.SettingsApi
import analytics.report.FeedStreamStat
import analytics.report.ReportHelper
import analytics.report.StatisticsManager
import app.bridge.ImgFeatureLauncher
import app.player.VideoPlayer
import app.async.BackgroundExecutor
import cache.PlayerCache
import frame.GlideRequestsFactory
import java.io.File
import java.lang.ref.WeakReference

/**
 * 大图预览 fragment.
 */
class CommunityMediaPreviewFragment(
    launchParam: MediaPreviewLaunchParam = MediaPreviewLaunchParam.Builder(3, "").build()
) : BaseMediaPreviewFragment(buildPreviewMediaList(launchParam), launchParam.curShowMediaPos, launchParam.mediaType == 4, true, launchParam.downloadEnable) {

    companion object {
        /**
         * Arguments key for the launch parameters: the init block writes it and the lazy
         * launchParam reads it, so a recreated fragment gets them from the restored arguments.
         */
        private const val KEY_PARAMS = "params"
        /**
         * Keeps showWaterMark across recreation, because a settings response may have changed it
         * after launch.
         */
        private const val KEY_SHOW_WATERMARK = "show_watermark"
    }

    /**
     * Runs during construction and merges into an existing arguments bundle if one is already set,
     * otherwise it uses a new one.
     */
    init {
        val arguments = this.arguments ?: Bundle()
        arguments.putParcelable(KEY_PARAMS, launchParam)
        this.arguments = arguments
    }

    /**
     * Downloads the current media through Glide on a background thread while a progress dialog
     * shows, then fills PublishStore.beautyTeam and opens the image editor with the local file
     * path. Returns at once when medias is null.
     */
    private fun publishToBeautyTeam() {
        //分享到美人团
        val media: FeedMedia = this.launchParam.medias?.get(currentPosition) ?: return
        val activity = this.activity
        if (activity != null && !activity.isFinishing()) {
            val eventParamFeedId = EventParam.Param("feed_id", launchParam.feedBean?.feed_id)
            val eventParamMediaId = EventParam.Param("media_id", media.media_id.toString())
            val eventParamType = EventParam.Param("type", "1")
            val eventParamUserId = EventParam.Param("user_id", launchParam.feedBean?.user?.uid.toString())

            // The dialog is dismissed in the main-thread step whether or not the download produced
            // a file.
            val progressDialog = CommonProgressDialog(activity).apply {
                show()
            }
            // The blocking download runs off the main thread; the result is handled on the main
            // thread.
            BackgroundExecutor.execute(Runnable {

                //下载资源
                val file: File? = try {
                    // downloadOnly(...).get() blocks until the file is in Glide's cache; any
                    // exception turns into null, which the main-thread step treats as nothing to
                    // publish.
                    GlideRequestsFactory.with(this)
                            .load(media.url)
                            .downloadOnly(0,0)
                            .get()
                } catch (e: Exception) {
                    null
                }

                MainThreadUtils.runOnMainThread {
                    progressDialog.dismiss()
                    // If the fragment's view was destroyed while the download ran, publishing and
                    // navigation are skipped.
                    if (file == null || this@CommunityMediaPreviewFragment.view == null) return@runOnMainThread

                    // Reset comes first so no earlier publish state is carried into the new
                    // beautyTeam entry.
                    PublishStore.reset()
                    PublishStore.beautyTeam = BeautyTeamPublishBean(2,
                            launchParam.feedBean?.feed_id,
                            launchParam.feedBean?.user?.screen_name,
                            launchParam.feedBean?.text,
                            file.absolutePath,
                            media.media_id)

                    //跳转编辑制作
                    ImgFeatureLauncher.startImgMainActivity(this@CommunityMediaPreviewFragment.activity, file.absolutePath, false, true)
                }

            })
        }
    }

    /**
     * The !! requires arguments to hold KEY_PARAMS at first access; the init block guarantees this
     * for constructed instances.
     */
    private val launchParam: MediaPreviewLaunchParam by lazy {
        arguments!!.getParcelable<Parcelable>(KEY_PARAMS) as MediaPreviewLaunchParam
    }

    /**
     * Resolved on first access from MusicController; when it is null, onPause and onResume leave
     * music alone.
     */
    private val musicPlayer: MusicSelectMediaPlayer? by lazy {
        MusicController.takePlayer()
    }

    /**
     * The user's chosen tag visibility; every tag operation is further gated on hasTags, which
     * onCreate sets.
     */
    private var showTags = true
    private var hasTags = false

    // 使用构造参数中的用户信息
    private val waterMarkTransformation: WaterMarkTransformation? by lazy {
        if (showWaterMark) {
            launchParam.user?.screen_name?.let {
                if (it.isNotEmpty()) {
                    WaterMarkTransformation(it, false)
                } else null
            }
        } else null
    }

    /**
     * Variant passed true for the cover shown during video playback; it ignores showWaterMark but
     * needs needWaterMark and a non-detail video.
     */
    private val videoPlayingWaterMarkTransformation: WaterMarkTransformation? by lazy {
        launchParam.user?.screen_name?.let {
            if (it.isNotEmpty() && !isDetailVideo() && launchParam.needWaterMark) {
                WaterMarkTransformation(it, true)
            } else null
        }
    }

    /**
     * True only when the feed's type is 37 and detailInfo is set; this turns off watermarking and
     * looping and turns on the video listeners in onItemSelected.
     */
    private fun isDetailVideo() = launchParam.feedBean?.type == 37 && launchParam.feedBean?.detailInfo != null

    /**
     * Sends three statistics reports, then opens the tag page from the clicked view's context.
     */
    private fun onTagClicked(feedBean: FeedBean, view: View, tagBean: TagBean) {
        FeedStreamStat.onFeedTagClick(feedBean)
        FeedEventReporter.reportTagClick(tagBean.tagName)
        StatisticsTagBean.statisticClickTag(tagBean.tagId, tagBean.tagName, 7)
        view.context.startActivity(CommunityTagActivity.createIntent(view.context, tagBean))
    }

    /**
     * Throttled against rapid clicks. After flipping, the label names the next action, for example
     * "hide" while tags show. The event code is 902 when tags become visible and 901 when hidden;
     * page is 902 / 100 = 9 in either case.
     */
    private fun toggleTags() {
        if (ClickThrottle.isRapidClick()) return
        setTagsVisible(!showTags)
        this.view?.findViewById<TextView>(R.id.showTagToggleTv)?.setText(if (showTags) R.string.meitu_community_hide_tags else R.string.meitu_community_show_tags)
        val jsonObject = JsonObject()
        val button = if (showTags) 902 else 901
        jsonObject.addProperty("page", button / 100)
        jsonObject.addProperty("button", button)
        launchParam.feedBean?.run {
            jsonObject.addProperty("feed_id", feed_id)
        }
        StatisticsManager.getInstance().onEvent("community/click", jsonObject)
    }

    /**
     * currentItemView, photoView and videoView describe the selected page and are refreshed in
     * onItemSelected; firstShow keeps the enter transition to the first selection.
     */
    private var currentItemView: View? = null
    private var photoView: PhotoView? = null
    private var videoView: MelveBexVideoView? = null
    private var firstShow = true

    /**
     * Needs both a current video view and a feed. Duration is integer-divided, position divided as
     * float: 65432 gives 65 and 12500 gives 12.5.
     */
    private fun reportVideoEvent(eventId: String) {
        val videoView = this.videoView ?: return
        val feedBean = launchParam.feedBean ?: return

        ReportHelper.reportPlay(
                feedBean.report,
                feedBean.videoPauseTrackingBean.urls,
                eventId,
                (videoView.duration / 1000).toInt(),
                videoView.currentPosition / 1000f
        )
    }

    private fun setTagsVisible(visible: Boolean) {
        showTags = visible
        updateTagLayouts()
    }

    /**
     * Walks every attached pager child rather than only the current page, so neighbours already
     * laid out match showTags; pages bound later are synced in onItemRecycled.
     */
    private fun updateTagLayouts() {
        val mediaPager = this.mediaPager
        if (hasTags && mediaPager != null) {
            val count = mediaPager.childCount
            for (i in 0..count) {
                val itemView = mediaPager.getChildAt(i)
                itemView?.findViewById<TagDragLayout>(R.id.tagLayout)?.apply {
                    if (showTags) {
                        showAllTags()
                    } else {
                        hideAllTags()
                    }
                }
            }
        }
    }

    //是否显示水印
    private var showWaterMark: Boolean = true

    /**
     * Status 3 and 4 map to the two event ids; any other status is ignored.
     */
    private fun onVideoPlayStateChanged(performanceStatus: Int) {
        when (performanceStatus) {
            3 -> {
                reportVideoEvent("13002")
            }
            4 -> {
                reportVideoEvent("13000")
            }
        }
    }

    /**
     * Reveals the activity's ad layout, hides the seek bar and makes the play button transparent
     * and disabled; startVideoPlayback reverses the last three changes.
     */
    private fun onVideoCompletion(mp: MediaInfo): Boolean {
        (activity as? CommunityMediaPreviewActivity)
                ?.adLayout
                ?.visibility = View.VISIBLE
        reportVideoEvent("13002")
        videoView?.findViewById<View>(R.id.privateVideoSeekBarLl)?.visibility = View.INVISIBLE
        val playImageView = videoView?.findViewById<ImageView>(R.id.media_controller_play)
        playImageView?.imageAlpha = 0
        playImageView?.isEnabled = false
        return false
    }

    /**
     * overridePendingTransition(0, 0) suppresses the window animation because FullscreenTransition
     * has already animated the exit.
     */
    private class FinishActivityCallback(private val activity: FragmentActivity)
        : FullscreenTransition.ExitListener {

        override fun onEnd() {
            activity.finish()
            activity.overridePendingTransition(0, 0)
        }
    }

    //提供外界触发
    override fun downloadMedia() {
        // The base download runs only once the user is logged in; otherwise the login flow starts.
        // The download report below is sent right away in either case, with media id 0 when medias
        // is null.
        val activity = activity ?: return
        val feedBean = launchParam.feedBean
        val commentId = launchParam.commentID

        ContinueActionAfterLoginHelper.getInstance().action(activity, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
            override fun onLoggedIn() {
                super@CommunityMediaPreviewFragment.downloadMedia()
            }

            override fun onNotLoggedIn() {
                AccountLoginHelper.loginWithDefaultTag(this@CommunityMediaPreviewFragment.activity, 17)
            }
        })

        if (feedBean != null) {
            FeedEventReporter.reportBigPictureDownload(feedBean, commentId, launchParam.medias?.get(currentPosition)?.media_id ?: 0L)
        }
    }

    //提供给外面使用，切换视频播放
    fun startVideoPlayback() {
        // Starts the adapter's current video and restores the seek bar and play button hidden by
        // onVideoCompletion.
        adapter.currentVideoView?.start()

        reportVideoEvent("13000")
        this.videoView?.findViewById<View>(R.id.privateVideoSeekBarLl)?.visibility = View.VISIBLE
        val playImageView = this.videoView?.findViewById<ImageView>(R.id.media_controller_play)
        playImageView?.imageAlpha = 255
        playImageView?.isEnabled = true
    }

    //提供给外面使用，触发退出动画
    fun animateBackToSource(fromViewRect: Rect): Boolean {
        // Returns false when there is no activity, no selected page or the page is not a photo, so
        // the caller can fall back. Tags are hidden first so they don't stay over the shrinking
        // image.
        val activity = this.activity ?: return false
        val itemView = currentItemView ?: return false
        val photoView = photoView ?: return false

        itemView.findViewById<TagDragLayout>(R.id.tagLayout)?.hideAllTags()
        FullscreenTransition.startExit(photoView, fromViewRect, activity.window.decorView.background, FinishActivityCallback(activity))

        return true
    }

    override fun onItemSelected(position: Int, itemView: View, mediaView: View) {
        this.currentItemView = itemView
        this.photoView = mediaView as? PhotoView
        updateTagLayouts()

        // On the first selection with a source rect and a photo, the container turns visible when
        // the transition starts and the tag toggle is hidden until it ends; otherwise the
        // container is shown at once.
        if (firstShow) {
            firstShow = false
            val fromRect = launchParam.fromRect
            val photoView = photoView
            if (fromRect != null && photoView != null) {
                val background = activity?.window?.decorView?.background
                FullscreenTransition.startEnterOnPreDraw(fromRect, photoView, background, object : FullscreenTransition.TransitionListener {
                    override fun onEnd() {
                        if (hasTags) {
                            this@CommunityMediaPreviewFragment.view?.findViewById<TextView>(R.id.showTagToggleTv)?.visibility = View.VISIBLE
                        }
                    }

                    override fun onStart() {
                        if (hasTags) {
                            this@CommunityMediaPreviewFragment.view?.findViewById<TextView>(R.id.showTagToggleTv)?.visibility = View.GONE
                        }
                        //显示fragment
                        (this@CommunityMediaPreviewFragment.activity as? CommunityMediaPreviewActivity)
                                ?.findViewById<FrameLayout>(R.id.previewFragmentContainer)
                                ?.visibility = View.VISIBLE
                    }
                })
            } else {
                //显示fragment
                (activity as? CommunityMediaPreviewActivity)
                        ?.findViewById<FrameLayout>(R.id.previewFragmentContainer)
                        ?.visibility = View.VISIBLE
            }
        }

        // Listeners are attached only for detail videos launched as video parameters; for other
        // pages the method stops here.
        this.videoView = mediaView as? MelveBexVideoView
        val videoView = this.videoView
        videoView ?: return
        if (!isDetailVideo() || !launchParam.isVideoParam) return

        videoView.onCompletionListener = MediaInfo.OnCompletionListener {
            onVideoCompletion(it)
        }
        videoView.onPlayStateChangeListener = MediaInfo.OnPlayStateChangeListener {
            onVideoPlayStateChanged(it)
        }
    }

    /**
     * Rebinds a bound page's tags from its media's tagList and size, then applies the current
     * showTags choice.
     */
    override fun onItemRecycled(position: Int, itemView: View) {
        if (!hasTags) return
        val media = launchParam.medias?.get(position) ?: return
        itemView.findViewById<TagDragLayout>(R.id.tagLayout)?.updateTags(media.tagList, media.width, media.height)
        if (showTags) {
            itemView.findViewById<TagDragLayout>(R.id.tagLayout)?.showAllTags()
        } else {
            itemView.findViewById<TagDragLayout>(R.id.tagLayout)?.hideAllTags()
        }
    }

    /**
     * Returns a watermarking task only when showWaterMark is on and the uploader is not the cached
     * current user; in every other case it returns null.
     */
    override fun createDownloadTask(srcPath: String, targetPath: String, isVideo: Boolean): DownloadTask? {
        if (showWaterMark) {
            val isMine = (launchParam.user?.uid == AccountLoginHelper.getCachedUid())
            if (!isMine) {
                return object : DownloadTask {
                    override fun bindState(liveData: MutableLiveData<DownloadInfo>) {
                        val activity = this@CommunityMediaPreviewFragment.activity ?: return
                        WaterMarkMediaSaver.saveWithWaterMark(activity, srcPath, targetPath, isVideo,
                                launchParam.feedBean?.user?.screen_name, launchParam.isVideoParam, liveData)
                    }

                    /**
                     * Posts a cancel event and deletes any partly written target file.
                     */
                    override fun cancel() {
                        EventDispatcher.getDefault().post(DownloadCancelEvent())
                        val file = File(targetPath)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                }
            }
        }
        return null
    }

    override fun onDownloadResult(success: Boolean, url: String, path: String) {
        super.onDownloadResult(success, url, path)
        launchParam.feedBean?.run {
            FeedEventReporter.reportDownloadCancel(feed_id)
        }
    }

    /**
     * The success report is sent only when a feed is present and the current media id is non-zero.
     */
    override fun saveMediaToAlbum(path: String, context: FragmentActivity, isVideo: Boolean) {
        super.saveMediaToAlbum(path, context, isVideo)
        val feedBean = launchParam.feedBean
        val commentId = launchParam.commentID
        val mediaId = launchParam.medias?.get(currentPosition)?.media_id ?: 0L
        if (feedBean != null && mediaId != 0L) {
            FeedEventReporter.reportBigPictureDownloadSuccess(feedBean, commentId, mediaId)
        }
    }

    /**
     * Progress above 1.01 hides the toggle and tags; for example 1.02 hides and 1.005 shows. Tags
     * are only touched while showTags is on, so tags the user hid stay hidden.
     */
    override fun onDragProgress(progress: Float) {
        if (!hasTags) return

        if (progress - 1 > 0.01f) {
            view?.findViewById<TextView>(R.id.showTagToggleTv)?.visibility = View.GONE
            if (showTags)
                currentItemView?.findViewById<TagDragLayout>(R.id.tagLayout)?.hideAllTags()
        } else {
            view?.findViewById<TextView>(R.id.showTagToggleTv)?.visibility = View.VISIBLE
            if (showTags)
                currentItemView?.findViewById<TagDragLayout>(R.id.tagLayout)?.showAllTags()
        }
    }

    /**
     * Casts assume mediaBeanList holds MelveBexPreviewMediaBean, which buildPreviewMediaList
     * ensures. Looping is turned off for detail videos and volume set to full on any cached player
     * found.
     */
    override fun getPopupMenu(position: Int): VideoPlayer? {
        val url = (mediaBeanList[position] as MelveBexPreviewMediaBean).mediaUrl
        val videoPlayer = PlayerCache.getPlayer(url)
        if (videoPlayer != null && isDetailVideo()) {
            videoPlayer.setLooping(false)
        }
        videoPlayer?.setAudioVolume(1.0f)
        return videoPlayer
    }

    override fun setCoverVisible(cover: ImageView, isVisible: Boolean) {
        // Does nothing without an activity. A hide request with watermarking on reloads the cover
        // with the playing-video watermark and keeps it visible; a show request reloads it with
        // the regular watermark; a hide request without watermarking changes nothing.
        if (FragmentExtension.run { this@CommunityMediaPreviewFragment.getSafeActivity() } == null) return
        if (showWaterMark && !isVisible) {
            GlideRequestsFactory.with(this)
                    .load((mediaBeanList[currentPosition] as MelveBexPreviewMediaBean).cover)
                    .placeholder(R.color.transparent)
                    .override(Target.SIZE_ORIGINAL)
                    .apply {
                        videoPlayingWaterMarkTransformation?.let {
                            transform(it)
                        }
                    }
                    .into(cover)
            cover.visibility = View.VISIBLE
        } else if (isVisible) {
            GlideRequestsFactory.with(this)
                    .load((mediaBeanList[currentPosition] as MelveBexPreviewMediaBean).cover)
                    .override(Target.SIZE_ORIGINAL)
                    .apply {
                        waterMarkTransformation?.let {
                            transform(it)
                        }
                    }
                    .into(cover)
        }
    }


    /**
     * Inflates the item layout into the container; tag clicks are wired only when a feed is
     * present, since onTagClicked needs it.
     */
    override fun onContainerAttached(itemView: ViewGroup) {
        val parent = LayoutInflater.from(itemView.context)
                .inflate(R.layout.community_preview_item, itemView, true)
        val feedBean = launchParam.feedBean
        feedBean?.run {
            val tagLayout = parent.findViewById<TagDragLayout>(R.id.tagLayout)
            tagLayout.setOnClickTagListener(object : TagDragLayout.OnTagClickListener {
                override fun onTagClick(view: View, tagBean: TagBean) {
                    onTagClicked(this@run, view, tagBean)
                }
            })
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //有进入动画时先隐藏窗口背景
        if (launchParam.fromRect != null) {
            // The same background Drawable is handed to the enter transition in onItemSelected.
            activity?.window?.decorView?.background?.alpha = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //系统杀过，水印状态保持不变
        if (savedInstanceState != null) {
            // Restored state wins, so a watermark setting from an earlier settings response is
            // kept and the request is not repeated.
            showWaterMark = savedInstanceState.getBoolean(KEY_SHOW_WATERMARK)
        } else {
            showWaterMark = launchParam.needWaterMark && !isDetailVideo()//详情视频不加水印
            val isMine = (launchParam.user?.uid == AccountLoginHelper.getCachedUid())
            if (launchParam.isVideoParam && !isMine) {
                // For another user's video, downloading is hidden until
                // UserSettingsResponseCallback allows it, and scale is halved when watermarked.
                setDownloadButtonVisible(false)//先禁止下载
                if (showWaterMark) {
                    scale = 0.5f
                }
            }
            // Media types 1 and 2 fetch the uploader's settings; type 4 turns watermarking off,
            // matching the flag the constructor passes to the base class.
            when (launchParam.mediaType) {
                1, 2 -> {
                    //保存下载的是否加水印的
                    launchParam.user?.let {
                        SettingsApi().getUserSetting(it.uid, UserSettingsResponseCallback(this))
                    }
                }
                4 -> {
                    showWaterMark = false
                }
            }
        }
        // True when any media has a non-empty tagList; medias must be non-null here, as
        // buildPreviewMediaList already requires.
        val hasTags = launchParam.medias!!.firstOrNull { it.tagList != null && it.tagList.isNotEmpty() } != null
        this.hasTags = hasTags
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_preview_fragment, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Background music pauses with the fragment; onResume plays it again only if it is paused
        // and ViewStateHolder.isNotActive is false.
        musicPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        if (musicPlayer?.playState == MusicSelectMediaPlayer.MediaPlayState.PAUSE && !ViewStateHolder.isNotActive) {
            musicPlayer?.play()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_SHOW_WATERMARK, showWaterMark)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (hasTags) {
            this.requireView().findViewById<TextView>(R.id.showTagToggleTv)?.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    toggleTags()
                }
            }
        }

        // The beauty-team button and tip depend only on the first media's bt_type being 5; the tip
        // also needs isNeedShowBeautyTeamTip.
        val isBeautyTeam = launchParam.medias?.get(0)?.bt_type == 5
        this.requireView().findViewById<TextView>(R.id.beautyTeamTv)?.apply {
            visibility = if (isBeautyTeam) View.VISIBLE else View.GONE
            setOnClickListener {
                //分享到美人团
                publishToBeautyTeam()
            }
        }
        this.requireView().findViewById<TextView>(R.id.beautyTipTv)?.apply {
            visibility = if (isBeautyTeam && launchParam.isNeedShowBeautyTeamTip) View.VISIBLE else View.GONE
        }
    }

    override fun onImageLoaded(photoView: PhotoView, url: String, scaleImageListener: MediaPagerAdapter.ImageReadyListener): Boolean {
        // A URL not starting with "http" is loaded as-is with memory and disk caching off. A
        // remote URL loads the screen-sized thumbnail at original size, with the base thumbnail
        // used only if it is already cached.
        val isPrivate = !url.startsWith("http")
        val imageListener = GlideRequestsFactory.with(photoView.context)
                .load(if (isPrivate) url else ImageThumbnailUtils.getScreenThumbnailUrl(url))
                .addListener(scaleImageListener)
                .error(R.drawable.community_full_screen_image_error_icon)
        var request = if (isPrivate) {
            imageListener
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
        } else {
            val thumbnail = GlideRequestsFactory.with(photoView.context)
                    .load(ImageThumbnailUtils.getBaseThumbnailUrl(url))
                    .apply(RequestOptions().onlyRetrieveFromCache(true))
            imageListener.thumbnail(thumbnail)
                    .override(Target.SIZE_ORIGINAL)
        }
        // The watermark is applied only when the lazy transformation could be built.
        val transformation = waterMarkTransformation
        if (transformation != null) {
            request = request.transform(transformation)
        }
        request.into(photoView)
        return true
    }

    override fun onDismiss() {
        activity?.onBackPressed()
    }

    /**
     * Checks showWaterMark again because the lazy transformation may predate a settings response
     * that turned watermarking off.
     */
    override fun createTransformation(): Transformation<Bitmap>? = if (showWaterMark) waterMarkTransformation else null

    class UserSettingsResponseCallback(fragment: CommunityMediaPreviewFragment) : BaseResponseCallback<SettingBean>() {

        /**
         * A weak reference so a pending request does not keep the fragment alive; responses after
         * collection are dropped.
         */
        private val fragmentRef = WeakReference(fragment)

        override fun handleResponseSuccess(settingBean: SettingBean, hasMultiResponse: Boolean) {
            super.handleResponseSuccess(settingBean, hasMultiResponse)

            val fragment = fragmentRef.get() ?: return
            if (fragment.launchParam.isVideoParam) {
                //视频的下载权限
                MainThreadUtils.runOnMainThread {
                    // Download button visibility is set on the main thread.
                    fragment.setDownloadButtonVisible(settingBean.allow_download_video == SettingBean.ALLOW_DOWNLOAD_VID)
                }
            } else {
                //保存图片的时候是否带水印
                fragment.showWaterMark = fragment.showWaterMark and (settingBean.save_pic_with_watermark == SettingBean.ADD_WATER_MARK)
            }
        }
    }
}

/**
 * Called in the superclass constructor call, before the init block runs. Each media becomes a bean
 * of kind 2 for video parameters and 1 otherwise; medias must be non-null.
 */
private fun buildPreviewMediaList(launchParam: MediaPreviewLaunchParam): ArrayList<MelveBexPreviewMediaBean> {
    return ArrayList(launchParam.medias!!.map { MelveBexPreviewMediaBean(it.media_id, it.url, it.thumb, if (launchParam.isVideoParam) 2 else 1,
            it.width, it.height) })
}
