/*
 * Shows one piece of music as a scrolling page: a header row with the song's cover, name, singer,
 * view count and a play button, followed by a paged list of feeds for that music. Two requests run
 * side by side. A FeedPresenter loads the feed list through feedCallback, and MusicApi.showMusic
 * fetches the music detail through musicRequestCallback. Both call onRequestFinished, which counts
 * down pendingCount and stops the pull-to-refresh spinner once both have answered. Adapter
 * positions are shifted by one for the header, so every list access subtracts getHeaderOffset(). A
 * MusicPlayController is created on the first play tap, and its callbacks drive the play icon and
 * the play-duration reports.
 */
package music.topic

import android.animation.ArgbEvaluator
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.camera.configurable.CameraConfiguration
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.AbstractVideoFeedFragment
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.MusicBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedClickBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.CircleBorderTransformation
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.dialogFragment.BottomShareDialogFragment
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import com.renvozo.music.MusicItemEntity
import com.renvozo.music.MusicPlayController
import com.renvozo.util.SharedElementUtils
import com.renvozo.view.BlurTransformation
import api.requests.MusicApi
import api.requests.MusicApi2
import analytics.report.StatisticsManager
import app.async.CameraLauncher
import app.net.params.NumberFormatter
import app.net.params.ScrollToTopHelper
import app.recycler2.TaskCallback
import app.window.WindowInsetsUtils
import camera.options.CameraOptions
import share.ShareTextProvider
import clickutil.RapidActionGuard
import frame.GlideRequestsFactory
import json.JsonUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import toast.ToastUtil
import display.DensityUtils
import utils.NetworkUtils
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.atomic.AtomicInteger

/**
 * 音乐话题详情主界面
 */
class MusicTopicFragment : AbstractVideoFeedFragment() {

    companion object {

        /**
         * Bundle key used by create() to store the MusicBean and by onCreateView to read it back.
         */
        private const val KEY_MUSIC_BEAN = "KEY_MUSIC_BEAN"
        /**
         * Negative view type reserved for the header row, so it cannot collide with the feed item
         * types returned by the superclass.
         */
        private const val VIEW_TYPE_HEADER = -1

        /**
         * 创建 MusicTopicFragment
         *
         * @param musicBean 音乐Bean
         * @return MusicTopicFragment
         */
        fun create(musicBean: MusicBean): MusicTopicFragment {
            // Passes the music through the arguments Bundle, so onCreateView can read it back with
            // getParcelable under the same key.
            val fragment = MusicTopicFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_MUSIC_BEAN, musicBean)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var feedController: FeedPresenter? = null
    private var refreshLayout: PullToRefreshLayout? = null
    private var rootView: View? = null
    private var maskView: ViewGroup? = null
    private var titleView: TextView? = null
    private var backView: ImageView? = null
    private var shareView: ImageView? = null
    private var cameraView: View? = null
    private var musicBean: MusicBean? = null
    private var jumpTextView: TextView? = null
    private var musicPlayer: MusicPlayController? = null
    /**
     * Start time of the current listening span. onPlayUrl, onResumed and onFinished reset it, and
     * sendPageStay measures the elapsed time from it.
     */
    private var pageStartTime: Long = 0
    /**
     * Reused by updateTitleAlpha to blend the back and share icon tint from white to black as the
     * page scrolls.
     */
    private val argbEvaluator = ArgbEvaluator()

    // 音乐相关 统计上报
    private val statisticsHelper = MusicApi2()
    /**
     * Fetches the music detail. Its answer goes to musicRequestCallback and counts as one of the
     * two requests tracked by pendingCount.
     */
    private val musicRequest = MusicApi()
    // 统计下请求数是否都请求了
    private val pendingCount = AtomicInteger()

    /**
     * Only the header type is built here. Every other type is delegated to the superclass, and the
     * non-null assertion throws if the superclass returns null.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_HEADER) {
            MusicInfoHolder(
                LayoutInflater.from(context).inflate(R.layout.community_item_header_music_info, parent, false)
            )
        } else {
            super.createViewHolder(parent, viewType)!!
        }
    }

    override fun getDataList(): List<*>? {
        return feedController?.dataList
    }

    /**
     * The header is always counted, so an empty or missing list still yields 1. With 10 feeds the
     * adapter has 11 rows: row 0 is the header and rows 1 to 10 map to dataList[0] to dataList[9].
     */
    override fun getDataCount(): Int {
        return 1 + (feedController?.dataList?.size ?: 0)
    }

    override fun getItemType(position: Int): Int {
        return if (position == 0) {
            VIEW_TYPE_HEADER
        } else {
            // Shifts the position back by one, so the superclass sees indexes into the feed list.
            // For example, row 3 asks for the type of feed 2.
            super.getItemType(position - 1)
        }
    }

    override fun getHeaderOffset(): Int {
        return 1
    }

    override fun isFullSpan(position: Int): Boolean {
        // Only the header spans the full width of the layout; feed cells keep their normal span.
        return getItemType(position) == VIEW_TYPE_HEADER
    }

    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MusicInfoHolder) {
            musicBean?.let { holder.bindMusic(it) }
        } else if (holder is SquareFeedHolder) {
            // Converts the adapter position to a list index. The header-inclusive position is
            // still what the holder receives in bind.
            val feedBean = feedController?.dataList?.get(position - 1) ?: return
            context?.let {
                holder.bind(it, feedBean, position)
            }
        }
    }

    /**
     * Clicks on the header row are ignored. Feeds without media do nothing, videos open the video
     * detail screen, and other feeds open the image detail screen with a shared-element transition
     * from the tapped view.
     */
    override fun onItemClickAt(view: View, position: Int) {
        if (position == 0) return
        PageTracker.getInstance().setOutSegments("list", position.toString())
        val index = position - 1
        val feedBean = feedController?.dataList?.get(index) ?: return
        if (feedBean.media == null) {
            return
        }
        if (CommonConfigUtil.isVideoWithFlag(feedBean, 4)) {
            activity?.run {
                ImageDetailActivity.startVideoDetailActivity(
                    activity = this, feedBean = feedBean, communityFromType = 11, title = getString(
                        R.string.meitu_community_video_feed_title
                    )
                )
            }
        } else {
            // Looks the bean up again in the list to get the index passed to the detail screen.
            // The result is -1 when there is no presenter.
            val loSrc = feedController?.dataList?.indexOf(feedBean) ?: -1
            activity?.run {
                ImageDetailActivity.startDetailActivityWithTransition(this,
                                                                      type = 23,
                                                                      transLayout = view,
                                                                      refreshing = false,
                                                                      userId = 0,
                                                                      position = loSrc,
                                                                      feedPresenter = feedController,
                                                                      fromType = 11,
                                                                      pageName = "todo topic")
            }
        }
        val bean = StatisticsFeedClickBean(feedBean)
        // The recorded click number is the header-inclusive adapter position, not the list index.
        bean.setClick_number(position)
        val jsonObject = JsonUtils.getGson().toJsonTree(bean).asJsonObject
        StatisticsManager.getInstance().onEvent("feed/click", jsonObject)
        FeedEventReporter.reportThumbnailClick(feedBean, "list", position.toString())
    }

    override fun onFeedLiked(feedId: String?, like_status: Int) {
        // Updates only the first feed whose id matches, then redraws the whole adapter and stops
        // iterating. A null feedId matches only a feed whose feed_id is also null.
        feedController?.dataList?.forEach {
            if (it != null && TextUtils.equals(feedId, it.feed_id)) {
                it.changeLikeStatus(like_status)
                //点了like按钮之后更新一下视图
                adapter?.notifyDataSetChanged()
                return
            }
        }
    }

    override fun removeItemAt(position: Int) {
        // The position here is used directly as a list index, with no header adjustment.
        feedController?.dataList?.removeAt(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration happens in onCreate and unregistration in onDestroy, so feed events keep
        // arriving while the view is destroyed and recreated. The subscriber checks adapter before
        // acting.
        EventBus.getDefault().register(eventSubscriber)
    }

    /**
     * This initializer runs while the fragment is constructed, so the subscriber already exists by
     * the time onCreate registers it.
     */
    private val eventSubscriber = FeedEventSubscriber()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val arguments = arguments
        // Reads the bean stored by create(). Without arguments, musicBean stays null and the later
        // requests fall back to music id 0.
        musicBean = arguments?.getParcelable(KEY_MUSIC_BEAN)
        rootView = inflater.inflate(R.layout.community_fragment_topic, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(eventSubscriber)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.white))
        // Order matters here. initViews finds the views, loadMusicDetail creates feedController,
        // and bindListeners and setupExposure both attach to that controller, so they would do
        // nothing if they ran first.
        initViews()
        loadMusicDetail()
        bindListeners()
        setupExposure()
    }

    private fun initViews() {
        val recyclerView = recyclerView
        recyclerView?.layoutManager = layoutManager
        jumpTextView = rootView?.findViewById<View>(R.id.tv_jump_text) as? TextView
        refreshLayout = rootView?.findViewById<View>(R.id.pullToRefresh) as? PullToRefreshLayout
        maskView = rootView?.findViewById<View>(R.id.mask_view) as? ViewGroup
        titleView = rootView?.findViewById<View>(R.id.tv_title) as? TextView
        backView = rootView?.findViewById<View>(R.id.iv_back) as? ImageView
        shareView = rootView?.findViewById<View>(R.id.iv_share) as? ImageView
        cameraView = rootView?.findViewById<View>(R.id.fl_camera)
        cameraView?.setBackgroundResource(R.drawable.community_icon_music_publish)
        // The publish button stays hidden until the music detail arrives and updateHeaderState
        // sees enableUse == 1.
        cameraView?.visibility = View.GONE
    }

    private fun loadMusicDetail() {
        // With no bean, both requests are made for id 0.
        val musicId = musicBean?.musicId ?: 0L
        // This factory builds feed type 40, which pages the music's hot feeds (musicHotFeed).
        feedController = FeedPresenter.FACTORY.createTagFeeds(musicId, feedCallback)
        feedController?.setTraceId(FeedEventReporter.refreshFeedTraceId(hashCode(), "3.0"))
        feedController?.load()
        // Arms the countdown for two answers, one from the feed presenter and one from showMusic,
        // before either request can finish.
        pendingCount.set(2)
        musicRequest.showMusic(musicId, musicRequestCallback)
        updateTitleAlpha()
        shareView?.visibility = View.VISIBLE
    }

    private fun setupExposure() {
        val exposeHelper = ListDataExposeHelper.create(lifecycle, recyclerView,
                                                  object : ListDataExposeHelper.ExposeDataHolder {
                                                      override fun getListIndex(position: Int): Int {
                                                          // Turns an adapter position into a feed index by
                                                          // removing the header row. For example, position 1
                                                          // becomes index 0.
                                                          return position - getHeaderOffset()
                                                      }

                                                      override fun getBeans(): List<ExposableBean>? {
                                                          // Exposure data is the presenter's current list. It
                                                          // is null when no presenter exists or when the list
                                                          // cannot be cast.
                                                          return if (feedController == null) null else feedController?.dataList as? List<ExposableBean>
                                                      }
                                                  })
        feedController?.setExposeHelper(exposeHelper)
    }

    private val clickListener = View.OnClickListener { view -> onClick(view) }

    private fun onClick(view: View) {
        // Taps that RapidActionGuard reports as rapid are dropped before any branch runs.
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        if (view.id == R.id.iv_back) {
            activity?.finish()
        } else {
            when {
                // Publishing with this music: reports the click, records a camera event with from
                // = 5, then opens the camera with a default configuration that sets the initial
                // tab and trigger controls and enables the texture image feature.
                view.id == R.id.fl_camera -> {
                    FeedEventReporter.reportMusicPublishClick(musicBean)
                    val params = JsonObject()
                    params.addProperty("from", 5)
                    StatisticsManager.getInstance().onEvent("feed/camera", params)
                    CommunityStaticsticsHelper.statisticClickCommunityCamera()

                    val publishStore = PublishStore
                    // Sets the store's source before the camera intent is built. reset() runs
                    // further down.
                    publishStore.source = "其他"

                    ShareTextProvider.setShareText(null)
                    val intent = CameraLauncher.createBaseIntent(null)
                    if (intent != null) {
                        val builder = CameraConfiguration.Builder.createDefault()
                        builder.putControl(CameraOptions.initialStateTab, 2, true)
                        builder.putControl(CameraOptions.trigger, 6, true)
                        builder.setFeature(CameraFeature.TEXTURE_IMAGE, true)
                        intent.putExtra("extra_camera_configuration", builder.build())

                        val options = SharedElementUtils.makeScaleUpOptions(activity, view)
                        startActivity(intent, options)
                    } else {
                        // A null intent from CameraLauncher means no camera screen can be started,
                        // so only a toast is shown.
                        ToastUtil.showShortToast("相机模块不存在")
                    }

                    // reset() runs before selectedMusic is assigned, so the music chosen here is
                    // what remains in the store afterwards.
                    publishStore.reset()

                    publishStore.selectedMusic = musicBean
                    MusicBean.updateRecordDuration(musicBean)
                }

                R.id.iv_share == view.id -> {
                    // Stays null when musicBean is null, and the show call below is then skipped.
                    var shareDialogFragment: BottomShareDialogFragment? = null
                    musicBean?.run {
                        FeedEventReporter.reportShareClick(musicId.toString(), "7", null)
                        shareDialogFragment = BottomShareDialogFragment.newInstance(
                            this)
                    }

                    // Assumes the host context is a FragmentActivity. Any other context type
                    // throws a ClassCastException here.
                    val supportFragmentManager = (context as FragmentActivity).supportFragmentManager
                    shareDialogFragment?.show(supportFragmentManager,
                                              BottomShareDialogFragment::class.java.simpleName)
                }

                // Opens the singer's user page only when both musicBean and its user are present,
                // which matches the arrow that bindMusic shows only for a non-null user.
                view.id == R.id.tv_singer -> {
                    val bean = musicBean
                    if (bean != null) {
                        bean.user
                    } else {
                        null
                    }?.let { userBean ->
                        context?.let {
                            UserHelper.startUserMainActivity(it, userBean.uid)
                        }
                    }
                }

                view.id == R.id.iv_play_state -> {
                    // Nothing happens without a URL. Without a network connection, only a toast is
                    // shown.
                    if (TextUtils.isEmpty(musicBean?.url)) {
                        return
                    }
                    if (!NetworkUtils.isConnected(
                            context)) {
                        ToastUtil.showResToast(R.string.feedback_error_network)
                        return
                    }

                    // lazy init
                    if (musicPlayer == null) {
                        // The controller is built once, on the first play tap, and bound to the
                        // host activity's lifecycle. Later taps reuse it.
                        musicPlayer = MusicPlayController(activity?.lifecycle)
                        musicPlayer?.setListener(musicPlayListener)
                        musicPlayer?.setResumeWanted(true)
                    }


                    // 统计下 播放的音乐
                    statisticsHelper.reportPlay(musicBean?.musicId.toString(),
                                                4,
                                                musicBean?.musicSource ?: 0)


                    val musicItem = MusicItemEntity.generateMuiscItemEntity(musicBean)
                    // Starts playback at the bean's startPos, defaulting to 0, converted to a
                    // float for the controller.
                    musicPlayer?.startPlayback(musicItem, (musicBean?.startPos ?: 0L).toFloat())
                }
            }
        }
    }

    private fun bindListeners() {
        backView?.setOnClickListener(clickListener)
        shareView?.setOnClickListener(clickListener)
        // The camera view is looked up again by id. It is the same view held in cameraView.
        rootView?.findViewById<View>(R.id.fl_camera)?.setOnClickListener(clickListener)
        val helper = ScrollToTopHelper.create()
        helper.bind(rootView?.findViewById<View>(R.id.rl_top_bar), recyclerView)
        refreshLayout?.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            // A pull-to-refresh reloads both the feeds and the music detail, so pendingCount is
            // re-armed to 2 before either request is sent.
            override fun onRefresh() {
                feedController?.setTraceId(FeedEventReporter.refreshFeedTraceId(this@MusicTopicFragment.hashCode(), "0.0"))
                // 下拉刷新 需要 请求 musicDetail
                pendingCount.set(2)
                feedController?.reset()
                musicRequest.showMusic(musicBean?.musicId ?: 0L, musicRequestCallback)
                feedController?.refresh(false)
            }
        })
        recyclerView?.setLoadMoreListener(object : TaskCallback {
            override fun onLoadMore() {
                // Skips the request while the presenter is already loading, so repeated scroll-end
                // callbacks do not start overlapping page loads.
                if (feedController?.isLoading == true) {
                    return
                }
                feedController?.setTraceId(FeedEventReporter.refreshFeedTraceId(this@MusicTopicFragment.hashCode(), "1.0"))
                feedController?.load()
            }
        })
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Recomputes the title bar fade on every scroll step.
                updateTitleAlpha()
            }
        })
        feedController?.setPageListener(object : FeedPresenter.PageChangeCallback {
            override fun onPageChanged(firstVisibleItemPosition: Int) {
                // Converts the presenter's list index to an adapter position by adding the header.
                // It then scrolls so that item sits below the status bar plus a 48dp top bar.
                layoutManager?.scrollToPositionWithOffset(
                    firstVisibleItemPosition + getHeaderOffset(),
                    WindowInsetsUtils.getStatusBarHeight() + DensityUtils.dp2px(48f)
                )

            }
        })
    }

    private fun updateHeaderState() {
        jumpTextView?.setText(R.string.meitu_community_music_join)
        updateTitleAlpha()
        shareView?.visibility = View.VISIBLE
        // Rebinds row 0 so the header shows the freshly assigned musicBean.
        adapter?.notifyItemChanged(0)

        val bean = musicBean
        if (bean != null && bean.enableUse == 1) {
            cameraView?.visibility = View.VISIBLE
        } else {
            cameraView?.visibility = View.GONE
        }
    }

    private val feedCallback: FeedPresenter.DataCallback = object : FeedPresenter.DataCallback {
        override fun onDataLoaded(
            feedList: List<FeedBean>?,
            isRefresh: Boolean,
            hasMore: Boolean,
            isLocal: Boolean,
            isSinceChaned: Boolean
        ) {
            // Results that arrive with no attached activity are dropped.
            activitySafely ?: return
            if (!isLocal) {
                // Only network results count toward pendingCount. Local (cached) data neither
                // decrements it nor stops the spinner.
                onRequestFinished()
            }
            if (!isLocal) {
                refreshLayout?.isRefreshing = false
            }
            if (!isLocal) {
                if (isRefresh) {
                    reportExposeWhenIdle()
                }
            }
            if (hasMore) {
                recyclerView?.markNoMore()
            } else {
                recyclerView?.showLoadMoreError()
            }

            if (isRefresh) {
                adapter?.notifyDataSetChanged()
                // After a full redraw, waits 100 ms before starting visible videos, so the new
                // rows have been laid out first.
                recyclerView?.postDelayed({
                                              playVisibleVideos()
                                          }, 100)
            } else {
                val newItemCount = feedList?.size ?: 0
                // The adapter count already includes the new items and the header. The first new
                // row is the total minus the new count. For example, 1 header + 20 old + 10 new =
                // 31 rows, and 31 - 10 = 21 is where the insert starts.
                val itemCount = (adapter?.itemCount ?: 0) - newItemCount
                if (itemCount >= 0 && newItemCount > 0) {
                    adapter?.notifyItemRangeInserted(itemCount, newItemCount)
                }
            }

            // A null list counts as empty here, because != false is true for both true and null.
            if (feedController?.dataList?.isEmpty() != false) {
                showEmptyState()
            } else {
                hideEmptyView()
            }


            shareView?.visibility = View.VISIBLE
        }

        override fun onResponse(response: ResponseBean?) {
            activitySafely ?: return
            // A response also counts as one finished request, so the spinner can stop even when no
            // data was delivered.
            onRequestFinished()
            if (feedController?.dataList?.isEmpty() != false) {
                if (response != null && response.error_code == 0L) {
                    showErrorState()
                } else {
                    showEmptyState()
                }
            } else {
                hideEmptyView()
            }
            // The 3040030 error code stops further load-more attempts. Any other outcome resets
            // the loading footer so the user can retry.
            if (response != null && response.error_code == 3040030L) {
                recyclerView?.markNoMore()
            } else {
                recyclerView?.resetLoadingState()
            }
            if (response != null && !TextUtils.isEmpty(response.msg)) {
                ToastUtil.showShortToast(response.msg)
            }
        }
    }

    private val musicPlayListener = object : MusicPlayController.PlaybackCallback {

        override fun onPlayUrl(musicUrl: String) {
            // Starting a new URL opens a fresh listening span.
            pageStartTime = System.currentTimeMillis()
        }

        override fun onResumed() {
            pageStartTime = System.currentTimeMillis()
            updatePlayIcon(true)
        }

        override fun onPaused() {
            updatePlayIcon(false)
            // Pausing closes the current span and reports how long it lasted.
            sendPageStay()
        }


        override fun onMusicChanged() {
            updatePlayIcon(true)
        }

        override fun onPlayFailed() {
            updatePlayIcon(false)
        }

        override fun onFinished() {
            // Reports the finished span, then starts a new one.
            sendPageStay()
            pageStartTime = System.currentTimeMillis()
        }

    }

    private fun sendPageStay() {
        if (musicBean != null) {
            // Elapsed time since the last span start. For example, resumed at 10 000 ms and paused
            // at 18 000 ms reports 8000.
            val duration = System.currentTimeMillis() - pageStartTime
            // 统计下播放时间
            FeedEventReporter.reportMusicPlay(0,
                                 duration,
                                 musicBean?.musicId.toString(),
                                 musicBean?.musicSource?.let {
                                     // The source is converted to a report string only when
                                     // musicSource is non-null; otherwise null is passed.
                                     MusicItemEntity.getReportMusicSource(
                                         it).toString()
                                 },
                                 "",
                                 "head",
                                 "0")
        }
    }

    private fun isMusicPlaying(): Boolean {
        return musicPlayer != null && musicPlayer?.isPlaying == true
    }

    private fun updatePlayIcon(playing: Boolean) {
        // Updates the icon only when the header is currently bound to a holder; otherwise the next
        // bindMusic sets it from isMusicPlaying.
        val holder = recyclerView?.findViewHolderForAdapterPosition(0)
        if (holder is MusicInfoHolder) {
            applyPlayIcon(holder.getPlayStateView(), playing)
        }
    }

    private fun applyPlayIcon(imageView: ImageView, playing: Boolean) {
        if (playing) {
            imageView.setBackgroundResource(R.drawable.meitu_community_icon_music_play_pause)
        } else {
            imageView.setBackgroundResource(R.drawable.meitu_community_icon_music_play_start)
        }
    }

    private fun updateTitleAlpha() {
        // The value stays fully opaque (1) unless isScrolledToTop returns true. Only then is it
        // derived from the scroll offset.
        var progress = 1f
        if (isScrolledToTop()) {
            val offset = recyclerView?.computeVerticalScrollOffset() ?: 0
            // Fades in over 120dp of scrolling. At density 3, 120dp is 360px, so an offset of
            // 180px gives 0.5.
            progress = offset * 1F / DensityUtils.dp2px(120f)
        }
        // Caps the value at 1 so scrolling past 120dp cannot push alpha or the color blend out of
        // range.
        progress = progress.coerceAtMost(1f)
        maskView?.alpha = progress
        titleView?.alpha = progress

        val color = argbEvaluator.evaluate(progress, Color.WHITE, Color.BLACK) as Int
        // Near the top, the tint is removed entirely so the icons keep their own colors instead of
        // a near-white blend.
        if (progress < 0.05) {
            backView?.colorFilter = null
            shareView?.colorFilter = null
        } else {
            backView?.setColorFilter(color)
            shareView?.setColorFilter(color)
        }
    }

    private val musicRequestCallback: BaseResponseCallback<MusicBean> =
        object : BaseResponseCallback<MusicBean>() {
            override fun handleResponseSuccess(musicBean: MusicBean?, cache: Boolean) {
                super.handleResponseSuccess(musicBean, cache)
                // The UI work is posted to the fragment's handler instead of running inside the
                // network callback.
                handler.post { onSuccessUi(musicBean) }
            }

            private fun onSuccessUi(bean: MusicBean?) {
                activitySafely ?: return
                // A null bean leaves the title, the header and pendingCount unchanged.
                if (bean == null) return
                titleView?.text = bean.musicName
                // Replaces the bean passed in through arguments with the fetched detail, which
                // bindMusic and the click handlers read from then on.
                musicBean = bean
                onRequestFinished()
                updateHeaderState()
            }

            override fun handleResponseFailure(responseBean: ResponseBean) {
                super.handleResponseFailure(responseBean)
                handler.post { onFailureUi(responseBean) }
            }

            private fun onFailureUi(responseBean: ResponseBean) {
                if (activitySafely == null) {
                    return
                }
                val msg = responseBean.msg
                // The server message takes priority. The network toast appears only when there is
                // no message and the device is offline.
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.showShortToast(msg)
                } else if (!NetworkUtils.isConnected(BaseApplication.getApplication())) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                }
                onRequestFinished()

                // The 15000003 error code closes the whole screen after the failure is counted.
                if (responseBean.error_code == 15000003L) {
                    activity?.finish()
                }
            }
        }

    private fun onRequestFinished() {
        // Stops the spinner once the count reaches zero or below. For example, 2 drops to 1 after
        // the feed answers and to 0 after the music detail, and only then does refreshing stop.
        if (pendingCount.decrementAndGet() <= 0) {
            refreshLayout?.isRefreshing = false
        }
    }

    /**
     * 释放音乐播放器
     */
    fun releaseMusicPlayer() {
        musicPlayer?.releasePlayer()
    }

    private inner class MusicInfoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val bgView: ImageView = itemView.findViewById(R.id.iv_bg)
        private val coverView: ImageView = itemView.findViewById(R.id.iv_cover)
        private val playStateView: ImageView = itemView.findViewById(R.id.iv_play_state)
        private val musicNameView: TextView = itemView.findViewById(R.id.tv_music_name)
        private val singerView: TextView = itemView.findViewById(R.id.tv_singer)
        private val viewCountView: TextView = itemView.findViewById(R.id.tv_view_count)
        /**
         * Transformations are built once per holder and reused on every bind. The blur uses radius
         * argument 25.
         */
        private val blurTransform: BlurTransformation = BlurTransformation(25)
        /**
         * The cover is cropped to a circle and given a 4dp border with color 0x26ffffff.
         */
        private val roundTransform: MultiTransformation<Bitmap?> = MultiTransformation(
            CircleCrop(),
            CircleBorderTransformation(DensityUtils.dp2px(
                4f), 0x26ffffff, true))

        init {
            // Both views share the fragment's click listener, which tells them apart by view id.
            singerView.setOnClickListener(clickListener)
            playStateView.setOnClickListener(clickListener)
        }

        fun bindMusic(musicBean: MusicBean) {
            musicNameView.text = musicBean.musicName
            singerView.text = musicBean.singer
            if (musicBean.user != null) {
                // The 16dp arrow appears only when the music has a user, which is the same
                // condition the singer click needs.
                val drawable = resources.getDrawable(R.drawable.community_icon_music_name_arrow)
                drawable.setBounds(0,
                                   0,
                                   DensityUtils.dp2px(16f),
                                   DensityUtils.dp2px(16f))
                singerView.setCompoundDrawables(null, null, drawable, null)
            } else {
                singerView.setCompoundDrawables(null, null, null, null)
            }

            viewCountView.text = getString(R.string.community_music_feed_view_count,
                                           NumberFormatter.formatCountWithPlus(
                                               musicBean.viewCount))
            val thumbnail = musicBean.thumbnail
            // Without a thumbnail, a fixed gray background and the default cover are shown and no
            // image is loaded.
            if (TextUtils.isEmpty(thumbnail)) {
                bgView.setBackgroundColor(Color.rgb(206, 208, 212))
                coverView.setImageResource(R.drawable.community_icon_default_music_cover)
            } else {
                context?.let {
                    // The same thumbnail is loaded twice, once as the circular cover and once
                    // blurred as the header background.
                    GlideRequestsFactory.with(it).load(thumbnail)
                        .placeholder(R.drawable.community_icon_default_music_cover)
                        .transform(roundTransform).into(coverView)
                    GlideRequestsFactory.with(it).load(thumbnail).transform(
                        blurTransform).into(bgView)
                }
            }
            // Sets the icon from the current player state, so rebinding the header keeps it in
            // step with playback.
            applyPlayIcon(playStateView, isMusicPlaying())
        }

        fun getPlayStateView(): ImageView {
            return playStateView
        }
    }

    inner class FeedEventSubscriber {
        /**
         * Priority 1 and main-thread delivery. Events that arrive before the adapter exists are
         * ignored.
         */
        @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
        fun onFeedEvent(event: FeedEvent) {

            if (adapter == null) {
                return
            }

            // Event type 4 carries a follow change, which is passed to the presenter without any
            // feed lookup.
            if (event.eventType == 4) {
                val followBean = event.followBean
                if (followBean != null) {
                    feedController?.onFollowChanged(followBean)
                }
                return
            }

            val feedId = event.feedId ?: return
            if (TextUtils.isEmpty(feedId)) {
                return
            }
            val feedBeanPair = feedController?.findFeedById(feedId)
            val feedBean = feedBeanPair?.first
            // Index of the matched bean in the list, or -1 if it is not found or there is no
            // presenter.
            val pos = feedController?.dataList?.indexOf(feedBean) ?: -1
            if (feedBean != null) {
                when (event.eventType) {
                    1 -> {
                        // Event type 1 removes the feed. The notified row is shifted by the
                        // header, and the empty state appears when the last feed is gone.
                        feedController?.dataList?.removeAt(pos)
                        adapter?.notifyItemRemoved(pos + getHeaderOffset())
                        if (feedController?.dataList?.isEmpty() == true) {
                            showEmptyState()
                        }
                    }

                    2 -> {
                        // Event type 2 copies the like state into the bean without notifying the
                        // adapter, so the row shows it on its next bind.
                        feedBean.is_liked = event.is_liked
                        feedBean.like_count = event.like_count
                    }

                    else -> {
                    }
                }

            }
        }
    }

}
