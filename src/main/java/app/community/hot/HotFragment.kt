/*
 * Shows a pull-to-refresh list of mixed recommended items (feeds, landmarks, topics, web links,
 * ads, tags and a location-permission prompt) whose backing list is owned by a HotFeedPresenter.
 * The fragment asks the presenter to load, refresh or page, and the presenter answers through
 * HotDataCallback into onDataLoaded or onResponseReceived, which update the adapter and the
 * loading UI. Visibility, tracked in visible2 through onLoadingChanged, decides whether a refresh
 * runs now or is deferred with refreshOnResume, and it also starts and stops exposure and page
 * reporting. Clicks are routed by item_type in handleItemClick, and a timed guide mask can
 * highlight the first item. Adapter positions differ from list indexes by the header count.
 */
package app.community.hot

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.renvozo.account.AccountFlags
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.business.ads.meitu.MtbAdLinkUtils
import com.renvozo.community.ui.redpacket.redpacket.login.ActiveRedPacketController
import com.renvozo.event.CloseMainTopLayoutEvents
import com.renvozo.event.CountEvent
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.context.PermissionCompatActivity
import com.renvozo.library.uxkit.dialog.SecureAlertDialog
import com.renvozo.community.album.widget.SecurePopupWindow
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.AbstractVideoFeedFragment
import com.renvozo.mtcommunity.common.HotFeedPresenter
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.HotBean
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.DetailViewPagerFragment
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.homepager.controller.DislikeHandler
import com.renvozo.mtcommunity.homepager.fragment.MomentFragment
import com.renvozo.mtcommunity.homepager.widget.FeedMaskView
import com.renvozo.mtcommunity.landmark.activity.CommunityCityLandmarkActivity
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkActivity
import com.renvozo.mtcommunity.publish.manage.PublishScheduleView
import com.renvozo.mtcommunity.search.activity.CommunitySearchActivity
import com.renvozo.mtcommunity.tag.CommunityTagActivity
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.RefreshTipsView
import com.renvozo.mtcommunity.widget.player.AudioControlTextview
import com.renvozo.mtcommunity.widget.viewholder.AdsItemHolder
import com.renvozo.mtxx.global.config.AppConfig
import ads.analytics.MacroReplaceManager
import api.requests.FeedListApi
import app.ads.download.AdDownloadHelper
import app.home.HomeTopConfig
import app.home.TopViewFinishEvent
import app.home.event.SelectInterestEvent
import app.home.event.ShowMaskEvent
import app.home.tab.FeedCallback
import app.home.tab.FeedScrollHelper
import app.home.tab.HomeTabBadge
import app.launch.HomeStyleHelper
import app.model.CursorState
import app.net.params.ScrollToTopHelper
import app.prefs.PreferenceUtils
import display.DensityUtils
import app.webhandler.CommandDispatcher
import analytics.report.ReportHelper
import analytics.report.StatisticsManager
import geometry.IntPair
import kotlinx.android.synthetic.main.community_fragment_hot.*
import model.FancyCarpClickEvent
import model.ListScrolledEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import push.notify.BadgeHelper
import toast.ToastUtil
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * Fragment for the recommended list; it also receives feed callbacks such as likes, deletions and
 * blacklist changes, and handles clicks on the intercept views.
 */
class HotFragment : AbstractVideoFeedFragment(), FeedCallback, View.OnClickListener {

    /**
     * Last first-visible-position seen when scrolling went idle or settling. It starts at -1, so
     * the first reading of 0 or more gives a product of 0 or less and posts a ScrollEvent.
     */
    private var lastScrollY = -1
    /**
     * When non-null, each item click records a scroll offset that onResume uses to scroll back.
     */
    private var scrollHelper: FeedScrollHelper? = null
    /**
     * Day-level format that isDateChanged uses to compare two timestamps; it is assigned in init.
     */
    private val dateFormat: SimpleDateFormat
    /**
     * Used only for the realtime recommendation request after a feed click.
     */
    private val feedRepository: FeedListApi
    /**
     * Handles long-press dislike; it is created in onCreate.
     */
    private var feedController: DislikeHandler? = null
    /**
     * Raw adapter position of the last click, with headers included. onActivityResult converts it
     * back to a list index to match a deleted feed.
     */
    private var clickedPosition: Int = 0
    /**
     * 最近一次加载是否为刷新
     */
    private var dataLoaded: Boolean = false

    /**
     * When true, a pull refresh posts CloseMainTopLayoutEvents before it starts.
     */
    val isNetworkPending: Boolean
        get() = pendingReport

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventTopViewFinish(event: TopViewFinishEvent) {
    }

    /**
     * Builds the exposure helper, which maps adapter positions to list indexes by subtracting
     * getHeaderOffset. For example, adapter position 3 becomes index 2 with the old-style header
     * and stays 3 on the new home page. It must run after the list view exists; onViewCreated
     * calls it last among the setup steps.
     */
    private fun setupExposeHelper() {
        exposeHelper = ListDataExposeHelper.create(null, recyclerView, object : ListDataExposeHelper.ExposeDataHolder {
            override fun getListIndex(position: Int): Int {
                return position - getHeaderOffset()
            }

            override fun getBeans(): List<ExposableBean>? {
                return if (presenter != null) {
                    presenter!!.getHotBeanList() as List<ExposableBean>?
                } else {
                    null
                }
            }
        })
        // The main tab bar, if the host activity has one, is passed to the helper as its block
        // view.
        val activity = activity
        if (activity != null) {
            val topView = activity.findViewById<View>(R.id.rg_main_tab)
            if (topView != null) {
                exposeHelper?.setBlockView(topView)
            }
        }
        // The presenter gets the same helper instance so that both sides report against one
        // exposure state.
        presenter?.setExposeHelper(exposeHelper)
    }

    /**
     * Wires up the pull-to-refresh handler, the load-more hook and a scroll listener that can
     * start a pending auto refresh once the list reaches the top.
     */
    private fun setupRefreshListeners() {
        refreshLayout?.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                if (isNetworkPending) {
                    CloseMainTopLayoutEvents.post()
                }
                // Keeps the time of the previous refresh before overwriting it, so isDateChanged
                // compares the previous refresh day with today. For example, a previous refresh at
                // 23:50 yesterday and a pull at 00:05 gives true.
                previousRefreshTime = getLastRefreshTime()
                lastRefreshTime = System.currentTimeMillis()
                if (recyclerView != null) {
                    recyclerView?.showLoadMoreError()
                }
                // Clears the presenter's paging state before the new request is issued.
                if (presenter != null) {
                    presenter!!.reset()
                }
                // Page location label: "1" or "2" on the new home page depending on
                // FeedEventReporter.enabled, otherwise "hot_1". The same expression is repeated in
                // several methods and must stay in sync.
                val pageLocation = if (HomeStyleHelper.shouldUseNewHomePage()) if (FeedEventReporter.enabled) "1" else "2" else "hot_1"
                var traceId: String? = null
                val dateChanged = isDateChanged()
                // User-driven refresh, meaning neither a deferred nor an initial load.
                // FeedEventReporter.sequence 1, 2 and 3 select trigger codes "2.0", "0.2" and
                // "0.3" and are reset to 0 so the next pull is not misattributed. A home-tab tap
                // reports "0.1" and a plain pull reports "0.0"; each branch also sends the
                // matching refresh-method label.
                if (!refreshOnResume && !initialLoad) {
                    if (FeedEventReporter.sequence == 1) {
                        traceId = FeedEventReporter.reportRefreshFeed(this@HotFragment.hashCode(), "2.0", pageLocation, "0", FeedEventReporter.SpmIndexState.pendingIndex, HomeTabBadge.getExpand(), dateChanged)
                        FeedEventReporter.SpmIndexState.commitPending()
                        FeedEventReporter.sequence = 0
                        val eventParams = HashMap<String, String>(1)
                        eventParams["刷新方式"] = "back键"
                        EventReporter.onEvent("home_hotrefresh", eventParams)
                    } else if (FeedEventReporter.sequence == 2) {
                        traceId = FeedEventReporter.reportRefreshFeed(this@HotFragment.hashCode(), "0.2", pageLocation, "0", FeedEventReporter.SpmIndexState.pendingIndex, HomeTabBadge.getExpand(), dateChanged)
                        FeedEventReporter.SpmIndexState.commitPending()
                        FeedEventReporter.sequence = 0
                        val eventParams = HashMap<String, String>(1)
                        eventParams["刷新方式"] = "点击tab名称"
                        EventReporter.onEvent("home_hotrefresh", eventParams)
                    } else if (FeedEventReporter.sequence == 3) {
                        traceId = FeedEventReporter.reportRefreshFeed(this@HotFragment.hashCode(), "0.3", pageLocation, "0", FeedEventReporter.SpmIndexState.pendingIndex, HomeTabBadge.getExpand(), dateChanged)
                        FeedEventReporter.SpmIndexState.commitPending()
                        FeedEventReporter.sequence = 0
                        val eventParams = HashMap<String, String>(1)
                        eventParams["刷新方式"] = "蒙层引导"
                        EventReporter.onEvent("home_hotrefresh", eventParams)
                    } else if (fromHomeTab) {
                        traceId = FeedEventReporter.reportRefreshFeed(this@HotFragment.hashCode(), "0.1", pageLocation, "0", FeedEventReporter.SpmIndexState.pendingIndex, HomeTabBadge.getExpand(), dateChanged)
                        val eventParams = HashMap<String, String>(1)
                        eventParams["刷新方式"] = "点击首页icon"
                        EventReporter.onEvent("home_hotrefresh", eventParams)
                    } else {
                        traceId = FeedEventReporter.reportRefreshFeed(this@HotFragment.hashCode(), "0.0", pageLocation, "0", FeedEventReporter.SpmIndexState.pendingIndex, HomeTabBadge.getExpand(), dateChanged)
                        val eventParams = HashMap<String, String>(1)
                        eventParams["刷新方式"] = "下拉"
                        EventReporter.onEvent("home_hotrefresh", eventParams)
                    }
                    // Cleared so that a later plain pull is reported as "0.0" instead of as a
                    // home-tab tap.
                    fromHomeTab = false
                    FeedEventReporter.SpmIndexState.commitPending()
                    presenter?.setTraceId(traceId)
                    presenter?.refresh(false)
                } else {
                    traceId = FeedEventReporter.reportRefreshFeed(this@HotFragment.hashCode(), "3.0", pageLocation, "0", -1, false, dateChanged)
                    presenter?.setTraceId(traceId)
                    presenter?.refresh(true)
                }
                // Cleared after either branch so that onResume or onLoadingChanged does not start
                // the same deferred refresh again.
                refreshOnResume = false
            }
        })
        recyclerView?.setLoadMoreListener { loadMoreData() }
        // A pending auto refresh fires once the list can no longer scroll up. Starting a drag
        // cancels it, so a user who scrolls away is not pulled back into a refresh.
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!autoRefreshPending) {
                    return
                }
                if (!recyclerView.canScrollVertically(-1) && refreshLayout != null) {
                    refreshLayout?.setRefreshing(true)
                    autoRefreshPending = false
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && autoRefreshPending) {
                    autoRefreshPending = false
                }
            }
        })
    }

    /**
     * Set when a refresh was wanted while the page was hidden or paused. onResume and
     * onLoadingChanged consume it, and the pull handler reads it to choose the automatic branch.
     */
    private var refreshOnResume: Boolean = false

    /**
     * Time of the refresh before the latest one; isDateChanged reads it.
     */
    private var previousRefreshTime = 0L

    /**
     * When true, the next manual refresh is reported as a home-tab tap, and the pull handler then
     * clears it.
     */
    private var fromHomeTab = false

    /**
     * Whether exposure reporting has started for the current visible period. onDataLoaded resets
     * it when a refresh arrives while hidden, so that onResume reports again.
     */
    private var exposeStarted: Boolean = false

    /**
     * Visibility as last delivered to onLoadingChanged. canLoadMore returns exactly this flag.
     */
    private var visible2: Boolean = false

    /**
     * True from onCreate until the first onDataLoaded; refreshHotList also sets it from its
     * argument. While it is true, the pull handler takes the automatic "3.0" branch.
     */
    private var initialLoad: Boolean = false

    /**
     * Persisted under "hot_refresh_time" in onDestroy and restored in onCreate, so it survives
     * recreation.
     */
    private var lastRefreshTime: Long = 0
    private var presenter: HotFeedPresenter? = null
    private var autoRefreshPending: Boolean = false
    private var pendingReport: Boolean = false
    private var refreshLayout: PullToRefreshLayout? = null
    private var refreshTips: RefreshTipsView? = null
    /**
     * Mirrors the last value passed to onHiddenChanged.
     */
    private var hiddenFlag = true
    /**
     * Present only when the stub was inflated in onViewCreated, which happens only when the home
     * top is not expanded.
     */
    private var publishScheduleView: PublishScheduleView? = null
    private var exposeHelper: ListDataExposeHelper? = null

    /**
     * Guide mask popup; onDestroy dismisses it if it is still set.
     */
    private var maskPopup: SecurePopupWindow? = null

    /**
     * Converts an adapter position to a list index by removing headers, and returns -1 for a
     * header row. With one header, position 0 gives -1 and position 3 gives 2; with no headers the
     * value is unchanged.
     */
    private fun toDataPosition(position: Int): Int {
        val recyclerView = recyclerView
        return if (recyclerView == null || recyclerView.headerCount <= 0) {
            position
        } else {
            if (position < recyclerView.headerCount) {
                return -1
            }
            position - recyclerView.headerCount
        }
    }

    /**
     * Runs 200 ms after view creation. It starts the first load only if the activity is still
     * there, nothing is loading or refreshing, and the list is still empty, so it does not
     * duplicate a load that is already under way.
     */
    private fun scheduleStatsRefresh() {
        handler.postDelayed({
            if (activitySafely == null) {
                return@postDelayed
            }
            if (presenter != null && !presenter!!.isLoading && (refreshLayout == null || !refreshLayout!!.isRefreshing) && presenter!!.getHotBeanList().isEmpty()) {
                if (refreshLayout != null) {
                    refreshLayout!!.showRefreshing()
                }
                // Same bookkeeping as in the pull handler, so isDateChanged compares against the
                // refresh before this one.
                previousRefreshTime = lastRefreshTime
                lastRefreshTime = System.currentTimeMillis()
                val pageLocation = if (HomeStyleHelper.shouldUseNewHomePage()) if (FeedEventReporter.enabled) "1" else "2" else "hot_1"
                val traceId = FeedEventReporter.reportRefreshFeed(this@HotFragment.hashCode(), "3.0", pageLocation, "0", -1, false, isDateChanged())
                presenter!!.setTraceId(traceId)
                presenter!!.load()
            }
        }, 200)
    }

    /**
     * Returns the first visible position that the idle and settling scroll handler compares across
     * events.
     */
    fun computeScrollDelta(): Int {
        return HomeTabBadge.getFirstVisiblePosition(recyclerView)
    }

    /**
     * Does not page while a request is in flight or while the list is empty, since an empty list
     * has nothing to page from. It reports trigger "1.0" and, unlike the pull handler, calls no
     * reset() before refresh(false).
     */
    private fun loadMoreData() {
        if (presenter?.isLoading == true || presenter?.getHotBeanList().isNullOrEmpty()) {
            return
        }
        val pageLocation = if (HomeStyleHelper.shouldUseNewHomePage())
            if (FeedEventReporter.enabled) "1" else "2" else "hot_1"
        val traceId = FeedEventReporter.reportRefreshFeed(this.hashCode(),
                "1.0",
                pageLocation,
                "0",
                FeedEventReporter.SpmIndexState.pendingIndex,
                HomeTabBadge.getExpand(), isDateChanged())
        FeedEventReporter.SpmIndexState.commitPending()
        presenter?.setTraceId(traceId)
        presenter?.refresh(false)
        // Lets the tab badge react to paging, but only when that feature is enabled.
        if (HomeTabBadge.isEnabled) {
            EventBus.getDefault().post(HomeTabBadge.FeedLoadMoreEvent())
        }
    }

    fun getLastRefreshTime(): Long {
        return lastRefreshTime
    }

    /**
     * A normal tap; only the guide mask passes fromMaskView as true.
     */
    protected override fun onItemClickAt(view: View, position: Int) {
        handleItemClick(view, position, false)
    }

    /**
     * 画面点击处理
     *
     * @param view
     * @param element      位置
     * @param fromMaskView 是否从蒙层过来
     */
    private fun handleItemClick(
            view: View,
            element: Int,
            fromMaskView: Boolean
    ) {
        // The element parameter is an adapter position. A tap on the search header at position 0
        // opens search and stops there. Every other tap is converted to a list index, reported,
        // and dispatched by item_type.
        var position = element
        HomeStyleHelper.isCommunityForceClosed = true
        // Stored before any early return so that onActivityResult can find the tapped row after a
        // detail screen reports a deletion.
        clickedPosition = element
        val recyclerView = recyclerView
        if (recyclerView != null) {
            if (recyclerView.headerCount > 0 && position == 0 && recyclerView.getHasSearchHeader()) {
                CommunityStaticsticsHelper.reportCommunityHomePageClick(104)
                val activity = activity
                if (activity != null) {
                    CommunitySearchActivity.startSearchActivity(activity, 0)
                }
                return
            }
        }
        position = toDataPosition(position)
        if (position < 0) {
            return
        }
        val bean = presenter?.getHotBeanList()?.get(position)
        val report = bean?.report
        // Any bean that carries a report gets a click report. The event id and type depend on the
        // kind: item_type 8 gives "11000"/"3", a video ad of type 4 gives "11000"/"1", a
        // text-and-picture ad gives the cover code, and anything else gives the download code.
        if (bean != null && report != null) {
            var reportEventId: String
            var eventType: String
            when {
                bean.item_type == 8 -> {
                    reportEventId = "11000"
                    eventType = "3"
                }
                bean.item_type == 4 && bean.adsBean.isVideo -> {
                    reportEventId = "11000"
                    eventType = "1"
                }
                bean.adsBean != null && bean.adsBean.isTextAndPicStyle -> {
                    reportEventId = AdsItemHolder.eventCodeCover
                    eventType = "1"
                }
                else -> {
                    reportEventId = AdsItemHolder.eventCodeDownload
                    eventType = "1"
                }
            }
            report.event_id = reportEventId
            report.event_type = eventType
            ReportHelper.reportClick(report, bean.tracking)
        }
        val category = if (HomeStyleHelper.shouldUseNewHomePage())
            if (FeedEventReporter.enabled) "1" else "2" else "hot_1"
        // Out segments use a 1-based position, so list index 0 is sent as "1".
        PageTracker.getInstance().setOutSegments(category, (position + 1).toString())
        // feed
        if (bean != null && bean.item_type == 1) {
            val feedBean = bean.feedBean
            val activeAid = if (HomeStyleHelper.shouldUseNewHomePage())
                ActiveRedPacketController.getInstance().activeAid else 0
            val user = feedBean.user
            if (CommonConfigUtil.isVideoWithFlag(feedBean, 1)) {
                ImageDetailActivity.startVideoDetailActivityForResult(this, feedBean, 1, getString(R.string.meitu_app__member_recommend), 15, activeAid)
            } else {
                ImageDetailActivity.startDetailActivityForResult(this, 1, view, feedBean, 1, getString(R.string.meitu_app__member_recommend), 15, activeAid)
            }
            CommunityStaticsticsHelper.reportFeedClick(bean.feedBean, position + 0)
            FeedEventReporter.reportShadowThumbnailClick(feedBean, category, (position + 1).toString(), fromMaskView)
            if (HomeStyleHelper.shouldUseNewHomePage()) {
                val eventParams = HashMap<String, String>(1)
                eventParams["分类"] = "0"
                EventReporter.onEvent("home_hotclick", eventParams)
            }
            // A treasure mark is cleared on the first open, and the whole list is rebound to drop
            // it from the view.
            if (feedBean.treasure == 1) {
                feedBean.treasure = 0
                adapter?.notifyDataSetChanged()
            }
            // When realtime recommendation is enabled, the first returned feed is inserted right
            // after the tapped one with relationship_type 1. The adapter index adds the search
            // header: list index 3 is inserted at 4 and notified at 5 when the header exists, and
            // at 4 otherwise.
            if (AppConfig.isFeedRecommendEnabled()) {
                feedRepository.userRealtimeRecommend(
                        feedBean.feed_id,
                        object : BaseResponseCallback<FeedBean>() {
                            override fun handleResponseList(
                                    responseList: List<FeedBean>?, hasNoMore: Boolean) {
                                if (responseList == null) {
                                    return
                                }
                                val bean = responseList.firstOrNull() ?: return
                                val bean1 = HotBean()
                                bean1.item_type = 1
                                bean1.feedBean = bean
                                bean1.feedBean.relationship_type = 1
                                if (null != presenter) {
                                    val hotData = presenter!!.getHotBeanList()
                                    if (null != hotData) {
                                        hotData.add(position + 1, bean1)
                                    }
                                }
                                this@HotFragment.recyclerView?.post {
                                    adapter?.notifyItemInserted(position + (if (this@HotFragment.recyclerView?.getHasSearchHeader() == true) 2 else 1))
                                }
                            }
                        })
            }
        } else if (bean != null && bean.item_type == 6) {
            // Landmark item: type 2 opens the city page and type 1 opens a single landmark; other
            // types open nothing. A missing landmark returns early and skips the scroll-offset
            // bookkeeping at the end.
            val landmarkBean = bean.landmarkBean
                    ?: return
            if (landmarkBean.type == 2) {
                CommunityStaticsticsHelper.reportLandmarkClick(landmarkBean, "1")
                val activity = activity
                if (activity != null) {
                    CommunityCityLandmarkActivity.start(activity, landmarkBean.landmark_id, landmarkBean.name)
                }
            } else if (landmarkBean.type == 1) {
                CommunityStaticsticsHelper.reportLandmarkClick(landmarkBean, "1")
                val activity = activity
                if (activity != null) {
                    startActivity(CommunityLandmarkActivity.createIntentFromBean(activity, landmarkBean))
                }
            }
        } else if (bean != null && bean.item_type == 100) {
            // Location-permission prompt row; it receives the list index so that the dialog can
            // remove this row.
            showLocationPermissionDialog(position)
        } else if (bean != null && bean.item_type == 2) {
            // Topic item: reports the click, opens the topic page by name and reports the 1-based
            // position.
            StatisticsTopicBean.statisticClickTopic(bean.topicBean.topic_name, bean.topicBean.topic_id.toString(), "1")
            val activity = activity
            if (activity != null) {
                val topicTitle = bean.topicBean.topic_name
                startActivity(CommunityTopicsActivity.createTopicIntent(activity, topicTitle))
            }
            FeedEventReporter.reportTopicClick(bean.topicBean.topic_name,
                    bean.topicBean.topic_id.toString(),
                    if (FeedEventReporter.enabled) "1" else "2",
                    (position + 1).toString())
            if (HomeStyleHelper.shouldUseNewHomePage()) {
                val eventParams = HashMap<String, String>(1)
                eventParams["分类"] = "0"
                EventReporter.onEvent("home_hotclick", eventParams)
            }
        } else if (bean != null && bean.item_type == 3) {
            // Web item: the command dispatcher gets the first chance at the URL. Only if it
            // declines and the URL starts with "http" is the in-app web view opened. The click
            // statistics are sent either way.
            val schema = bean.hotH5Bean.url
            if (!CommandDispatcher.handleCommandUrl(activitySafely, schema)) {
                if (schema.startsWith("http")) {
                    val intent = Intent(context, WebviewH5Activity::class.java)
                    intent.putExtra("EXTRA_ONLINE_HTML_FILE", schema)
                    intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
                    context?.startActivity(intent)
                }
            }
            val extraParams = JsonObject()
            extraParams.addProperty("h5_id", bean.hotH5Bean.h5_id)
            extraParams.addProperty("from", 1)
            StatisticsManager.getInstance().onEvent("h5/click", extraParams)
            if (HomeStyleHelper.shouldUseNewHomePage()) {
                val eventParams = HashMap<String, String>(1)
                eventParams["分类"] = "0"
                EventReporter.onEvent("home_hotclick", eventParams)
            }
        } else if (bean != null && bean.item_type == 4) {
            //ads
            val ad = bean.adsBean
            // The exposure count is sent plus one, so an item exposed once reports 2.
            FeedEventReporter.reportThumbnailClickById(
                    ad.id,
                    2,
                    bean.exposeInfo.mExposeTimes + 1,
                    category,
                    (position + 1).toString())

            // If the ad names a package that can be installed or launched, that action replaces
            // opening the link and returns early, which also skips the scroll bookkeeping.
            val downloadAndPackage = AdDownloadHelper.parseDownloadAndPackage(ad)
            if (!TextUtils.isEmpty(downloadAndPackage?.second)) {
                if (AdDownloadHelper.installOrLaunch(downloadAndPackage?.second!!)) {
                    return
                }
            }
            // Otherwise system-info macros in the SDK link are replaced before the link is opened.
            val uri = Uri.parse(MacroReplaceManager.replaceSystemInfo2(ad.cover_link.getSdk_url()))
            MtbAdLinkUtils.launchByUri(context, uri, ReportHelper.toAdParams(bean.report), view)
        } else if (bean != null && bean.item_type == 7) {
            // Tag item: reports the click with source 4 and opens the tag page.
            val tagBean = bean.tagBean
            StatisticsTagBean.statisticClickTag(tagBean.getTagId(), tagBean.tagName, 4)
            FeedEventReporter.reportTagClick(tagBean.tagName)
            val activity = activity
            if (activity != null) {
                startActivity(CommunityTagActivity.createIntent(activity, tagBean))
            }
        } else if (bean != null && bean.item_type == 8) {
            //ads
            FeedEventReporter.reportThumbnailClickById(
                    bean.adsBean.id,
                    3,
                    bean.exposeInfo.mExposeTimes + 1,
                    category,
                    (position + 1).toString())

            val activity = activity
            if (activity != null) {
                ImageDetailActivity.startDetailActivityForAd(activity,
                        bean.adsBean.id,
                        bean.report,
                        1)
            }
        }
        // Records how far the tapped row sits below the list's top padding, minus 1 dp, so
        // onResume can bring it back to the top. For example, top 500 px, padding 24 px and 1 dp
        // of 3 px give an offset of 473.
        if (scrollHelper != null) {
            scrollOffset = (view.top
                    - resources.getDimension(R.dimen.community_feed_top_padding)
                    - DensityUtils.dpToPxInt(1f)).toInt()
            pendingScrollBack = true
        }
    }

    /**
     * onResume scrolls by this amount when pendingScrollBack is set and the amount exceeds
     * getSpacing().
     */
    private var scrollOffset = 0
    private var pendingScrollBack: Boolean = false
    /**
     * Together with highlightFeedId, this lets bindItemViewHolder highlight the first row once if
     * it carries that feed id.
     */
    private var highlightPending: Boolean = false
    private var highlightFeedId: String? = null
    /**
     * Tag value put on the root view in onCreateView.
     */
    private var viewTag: Int = 0

    /**
     * Removes a list index and notifies the adapter one row later for the header. Index 2 is
     * removed from the list and adapter row 3 is notified.
     */
    private fun removeItemAt2(position: Int) {
        presenter?.getHotBeanList()?.removeAt(position)
        adapter?.notifyItemRemoved(position + 1)
    }

    /**
     * Scrolls so that the given position sits d pixels from the top; a negative d moves it above
     * the edge.
     */
    private fun scrollToOffset(pos: Int, d: Int) {
        val layoutManager = layoutManager
        layoutManager?.scrollToPositionWithOffset(pos, d)
    }

    /**
     * The dialog cannot be cancelled, so one of its buttons must be chosen. Both buttons save the
     * check time. Only the settings button also removes the prompt row at the given list index.
     */
    private fun showLocationPermissionDialog(position: Int) {
        if (context == null) {
            return
        }
        val dialog = SecureAlertDialog(context!!)
        dialog.setTitle(R.string.request_permission_title)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.getApplication().resources.getString(R.string.request_permission_go_to_setting)) { dialog1, which ->
            PermissionCompatActivity.openAppSetting(activity!!)
            if (presenter != null) {
                presenter?.saveLocationCheckTime()
                removeItemAt2(position)
            }
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, BaseApplication.getApplication().getResources().getString(R.string.request_permission_deny)) { dialog12, which -> presenter?.saveLocationCheckTime() }
        dialog.setMessage(BaseApplication.getApplication().getResources().getString(R.string.community_hot_notify_location_permission))
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Starts a refresh by scrolling to the top and showing the refreshing state. If a refresh is
     * already showing, it posts IntPair(1, 0) instead and does not restart. It does nothing while
     * there is no list view. Passing true sets initialLoad, so the pull handler takes the
     * automatic branch.
     */
    fun refreshHotList(isRefresh: Boolean) {
        if (recyclerView == null) {
            return
        }
        if (refreshLayout?.isRefreshing == true) {
            EventBus.getDefault().post(IntPair(1, 0))
        }
        initialLoad = isRefresh
        if (refreshLayout != null && refreshLayout!!.isRefreshing != true) {
            ScrollToTopHelper.scrollToTop(recyclerView)
            refreshLayout?.isRefreshing = true
        }
    }

    /**
     * Compares the yyyy-MM-dd day of previousRefreshTime with today. Because previousRefreshTime
     * starts at 0 (1970-01-01), the first check returns true.
     */
    private fun isDateChanged(): Boolean {
        return !TextUtils.equals(dateFormat.format(Date(previousRefreshTime)),
                dateFormat.format(Date()))
    }

    /**
     * View type -1 is the search header built in createViewHolder, and it spans the full width.
     */
    protected override fun isFullSpan(position: Int): Boolean {
        return getItemType(position) == -1
    }

    /**
     * Landmarks with ui_type 2 are mapped to view type 10 so they use a separate layout, and a
     * missing bean maps to 0. In the old style, an empty list also gives 0.
     */
    protected override fun getItemType(position: Int): Int {
        if (HomeStyleHelper.shouldUseNewHomePage()) {
            val hotBeanList = presenter?.getHotBeanList()
            val hotBean = hotBeanList?.get(position)
            val itemType = if (hotBean?.item_type == 6 &&
                    hotBean.landmarkBean.ui_type == 2) 10 else hotBean?.item_type
            return itemType ?: 0
        }
        return if (presenter?.getHotBeanList() == null || presenter?.getHotBeanList()!!.isEmpty()) {
            0
        } else {
            val bean = presenter?.getHotBeanList()!![position]
            val itemType = if (bean.item_type == 6 &&
                    bean.landmarkBean.ui_type == 2) 10 else bean.item_type
            itemType ?: 0
        }
    }

    /**
     * With at least one row, scrolls to the top and tries to show the mask 300 ms later, after the
     * scroll settles. Otherwise it sets pendingMask so that onDataLoaded retries after the data
     * arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showMask(event: ShowMaskEvent) {
        if (recyclerView != null && presenter!!.dataList.size >= 1) {
            ScrollToTopHelper.scrollToTop(recyclerView)
            if (recyclerView != null) {
                recyclerView!!.postDelayed({ this.showMaskWhenReady() }, 300)
            }
        } else {
            pendingMask = true
            return
        }
    }

    private var pendingMask = false

    /**
     * A row that is not yet bound leaves the mask pending. A bound row with zero width is skipped
     * without marking it pending.
     */
    private fun showMaskWhenReady() {
        val recyclerView = recyclerView
        val holder = recyclerView?.findViewHolderForAdapterPosition(0)
        if (holder == null) {
            pendingMask = true
        } else if (holder.itemView.width > 0) {
            showFeedMask(holder.itemView)
        }
    }

    /**
     * Builds the full-screen guide popup. The highlight rectangle's top is content height minus
     * fragment height minus border minus bottom bar height plus container top; for example, 2000 -
     * 1700 - 4.5 - 150 + 0 gives 145.5. The item's width and height are padded by the border on
     * both sides. The mask is dropped if its bottom plus 95 dp would reach the bottom bar.
     */
    private fun showFeedMask(itemView: View) {
        pendingMask = false
        val activity = activity
        if (activity == null || activity.isFinishing) {
            return
        }
        val view = view ?: return
        val border = DensityUtils.dpToPx(1.5f)
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
        val height = contentView.height - view.height - border - resources.getDimension(R.dimen.meitu_app__main_bottom_item_height) + recyclerViewContainer.top
        val itemRect = Rect()
        itemView.getGlobalVisibleRect(itemRect)
        // An item whose global left is 0 or less is placed at the list spacing instead.
        val left = (if (itemRect.left <= 0) getSpacing() else itemRect.left) - border
        val itemRight = itemView.width + left + border + border
        val itemTop = height
        val itemBottom = itemView.height + itemTop + border + border
        val feedPosition = RectF(left.toFloat(), itemTop.toFloat(), itemRight.toFloat(), itemBottom.toFloat())
        if (feedPosition.bottom + DensityUtils.dpToPx(95f) > DensityUtils.screenHeight() - resources.getDimension(R.dimen.meitu_app__main_bottom_item_height)) {
            return
        }
        val popupView = LayoutInflater.from(context).inflate(R.layout.popup_window_home_feed_mask, null)
        maskPopup = SecurePopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // On API 22 and up the popup is not confined to the decor, so it can cover the whole
        // window.
        if (Build.VERSION.SDK_INT >= 22) {
            maskPopup?.isAttachedInDecor = false
        }
        layoutMask(popupView, feedPosition)
        // 容器位置变化时重新计算蒙层高亮区域
        val observerListener = ViewTreeObserver.OnGlobalLayoutListener {
            if (feedPosition.top != recyclerViewContainer.top.toFloat()) {
                val newTop = contentView.height - this@HotFragment.view!!.height - border - resources.getDimension(R.dimen.meitu_app__main_bottom_item_height) + recyclerViewContainer.top
                layoutMask(popupView, RectF(feedPosition.left,
                        newTop,
                        feedPosition.right,
                        itemView.height + newTop + border + border))
            }
        }
        recyclerViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(observerListener)
        val onClickDismiss = View.OnClickListener { maskPopup?.dismiss() }
        popupView.findViewById<FeedMaskView>(R.id.feedMaskView).setOnClickListener(onClickDismiss)
        // Tapping the highlight or the tip acts like tapping adapter position 0 with fromMaskView
        // set, then closes the mask.
        val onClickListener = View.OnClickListener {
            handleItemClick(itemView, 0, true)
            maskPopup?.dismiss()
        }
        popupView.findViewById<View>(R.id.clickView).setOnClickListener(onClickListener)
        popupView.findViewById<TextView>(R.id.maskTipView).setOnClickListener(onClickListener)

        // Bounce animation that moves 8 dp up and back each second and repeats until the popup is
        // dismissed.
        val maskAnimation = ObjectAnimator.ofFloat(
                popupView.findViewById<LinearLayout>(R.id.feedMaskAnimView),
                View.TRANSLATION_Y,
                0f,
                -DensityUtils.dpToPx(8f).toFloat(),
                0f)
        maskAnimation.duration = 1000
        maskAnimation.repeatCount = ObjectAnimator.INFINITE
        maskAnimation.start()
        maskPopup?.setOnDismissListener {
            maskAnimation.cancel()
            recyclerViewContainer.viewTreeObserver.removeOnGlobalLayoutListener(observerListener)
        }
        maskPopup?.showAtLocation(contentView, Gravity.NO_GRAVITY, 0, 0)
        // The mask closes by itself after five seconds.
        itemView.postDelayed({ maskPopup!!.dismiss() }, 5000)
        try {
            val info = BaseApplication.getApplication()
                    .packageManager
                    .getPackageInfo(BaseApplication.getApplication().packageName, 0)
            // Records the app version name under "home_mask_showed_version" once the mask has been
            // shown.
            PreferenceUtils.putString2(BaseApplication.getApplication(), "home_mask_showed_version", info.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Places the clickable view exactly over the rectangle using margins and gives the same
     * rectangle to the mask view, which draws the highlight.
     */
    private fun layoutMask(view: View, rectF: RectF) {
        val marginLayout = view.findViewById<View>(R.id.clickView).layoutParams as ViewGroup.MarginLayoutParams
        marginLayout.topMargin = rectF.top.toInt()
        marginLayout.leftMargin = rectF.left.toInt()
        marginLayout.width = rectF.width().toInt()
        marginLayout.height = rectF.height().toInt()
        view.findViewById<View>(R.id.clickView).layoutParams = marginLayout
        view.findViewById<FeedMaskView>(R.id.feedMaskView).rect = rectF
    }

    /**
     * Refreshes right away when visible and resumed; otherwise the refresh is deferred to the next
     * resume or show.
     */
    override fun onLoadComplete() {
        if (canLoadMore() && isResumed) {
            refreshHotList(true)
        } else {
            refreshOnResume = true
        }
    }

    /**
     * Same as onLoadComplete, except that refreshOnResume is also set before an immediate refresh,
     * so the pull handler reports it as an automatic "3.0" refresh.
     */
    override fun onRefresh3() {
        if (canLoadMore() && isResumed) {
            refreshOnResume = true
            refreshHotList(true)
        } else {
            refreshOnResume = true
        }
    }

    protected override fun getDataCount(): Int {
        return if (presenter?.getHotBeanList() != null) presenter?.getHotBeanList()!!.size else 0
    }

    /**
     * Returns the visibility flag set by onLoadingChanged.
     */
    override fun canLoadMore(): Boolean {
        return visible2
    }

    protected override fun getDataList(): List<*>? {
        return presenter?.getHotBeanList()
    }

    /**
     * View type -1 inflates the search header; every other type comes from the base class.
     */
    protected override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        val holder: RecyclerView.ViewHolder?
        if (-1 == viewType) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.community_item_search_header, parent, false)
            holder = HeaderHolder(view)
        } else {
            holder = super.createViewHolder(parent, viewType)
        }
        return holder
    }

    protected override fun getBackgroundColor(): Int {
        return if (HomeStyleHelper.shouldUseNewHomePage()) resources.getColor(R.color.white) else super.getBackgroundColor()
    }

    /**
     * Removes from the list only; unlike removeItemAt2, it does not notify the adapter.
     */
    protected override fun removeItemAt(position: Int) {
        presenter?.getHotBeanList()?.removeAt(position)
    }

    /**
     * Visibility switch; a repeat of the current value is ignored. When shown, it schedules
     * exposure reporting and, if resumed, runs a deferred refresh, starts page tracking in the old
     * style and reports exposure once per visible period. When hidden, it stops page tracking,
     * calls startReport and stops playing videos.
     */
    override fun onLoadingChanged(visible: Boolean) {
        if (visible == canLoadMore()) {
            return
        }
        visible2 = visible
        onHiddenChanged(!visible)
        if (visible2) {
            //世界-榜单 事件统计 PV
            exposeHelper?.scheduleReport()
            if (isResumed) {
                if (refreshOnResume) {
                    refreshHotList(true)
                }
                if (!HomeStyleHelper.shouldUseNewHomePage()) {
                    PageTracker
                            .getInstance()
                            .startPageTrack(activity, 4, "world_hotpage", "world_hotpage", ArrayList())
                }
                if (!exposeStarted) {
                    reportExpose()
                    exposeStarted = true
                }
            }

            // Marks the presenter as needing a refresh whenever the page becomes visible, whether
            // or not it is resumed.
            presenter?.setNeedRefresh(true)
        } else {
            if (!HomeStyleHelper.shouldUseNewHomePage()) {
                PageTracker
                        .getInstance()
                        .stopPageTrack(activity, "world_hotpage", ArrayList())
            }
            exposeHelper?.startReport()
            stopVisibleVideos()
        }
    }

    /**
     * Error path from HotDataCallback.onError. It ends the refreshing and loading indicators. A
     * null bean or a network error shows a toast and, if the list is empty, the error state; other
     * responses with an empty list show the empty state.
     */
    fun onResponseReceived(bean: ResponseBean?) {
        if (activitySafely == null) {
            return
        }
        if (recyclerView != null) {
            recyclerView!!.translationY = 0f
        }
        if (null == bean || bean.isNetworkError) {
            ToastUtil.showResToast(R.string.feedback_error_network)
        }
        refreshLayout?.isRefreshing = false
        recyclerView?.resetLoadingState()
        presenter?.getHotBeanList()?.run {
            if (isEmpty()) {
                if (parentFragment is MomentFragment) {
                    (parentFragment as MomentFragment?)?.checkCurrentItem()
                }
                if (bean == null || bean.isNetworkError) {
                    showErrorState()
                } else {
                    showEmptyState()
                }
            }
            // Clears any waiting guide mask whenever the presenter list exists, because the mask
            // only waits for data.
            pendingMask = false
        }
    }

    /**
     * Passes the dislike handler a 1-based list position: adapter 3 gives "3" with the old-style
     * header and "4" on the new home page.
     */
    protected override fun onItemLongClickAt(view: View, position: Int): Boolean {
        val pageLocation = if (HomeStyleHelper.shouldUseNewHomePage())
            if (FeedEventReporter.enabled) "1" else "2" else "hot_1"
        val holder = recyclerView?.findViewHolderForAdapterPosition(position)
        if (holder != null) {
            val result = feedController?.dislike(position, holder, pageLocation, (position - getHeaderOffset() + 1).toString())
            return result ?: false
        }
        return false
    }

    /**
     * 数据加载完成后的回调
     *
     * @param beans 数据列表
     * @param refresh 是否是刷新页面
     * @param more 是否已无更多数据
     */
    fun onDataLoaded(
            beans: List<HotBean>?,
            refresh: Boolean,
            more: Boolean,
            repeat: Boolean
    ) {
        if (activitySafely == null) {
            return
        }
        // Immersive ads in the new batch are prefetched before the list is updated.
        AdDownloadHelper.prefetchImmersiveAds(beans)
        EventBus.getDefault().post(CountEvent(3))
        if (initialLoad) {
            initialLoad = false
        }
        HomeTabBadge.updateUnreadCount(beans?.size ?: 0)
        if (!repeat) {
            refreshLayout?.isRefreshing = false
        }
        // A true more flag marks the list as having no more pages.
        if (more) {
            recyclerView?.markNoMore()
        } else {
            recyclerView?.showLoadMoreError()
        }
        val hotFeedPresenter = presenter
        val hotBeans = hotFeedPresenter?.getHotBeanList()
        var adapterDataNoEmpty = hotFeedPresenter != null && hotBeans != null && hotBeans.isNotEmpty()
        if (!adapterDataNoEmpty) {
            showEmptyState()
        } else {
            hideEmptyView()
        }
        // Refresh: shows the new-item count when the top is collapsed, rebinds everything and
        // scrolls to the top after 100 ms.
        if (refresh) {
            if (false == HomeTopConfig.isExpanded) {
                refreshTips?.setRefreshCount(beans?.size ?: 0)
            }
            dataLoaded = true
            BadgeHelper.clearBadge()
            recyclerView?.postDelayed({ ScrollToTopHelper.scrollToTop(recyclerView) }, 100)
            adapter?.notifyDataSetChanged()
            if (!HomeStyleHelper.shouldUseNewHomePage()) {
                // In the old style, while hidden and at the top, the list is offset 44 dp up so
                // that the search header sits out of view.
                if (!canLoadMore() && ((recyclerView?.canScrollVertically(-1)) == false || isScrolledToTop())) {
                    scrollToOffset(0, -DensityUtils.dpToPxInt(44f))
                }

            } else {
                scrollListTo(0)
            }
            recyclerView?.translationY = 0f
            if (parentFragment is MomentFragment) {
                (parentFragment as MomentFragment?)?.checkCurrentItem()
            }
        } else {
            dataLoaded = false
            // Append: the start index assumes the presenter list already holds the new beans. With
            // 25 rows and 10 new beans, the insert is notified at 15 for 10 rows.
            val lastInsertPosition: Int = (adapter?.itemCount ?: 0) - (beans?.size ?: 0)
            adapter?.notifyItemRangeInserted(lastInsertPosition, (beans?.size ?: 0))
            if (!HomeStyleHelper.shouldUseNewHomePage() && !canLoadMore()) {
                if (recyclerView?.canScrollVertically(-1) == false || isScrolledToTop()) {
                    scrollToOffset(0, -DensityUtils.dpToPxInt(44f))
                }
            }
            recyclerView?.translationY = 0f
        }
        // A fresh refresh reports exposure once idle if it is on screen; otherwise exposeStarted
        // is reset so that onResume reports it.
        if (!repeat && refresh) {
            if (isResumed && canLoadMore()) {
                reportExposeWhenIdle()
            } else {
                exposeStarted = false
            }
        }
        if (!repeat) {
            // A refresh delivered while paused and hidden clears the presenter's needRefresh flag.
            if (refresh && !isResumed && !canLoadMore()) {
                presenter?.setNeedRefresh(false)
            }
        }
        clearPendingTime(0L)
        // Retries a guide mask that was requested before any data had arrived.
        if (pendingMask) {
            showMask(ShowMaskEvent())
        }
    }

    private fun clearPendingTime(pendingTime: Long) {
    }

    /**
     * The highlight flag is reset on every bind. Only position 0 after a refresh can match
     * highlightFeedId, and the pending state is then cleared, so the highlight applies at most
     * once.
     */
    protected override fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val beans = presenter?.getHotBeanList()
        val bean = beans?.get(position)
        bean?.let {
            bean.isHighLight = false
            if (0 == position && dataLoaded) {
                if (highlightPending && null != bean.feedBean && TextUtils.equals(bean.feedBean.feed_id, highlightFeedId)) {
                    bean.isHighLight = true
                }
                highlightPending = false
                highlightFeedId = null
            }
            bindItem(holder, it, position)
        }

    }

    override fun onBlackListEvent(blackListEvent: CursorState) {
        presenter?.onBlackListEvent(blackListEvent)
    }

    /**
     * Only the first matching feed is updated, followed by a full rebind.
     */
    override fun onFeedLiked(feedId: String?, isLiked: Int) {
        presenter?.getHotBeanList()?.apply {
            for (i in 0..(size - 1)) {
                val bean = get(i)
                if (bean.item_type == 1) {
                    if (bean.feedBean == null) {
                        continue
                    }
                    if (TextUtils.equals(feedId, bean.feedBean.feed_id)) {
                        bean.feedBean.changeLikeStatus(isLiked)
                        adapter?.notifyDataSetChanged()
                        return
                    }
                }
            }
        }
    }

    fun scrollListTo(pos: Int) {
        recyclerView?.scrollToPosition(pos)
    }

    /**
     * Event type 1 removes the first matching feed and notifies at its adapter position. Type 2
     * updates like data in place without notifying the adapter. Type 4 forwards a follow change.
     * Other types are ignored.
     */
    override fun onFeedEvent(feedEvent: FeedEvent) {
        if (feedEvent.eventType == 1) {
            presenter?.getHotBeanList()?.let { beans ->
                for (i in 0..(beans.size - 1)) {
                    val bean = beans[i]
                    if (bean.item_type == 1 && bean.feedBean.feed_id == feedEvent.feedId) {
                        beans.removeAt(i)
                        adapter?.notifyItemRemoved(i + getHeaderOffset())
                        break
                    }
                }
            }

        } else if (feedEvent.eventType == 2) {
            presenter?.getHotBeanList()?.apply {
                if (this.isEmpty()) return
                for (i in 0..(size - 1)) {
                    val bean = get(i)
                    if (bean.item_type == 1 && (feedEvent.feedId == bean.feedBean.feed_id.toString())) {
                        bean.feedBean.like_count = feedEvent.like_count
                        bean.feedBean.setIs_liked(feedEvent.is_liked)
                        break
                    }
                }
            }
        } else if (feedEvent.eventType == 4) {
            val followBean = feedEvent.followBean
            if (followBean != null) {
                presenter?.onFollowChanged(followBean)
            }
        }
    }

    override fun onUserUpdateEvent() {
        //do nothing
    }

    /**
     * Without the exposure helper, or in the old style, exposure is reported immediately;
     * otherwise the helper schedules it.
     */
    override fun onTopicChanged() {
        if (exposeHelper == null || !HomeStyleHelper.shouldUseNewHomePage()) {
            reportExpose()
        } else {
            exposeHelper?.scheduleReport()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        hiddenFlag = hidden
    }

    /**
     * The old style has one search header row and the new home page has none.
     */
    override fun getHeaderOffset(): Int {
        return if (HomeStyleHelper.shouldUseNewHomePage()) 0 else 1
    }

    /**
     * Stops reporting and page tracking only if the page was visible; a hidden page has already
     * stopped them in onLoadingChanged.
     */
    override fun onPause() {
        super.onPause()
        if (canLoadMore()) {
            //世界-榜单 事件统计 PV
            exposeHelper?.startReport()
            if (!HomeStyleHelper.shouldUseNewHomePage()) {
                PageTracker
                        .getInstance()
                        .stopPageTrack(activity, "world_hotpage", ArrayList())
            }
        }
    }

    /**
     * After returning from a detail screen, scrolls the tapped row back if its offset exceeds the
     * spacing. The one-shot flags are then consumed: pendingScrollBack here, and
     * AccountFlags.skipRefresh on each visible resume, where it suppresses a single deferred
     * refresh.
     */
    override fun onResume() {
        super.onResume()
        if (pendingScrollBack) {
            if (scrollOffset > getSpacing()) {
                recyclerView?.smoothScrollBy(0, scrollOffset)
            }
            scrollHelper?.restoreScroll()
        }
        pendingScrollBack = false

        if (canLoadMore() && !exposeStarted) {
            exposeStarted = true
            reportExposeWhenIdle()
        }
        if (canLoadMore()) {
            exposeHelper?.scheduleReport()
            if (refreshOnResume && !AccountFlags.skipRefresh) {
                refreshHotList(true)
            }
            AccountFlags.skipRefresh = false
            if (!HomeStyleHelper.shouldUseNewHomePage()) {
                PageTracker
                        .getInstance()
                        .startPageTrack(activity, 4, "world_hotpage", "world_hotpage", ArrayList())
            }
        }
    }

    /**
     * A detail screen opened with request code 15 returns 255 when a feed was deleted. The row is
     * removed only if the bean at the clicked position still has that feed id.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 15 && resultCode == 255) {
            if (null != data && clickedPosition >= 0) {
                val deleteFeedId = data.getStringExtra("delete_feed_id")
                val bean = presenter?.getHotBeanList()?.get(toDataPosition(clickedPosition))
                if (bean != null && TextUtils.equals(bean.feedBean.feed_id, deleteFeedId)) {
                    deleteItem(clickedPosition)
                }
            }
        }
    }

    /**
     * Saves the refresh time before teardown and closes a guide mask that is still open.
     */
    override fun onDestroy() {
        PreferenceUtils.putLong2(BaseApplication.getApplication(), "hot_refresh_time", lastRefreshTime)
        super.onDestroy()
        if (maskPopup != null) {
            maskPopup?.dismiss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 2)
    fun onEvent(fancyCarpClickEvent: FancyCarpClickEvent) {
        throw NullPointerException()
    }

    /**
     * Audio state is reset only on a fresh start, not on restore. The presenter gets a weakly held
     * callback, so it does not keep this fragment alive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (null == savedInstanceState) {
            AudioControlTextview.reset()
        }
        lastRefreshTime = PreferenceUtils.getLong(BaseApplication.getApplication(), "hot_refresh_time")
        initialLoad = true
        DetailViewPagerFragment.setSkipRefresh(false)
        presenter = HotFeedPresenter.create(HotDataCallback(this))
        presenter?.activity = activity
        feedController = DislikeHandler(this)
    }

    /**
     * The root view is tagged with viewTag.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.community_fragment_hot, container, false)
        view.tag = viewTag
        return view
    }

    /**
     * The old style adds the search header and 48 dp of bottom padding. The new home page removes
     * the padding and forces the visible state through onLoadingChanged(true), with exposeStarted
     * preset so that no immediate exposure report is made. On first creation exposeHelper is still
     * null at that point, so its scheduleReport call there does nothing.
     */
    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        refreshLayout = rootView.findViewById(R.id.refresh_layout)
        refreshTips = rootView.findViewById(R.id.refresh_tips)
        if (!HomeStyleHelper.shouldUseNewHomePage()) {
            recyclerView?.setHasSearchHeader(true)
        }
        recyclerView?.layoutManager = layoutManager
        if (HomeStyleHelper.shouldUseNewHomePage()) {
            recyclerView?.setPadding(0, 0, 0, 0)
            exposeStarted = true
            onLoadingChanged(true)
        } else {
            recyclerView?.setPadding(0, 0, 0, DensityUtils.dpToPxInt(48f))
        }
        setupRefreshListeners()
        scheduleStatsRefresh()
        setupExposeHelper()
        // On idle or settling, a ScrollEvent is posted when the product of the old and new first
        // visible positions is 0 or less, for example -1 then 5, or 0 then anything. A
        // ListScrolledEvent is posted on every state change, including dragging.
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        val delta = computeScrollDelta()
                        if (lastScrollY * delta <= 0) {
                            EventBus.getDefault().post(HomeTabBadge.ScrollEvent(delta))
                        }
                        lastScrollY = delta
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        val delta = computeScrollDelta()
                        if (lastScrollY * delta <= 0) {
                            EventBus.getDefault().post(HomeTabBadge.ScrollEvent(delta))
                        }
                        lastScrollY = delta
                    }
                }
                EventBus.getDefault().post(ListScrolledEvent())
            }
        })

        // The publish progress view exists only when the home top is collapsed.
        if (!HomeTopConfig.isExpanded) {
            val vs = rootView.findViewById<View>(R.id.vs_publish)
            val view = (vs as? ViewStub)?.inflate()
            publishScheduleView = if (view is PublishScheduleView) view else null
        }
    }

    /**
     * A tap on either intercept view is forwarded as a click on adapter position 1.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.intercept_image_view || v.id == R.id.intercept_cos_root_layout) {
            val viewHolder = recyclerView?.findViewHolderForAdapterPosition(1)
            viewHolder?.itemView?.performClick()
        }
    }

    /**
     * Choosing interests forces a refresh through the same path as a deferred refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectInterest(event: SelectInterestEvent) {
        refreshHotList(true)
    }

    /**
     * Plain holder for the search header row.
     */
    class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    init {
        dateFormat = SimpleDateFormat("yyyy-MM-dd")
        feedRepository = FeedListApi()
    }

    companion object {
        private var pageSize = 100

        fun setPageSizeValue(value: Int) {
            pageSize = value
        }
    }


    /**
     * Holds the fragment weakly, so results that arrive after the fragment has been collected are
     * dropped.
     */
    open class HotDataCallback(fragment: HotFragment) : HotFeedPresenter.HotFeedCallback {
        private val weakReference: WeakReference<HotFragment> = WeakReference(fragment)

        override fun onError(bean: ResponseBean?) {
            val fragment = weakReference.get()
            fragment?.onResponseReceived(bean)
        }

        override fun onListLoaded(
                beans: List<HotBean>?,
                refresh: Boolean,
                more: Boolean,
                repeat: Boolean
        ) {
            val fragment = weakReference.get()
            fragment?.onDataLoaded(beans, refresh, more, repeat)
        }
    }
}
