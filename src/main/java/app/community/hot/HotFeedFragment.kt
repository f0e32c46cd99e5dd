/*
 * Shows one community hot-feed tab as a pull-to-refresh RecyclerView list backed by a
 * HotFeedPresenter, which owns the HotBean list that every adapter callback reads by position.
 * Loads start from a delayed first load, a pull gesture, a load-more trigger or refreshData, and
 * each one gives the presenter a trace id from FeedEventReporter before asking it to load. Results
 * come back through FeedDataCallback, which holds the fragment weakly and calls onDataLoaded or
 * onResponse. Those methods stop the spinners, notify the adapter and switch between the list,
 * empty and error views. Item clicks branch on item_type to open detail, landmark, topic, web, ad
 * or tag screens and report statistics. An EventBus listener, registered in onCreate and
 * unregistered in onDestroy, keeps deletions, like counts and follow state in sync with other
 * screens.
 */
package app.community.hot

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.AdDownloadHelper
import ads.analytics.MacroReplaceManager
import app.model.CursorState
import com.google.gson.JsonObject
import com.renvozo.account.AccountFlags
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.business.ads.meitu.MtbAdLinkUtils
import com.renvozo.event.CloseMainTopLayoutEvents
import com.renvozo.event.CountEvent
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.AbstractVideoFeedFragment
import com.renvozo.mtcommunity.common.HotFeedPresenter
import com.renvozo.mtcommunity.common.bean.InitBean
import com.renvozo.mtcommunity.common.bean.HotBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedClickBean
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.DetailViewPagerFragment
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.homepager.controller.DislikeHandler
import com.renvozo.mtcommunity.homepager.fragment.MomentFragment
import com.renvozo.mtcommunity.landmark.activity.CommunityCityLandmarkActivity
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkActivity
import com.renvozo.mtcommunity.tag.CommunityTagActivity
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.RefreshTipsView
import display.DensityUtils
import geometry.IntPair
import app.launch.HomeStyleHelper
import app.home.tab.FeedScrollHelper
import app.home.tab.HomeTabBadge
import java.lang.ref.WeakReference
import json.JsonUtils
import model.ListScrolledEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.net.params.ScrollToTopHelper
import analytics.report.StatisticsManager
import toast.ToastUtil
import app.webhandler.CommandDispatcher

/**
 * Visibility is tracked in two ways: visibleToUser is driven by the host through setVisibleToUser,
 * while visibleHintHandled guards the single delayed first load, which is started from either
 * onViewCreated or setUserVisibleHint.
 */
open class HotFeedFragment : AbstractVideoFeedFragment() {

    private var refreshLayout: PullToRefreshLayout? = null
    private var hotData: HotFeedPresenter? = null
    /**
     * Changed only through setVisibleToUser; it gates exposure reporting and deferred refreshes in
     * onResume, onPause and onDataLoaded.
     */
    private var visibleToUser: Boolean = false
    private var exposeHelper: ListDataExposeHelper? = null
    /**
     * False means fresh data whose exposure has not been reported yet; onDataLoaded clears it when
     * a clean load arrives while the fragment is hidden or paused, and onResume or
     * setVisibleToUser then report it and set it again.
     */
    private var exposed: Boolean = false
    /**
     * Starts at -1, so the first idle or settling state with a first visible position of 0 or more
     * posts a ScrollEvent, because -1 times that value is at most 0.
     */
    private var lastScrollDelta = -1
    private var visibleHintHandled: Boolean = false
    private var loading: Boolean = false
    /**
     * When true, the next visible resume or visibility change calls refreshData(true), which
     * clears it.
     */
    private var needsRefresh: Boolean = false
    /**
     * Chooses the pull-refresh branch: true builds a new trace id and calls refresh(true), false
     * picks a trace by trigger; it is set in onCreate and by refreshData, and cleared when any
     * list arrives in onDataLoaded.
     */
    private var forceRefresh: Boolean = false
    private var viewTag = 0
    /**
     * Adapter position of the last clicked item; onActivityResult reads it to delete that row when
     * the detail screen reports the feed as deleted.
     */
    private var clickedPosition: Int = 0
    private var tabId: String? = null
    private var statFrom: String? = null
    /**
     * A non-empty value makes getHeaderOffset return 1, and together with a non-zero ratio it also
     * installs a banner in the presenter.
     */
    private var headerUrl: String? = null
    private var ratio: Float = 0f
    private var refreshTips: RefreshTipsView? = null
    private var lastRefreshTime: Long = 0
    private var scrollHelper: FeedScrollHelper? = null
    private var savedScrollOffset = 0
    private var pendingScrollRestore: Boolean = false
    private var fromHomeIconClick: Boolean = false
    private var clickHandler: DislikeHandler? = null
    /**
     * Kept as a field so that the instance registered in onCreate is the same one unregistered in
     * onDestroy.
     */
    private val feedEventListener = FeedEventListener()
    /**
     * When set, the first scroll that reaches the top puts the layout into refreshing, and any
     * user drag cancels it.
     */
    private var pendingAutoRefresh: Boolean = false

    companion object {

        /**
         * View type for the search header row; it spans the full width in isFullSpan and inflates
         * the search header layout in createViewHolder.
         */
        private val searchHeaderType = -1

        /**
         * Stores the tab id under "tab_id"; onCreate reads it back and creates no presenter
         * without it.
         */
        fun newInstance(tabID: String): HotFeedFragment {
            val f = HotFeedFragment()
            val bundle = Bundle()
            bundle.putString("tab_id", tabID)
            f.arguments = bundle
            return f
        }
    }


    /**
     * Marks the first load as handled right away so that setUserVisibleHint does not schedule it
     * again. After 200 ms it loads only if the fragment is still attached, nothing is loading or
     * refreshing, and the list is still empty, so a list that is already filled is never reloaded
     * here.
     */
    private fun scheduleInitialRefresh() {
        visibleHintHandled = true

        handler.postDelayed({
            if (hostActivity == null) {
                return@postDelayed
            }
            if (hotData?.isLoading == true) {
                return@postDelayed
            }

            if (refreshLayout?.isRefreshing == true) {
                return@postDelayed
            }

            if (hotData?.getHotBeanList()?.isEmpty() == true) {
                // The refresh time and a new trace id are set before load() so that the request
                // carries them.
                lastRefreshTime = System.currentTimeMillis()
                // 刷新trace
                val refreshHidden = if (FeedEventReporter.enabled) "1"
                else "2"
                hotData?.setTraceId(
                    FeedEventReporter.refreshFeedTraceIdWithSegs(
                        hashCode(),
                        "3.0",
                        refreshHidden,
                        "0"
                    )
                )
                // A true result from load() shows the spinner; when it returns false and the
                // presenter reports isBlocked with no items, the empty view replaces the blank
                // list.
                if (hotData?.load() == true) {
                    refreshLayout?.showRefreshing()

                } else if (hotData?.isBlocked() == true && isListEmpty) {
                    showEmptyState()
                }
            }
        }, 200)
    }

    /**
     * 判断第一个位置是否有header
     */
    private fun hasHeaderItem(): Boolean {
        // Only index 0 is checked: an item_type of 13 there makes the click and dislike code
        // report positions from 0 instead of from 1.
        val data = hotData?.getHotBeanList()
        if (data != null && data.isNotEmpty()) {
            val bean = data[0]
            if (bean?.item_type == 13) {
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            tabId = bundle.getString("tab_id")
            headerUrl = bundle.getString("url", "")
            ratio = bundle.getFloat("ratio", 0f)
        }
        // Starts true, so the first pull-to-refresh takes the refresh(true) path with a new trace
        // id.
        forceRefresh = true
        DetailViewPagerFragment.setSkipRefresh(false)
        // Without a tab id the presenter stays null, and every hotData?. call in the fragment then
        // does nothing.
        hotData = if (tabId == null) null
        else HotFeedPresenter.createForTab(tabId!!, FeedDataCallback(this))
        hostActivity?.let { hotData?.activity = it }
        // A banner needs both a non-empty url and a non-zero ratio.
        if (!TextUtils.isEmpty(headerUrl) && ratio != 0f) {
            hotData?.setBanner(headerUrl!!, ratio)
        }

        clickHandler = DislikeHandler(this)

        // Paired with the unregister call in onDestroy; FeedEventListener then receives FeedEvents
        // for the whole life of the fragment.
        EventBus.getDefault().register(feedEventListener)
    }


    private fun setupExposeHelper() {
        // Builds the exposure tracker over the presenter's list; getListIndex subtracts the header
        // offset, so with a header url, adapter position 3 maps to list index 2.
        exposeHelper = ListDataExposeHelper.create(null, recyclerView, object : ListDataExposeHelper.ExposeDataHolder {
            override fun getBeans(): List<ExposableBean>? {
                return hotData?.getHotBeanList() as List<ExposableBean>?
            }

            override fun getListIndex(pos: Int): Int {
                return pos - getHeaderOffset()
            }

        })
        // The presenter receives the same helper instance that the fragment schedules and starts
        // reports on.
        hotData?.setExposeHelper(exposeHelper)

        // The host's main tab view, when present, is handed to the helper through setBlockView.
        val mainTabView = hostActivity?.findViewById<View>(R.id.rg_main_tab)
        if (mainTabView != null) {
            exposeHelper?.setBlockView(mainTabView)
        }
    }

    private fun setupListeners() {
        refreshLayout?.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                if (isLoading) {
                    CloseMainTopLayoutEvents.post()
                }
                // Every pull records the time, resets the load-more footer and resets the
                // presenter before the trace branch below is chosen.
                lastRefreshTime = System.currentTimeMillis()
                recyclerView?.showLoadMoreError()
                hotData?.reset()
                // A forced refresh always uses segment "3.0" and refresh(true), and it skips the
                // trigger-specific reporting below.
                if (forceRefresh) {
                    val isHidden = if (FeedEventReporter.enabled) "1"
                    else "2"
                    hotData?.setTraceId(
                        FeedEventReporter.refreshFeedTraceIdWithSegs(
                            this@HotFeedFragment.hashCode(),
                            "3.0",
                            isHidden,
                            "0"
                        )
                    )
                    hotData?.refresh(true)
                } else {
                    var traceId: String? = ""
                    // FeedEventReporter.sequence values 1 and 2 and the fromHomeIconClick flag
                    // choose the segment string and the reported refresh method. Each branch
                    // clears its own trigger, so a later plain pull falls through to the pull-down
                    // case with "0.0".
                    if (FeedEventReporter.sequence == 1) {
                        // 2.0-back刷新
                        traceId = FeedEventReporter.refreshFeedWithTraceRed(
                            this@HotFeedFragment.hashCode(),
                            "2.0",
                            (if (FeedEventReporter.enabled) "1"
                            else "2"),
                            "0",
                            -1,
                            HomeTabBadge.getExpand()
                        )
                        FeedEventReporter.sequence = 0
                        val params = HashMap<String, String>(1)
                        params["刷新方式"] = "back键"
                        EventReporter.onEvent("home_hotrefresh", params)
                    } else if (FeedEventReporter.sequence == 2) {
                        traceId = FeedEventReporter.refreshFeedWithTraceRed(
                            this@HotFeedFragment.hashCode(),
                            "0.2",
                            (if (FeedEventReporter.enabled) "1"
                            else "2"),
                            "0",
                            -1,
                            HomeTabBadge.getExpand()
                        )
                        FeedEventReporter.sequence = 0
                        val params = HashMap<String, String>(1)
                        params["刷新方式"] = "点击tab名称"
                        EventReporter.onEvent("home_hotrefresh", params)
                    } else if (fromHomeIconClick) {
                        traceId = FeedEventReporter.refreshFeedWithTraceRed(
                            this@HotFeedFragment.hashCode(),
                            "0.1",
                            (if (FeedEventReporter.enabled) "1"
                            else "2"),
                            "0",
                            -1,
                            HomeTabBadge.getExpand()
                        )
                        fromHomeIconClick = false
                        val params = HashMap<String, String>(1)
                        params["刷新方式"] = "点击首页icon"
                        EventReporter.onEvent("home_hotrefresh", params)
                    } else {
                        traceId = FeedEventReporter.refreshFeedWithTraceRed(
                            this@HotFeedFragment.hashCode(),
                            "0.0",
                            (if (FeedEventReporter.enabled) "1"
                            else "2"),
                            "0",
                            -1,
                            HomeTabBadge.getExpand()
                        )
                        val params = HashMap<String, String>(1)
                        params["刷新方式"] = "下拉"
                        EventReporter.onEvent("home_hotrefresh", params)
                    }
                    // Non-forced pulls call refresh(false) with the trace id from whichever branch
                    // ran.
                    hotData?.setTraceId(traceId)
                    hotData?.refresh(false)
                }
            }
        })

        // A trace is requested first, but it is applied only when the presenter is idle and
        // already has items, so an empty list is filled only by a pull or the first load.
        recyclerView?.setLoadMoreListener {
            val traceId = FeedEventReporter.reportRefreshFeed(
                hashCode(), "1.0", if (FeedEventReporter.enabled) "1"
            else "2",
                "0", -1, HomeTabBadge.getExpand(), false
            )
            if (hotData?.isLoading == true) {
                return@setLoadMoreListener
            }
            if (hotData?.getHotBeanList()?.isEmpty() == true) {
                return@setLoadMoreListener
            }
            hotData?.setTraceId(traceId)
            hotData?.refresh(false)
            val params = HashMap<String, String>(1)
            params["刷新方式"] = "上拉"
            EventReporter.onEvent("home_hotrefresh", params)
            // When the tab badge feature is enabled, each accepted load-more is also broadcast as
            // a FeedLoadMoreEvent.
            if (HomeTabBadge.isEnabled) {
                EventBus.getDefault().post(HomeTabBadge.FeedLoadMoreEvent())
            }
        }
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A user drag cancels a pending automatic refresh.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (pendingAutoRefresh) {
                        pendingAutoRefresh = false
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(-1) being false means the list is at its top; only there is
                // the layout set refreshing and the pending flag consumed.
                if (pendingAutoRefresh && !recyclerView.canScrollVertically(-1)) {
                    if (refreshLayout != null) {
                        refreshLayout?.isRefreshing = true
                        pendingAutoRefresh = false
                    }
                }
            }
        })

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.community_fragment_hot, container, false)
        // The root view carries viewTag as its tag.
        root.tag = viewTag
        return root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshTips = view.findViewById(R.id.refresh_tips)
        refreshLayout = view.findViewById(R.id.refresh_layout)
        // The layout manager comes from the base class; padding is cleared so that rows start at
        // the list edge.
        recyclerView?.layoutManager = layoutManager
        recyclerView?.setPadding(0, 0, 0, 0)
        // Set to exposed up front; a clean load later resets it when the fragment is not both
        // resumed and visible.
        exposed = true
        setupListeners()
        // If the fragment is already visible when its view is created, the first load is scheduled
        // here; otherwise setUserVisibleHint schedules it later.
        if (userVisibleHint) {
            scheduleInitialRefresh()
        }
        setupExposeHelper()
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE,
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        val scrollDelta = this@HotFeedFragment.scrollDelta
                        // The product of the old and new first visible positions is at most 0 when
                        // either one is 0 or their signs differ. For example, going from 4 to 0
                        // posts a ScrollEvent, while going from 4 to 7 does not.
                        if (lastScrollDelta * scrollDelta <= 0) {
                            EventBus.getDefault().post(HomeTabBadge.ScrollEvent(scrollDelta))
                        }
                        lastScrollDelta = scrollDelta
                    }
                }
                // ListScrolledEvent is posted on every scroll state change, including dragging.
                EventBus.getDefault().post(ListScrolledEvent())
            }
        })
        // The pull gesture is turned off for the TAB_TEXT_RECOMMEND_OLD tab.
        if (tabId == InitBean.TabInfo.TAB_TEXT_RECOMMEND_OLD) {
            refreshLayout?.isEnabled = false
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Only the first visible hint schedules the load; later hints go straight to super because
        // visibleHintHandled stays true.
        if (isVisibleToUser && !visibleHintHandled) {
            scheduleInitialRefresh()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(feedEventListener)
        super.onDestroy()
    }

    override fun getDataList(): List<*>? {
        return hotData?.getHotBeanList()
    }

    override fun getDataCount(): Int {
        // Returns 0 when there is no presenter or no list.
        return hotData?.getHotBeanList()?.size ?: 0
    }

    override fun isFullSpan(position: Int): Boolean {
        // Search header rows and item_type 13 rows span the full width.
        return getItemType(position) == searchHeaderType || getItemType(position) == 13
    }

    override fun getHeaderOffset(): Int {
        // A non-empty header url reserves one leading adapter position; getListIndex and
        // onFeedLiked depend on this offset.
        return if (TextUtils.isEmpty(headerUrl)) 0 else 1
    }

    /**
     * Maps item_type to view type, except that item_type 6 with a landmark ui_type of 2 becomes
     * view type 10; a null bean or a missing list gives 0.
     */
    override fun getItemType(position: Int): Int {
        val data = hotData?.getHotBeanList()
        data?.let {
            val bean = data[position]
            bean?.let {
                return if (bean.item_type == 6 && bean.landmarkBean.ui_type == 2) {
                    10
                } else {
                    bean.item_type
                }
            }
        }
        return 0
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        // The search header type inflates its own layout; every other type is built by the base
        // class.
        if (searchHeaderType == viewType) {
            val header =
                LayoutInflater.from(parent.context).inflate(R.layout.community_item_search_header, parent, false)
            return HotFragment.HeaderHolder(header)
        }
        return super.createViewHolder(parent, viewType)
    }

    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only non-null beans are passed to the base class's bindItem.
        hotData?.getHotBeanList()?.let {
            val hotBean = it[position]
            if (hotBean != null) {
                bindItem(holder, hotBean, position)
            }
        }
    }

    override fun onItemClickAt(view: View, position: Int) {
        // Saved before dispatch so that onActivityResult can match a deletion to this row.
        clickedPosition = position
        val bean: HotBean? = hotData?.getHotBeanList()?.get(position)
        HomeStyleHelper.isCommunityForceClosed = true
        // offset xor 1 turns the header flag into a position shift: with a header the reported
        // position equals position, without one it is position + 1, so position 4 is reported as
        // 5.
        val offset = if (hasHeaderItem()) 1 else 0
        if (bean?.item_type == 1) {
            val feedBean = bean.feedBean
            feedBean.user
            PageTracker.getInstance().setOutSegments(
                if (FeedEventReporter.enabled) "1"
                else "2",
                ((offset xor 1) + position).toString()
            )
            feedBean.tab_id = tabId
            // Feeds that CommonConfigUtil.isVideoWithFlag marks as video open the video detail;
            // the others open the image detail with request code 42 on the TAB_TEXT_RECOMMEND_OLD
            // tab and 32 on other tabs.
            if (CommonConfigUtil.isVideoWithFlag(feedBean, 1)) {
                ImageDetailActivity.startVideoDetailActivityForResult(
                    this, feedBean,
                    15, statFrom ?: "", 15
                )
            } else {
                val requestCode = if (tabId == InitBean.TabInfo.TAB_TEXT_RECOMMEND_OLD) 42 else 32
                ImageDetailActivity.startDetailActivityForResult(
                    this,
                    requestCode, view, feedBean, 15, statFrom ?: "", 15
                )
            }
            FeedEventReporter.reportThumbnailClick(
                feedBean,
                if (FeedEventReporter.enabled) "1"
                else "2",
                ((offset xor 1) + position).toString()
            )
            val statisticsPositionBean = StatisticsFeedClickBean(feedBean)
            // click_number uses the same header shift as the position sent to PageTracker and
            // reportThumbnailClick.
            statisticsPositionBean.click_number = position + (offset xor 1)
            statisticsPositionBean.tab_id = tabId
            val json = JsonUtils.getGson().toJsonTree(statisticsPositionBean).asJsonObject
            StatisticsManager.getInstance().onEvent("feed/click", json)
            if (HomeStyleHelper.shouldUseNewHomePage()) {
                val params = HashMap<String, String>(1)
                params["分类"] = tabId ?: ""
                EventReporter.onEvent("home_hotclick", params)
            }
            if (scrollHelper != null) {
                savedScrollOffset =
                    (view.top - resources.getDimension(R.dimen.community_feed_top_padding) - DensityUtils.dpToPx(1f)).toInt()
                pendingScrollRestore = true
            }

        } else if (bean?.item_type == 6) {
            // A missing landmark bean ends the click at once. Landmark type 2 opens the city
            // landmark screen only while a host activity exists; type 1 builds its intent from the
            // bean.
            val landmarkBean = bean.landmarkBean ?: return
            if (landmarkBean.type == 2) {
                CommunityStaticsticsHelper.reportLandmarkClick(landmarkBean, "1")
                val activity = hostActivity
                if (activity != null) {
                    CommunityCityLandmarkActivity.start(activity, landmarkBean.landmark_id, landmarkBean.name)
                }
            } else if (landmarkBean.type == 1) {
                CommunityStaticsticsHelper.reportLandmarkClick(landmarkBean, "1")
                val activity = hostActivity
                val intent = activity?.let {
                    CommunityLandmarkActivity.createIntentFromBean(it, landmarkBean)
                }
                this@HotFeedFragment.startActivity(intent)
            }
        } else if (bean?.item_type == 2) {
            // Topic clicks report under category "11" and open the topic screen by topic name.
            StatisticsTopicBean.statisticClickTopic(
                bean.topicBean.topic_name,
                bean.topicBean.topic_id.toString(),
                "11"
            )
            val activity = hostActivity
            if (activity != null) {
                val intent =
                    CommunityTopicsActivity.createTopicIntent(
                        activity,
                        bean.topicBean.topic_name
                    )
                this@HotFeedFragment.startActivity(intent)
            }
            if (HomeStyleHelper.shouldUseNewHomePage()) {
                val params = HashMap<String, String>(1)
                params["分类"] = "0"
                EventReporter.onEvent("home_hotclick", params)
            }
        } else if (bean?.item_type == 3) {
            val url = bean.hotH5Bean.url
            // CommandDispatcher gets the url first; only when it declines and the url starts with
            // "http" is the page opened in WebviewH5Activity with its title shown. The h5 click is
            // reported in either case.
            if (!CommandDispatcher.handleCommandUrl(hostActivity, url)) {
                if (url.startsWith("http")) {
                    val ctx = context
                    if (ctx != null) {
                        val intent = Intent(ctx, WebviewH5Activity::class.java)
                        intent.putExtra("EXTRA_ONLINE_HTML_FILE", url)
                        intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
                        ctx.startActivity(intent)
                    }
                }
            }
            val h5Json = JsonObject()
            h5Json.addProperty("h5_id", bean.hotH5Bean.h5_id)
            h5Json.addProperty("from", 1)
            StatisticsManager.getInstance().onEvent("h5/click", h5Json)
            if (HomeStyleHelper.shouldUseNewHomePage()) {
                val params = HashMap<String, String>(1)
                params["分类"] = "0"
                EventReporter.onEvent("home_hotclick", params)
            }
        } else if (bean?.item_type == 4) {
            val adsBean = bean.adsBean
            // The ad click is reported with an exposure count one above the stored mExposeTimes.
            FeedEventReporter.reportThumbnailClickById(
                adsBean.id,
                2,
                bean.exposeInfo.mExposeTimes + 1,
                if (FeedEventReporter.enabled) "1"
                else "2",
                ((offset xor 1) + position).toString()
            )
            // A missing parse result or package name ends the click. A non-empty package that
            // installOrLaunch handles also ends it; an empty package falls through to launching
            // the cover link's sdk_url after MacroReplaceManager has expanded it.
            val pair = AdDownloadHelper.parseDownloadAndPackage(adsBean) ?: return
            val packageName = (pair.second as String?) ?: return
            if (!TextUtils.isEmpty(packageName)) {
                if (AdDownloadHelper.installOrLaunch(packageName)) {
                    return
                }
            }
            val ext = MacroReplaceManager.replaceSystemInfo2(adsBean.cover_link.sdk_url)
            val uri = Uri.parse(ext)
            MtbAdLinkUtils.launchByUri(context, uri, null, view)
        } else if (bean?.item_type == 7) {
            val tagBean = bean.tagBean
            // Tag clicks are reported twice, once through StatisticsTagBean with source 4 and once
            // through FeedEventReporter, before the tag screen opens.
            StatisticsTagBean.statisticClickTag(tagBean.tagId, tagBean.tagName, 4)
            FeedEventReporter.reportTagClick(tagBean.tagName)
            val activity = hostActivity
            if (activity != null) {
                val intent = CommunityTagActivity.createIntent(activity, tagBean)
                this@HotFeedFragment.startActivity(intent)
            }
        }
        if (scrollHelper != null) {
            savedScrollOffset =
                (view.top - resources.getDimension(R.dimen.community_feed_top_padding) - DensityUtils.dpToPx(1f)).toInt()
            pendingScrollRestore = true
        }
    }

    override fun onItemLongClickAt(view: View, position: Int): Boolean {
        if (recyclerView != null) {
            // The dislike flow runs only when the row's view holder is currently laid out; its
            // result decides whether the long press is consumed. The reported position uses the
            // same header shift as clicks.
            val viewHolder = recyclerView!!.findViewHolderForAdapterPosition(position)
            if (viewHolder != null) {
                return (clickHandler?.dislike(
                    position, viewHolder, if (FeedEventReporter.enabled) "1"
                    else "2",
                    ((if (hasHeaderItem()) 0 else 1) + position).toString()
                )
                    ?: false)
            }
        }
        return false
    }

    fun setVisibleToUser(visible: Boolean) {
        // Repeated calls with the same value return early, so onHiddenChanged runs once per real
        // change.
        if (visible == visibleToUser) {
            return
        }
        visibleToUser = visible
        onHiddenChanged(!visible)
        // Becoming visible schedules exposure reporting and, only while resumed, runs a pending
        // refresh and any missed exposure report; becoming hidden starts reporting the collected
        // exposures and stops visible videos.
        if (visible) {
            exposeHelper?.scheduleReport()
            if (isResumed) {
                if (needsRefresh) {
                    refreshData(true)
                }
                if (!exposed) {
                    reportExpose()
                    exposed = true
                }
            }
        } else {
            exposeHelper?.startReport()
            stopVisibleVideos()
        }
    }

    fun refreshData(bClearTraceIds: Boolean) {
        // Does nothing before the list view exists.
        if (recyclerView == null) {
            return
        }
        // If a refresh is already running, only IntPair(1, 1) is posted and the flags are updated;
        // otherwise the list scrolls to the top and the layout is set refreshing.
        if (refreshLayout?.isRefreshing == true) {
            EventBus.getDefault().post(IntPair(1, 1))
        }
        // Stored before the refreshing state is set, so the pull listener's branch reflects
        // bClearTraceIds.
        forceRefresh = bClearTraceIds
        needsRefresh = false
        if (refreshLayout?.isRefreshing == false) {
            ScrollToTopHelper.scrollToTop(recyclerView)
            refreshLayout?.isRefreshing = true
        }
    }

    val isVisibleToUser: Boolean
        get() = visibleToUser

    val isLoading: Boolean
        get() = loading

    val scrollDelta: Int
        get() {
            // Returns the list's first visible position as given by HomeTabBadge; the scroll
            // listener compares it across idle and settling states.
            return HomeTabBadge.getFirstVisiblePosition(recyclerView)
        }

    val isListEmpty: Boolean
        get() {
            val list = getDataList()
            // A null list counts as empty.
            return list == null || list.isEmpty()
        }

    protected fun getHotData(): HotFeedPresenter? {
        return hotData
    }

    fun getTabId(): String? {
        return tabId
    }

    override fun onTopicChanged() {
        // With the new home page and an expose helper, reporting is scheduled through the helper;
        // otherwise reportExpose runs at once.
        if (exposeHelper != null && HomeStyleHelper.shouldUseNewHomePage()) {
            exposeHelper?.scheduleReport()
        } else {
            reportExpose()
        }
    }

    fun onResponse(responseBean: ResponseBean?) {
        // Error path from FeedDataCallback. A null or network-error response shows a toast; the
        // spinner and load-more state are reset in every case.
        if (hostActivity == null) return
        recyclerView?.translationY = 0f
        if (responseBean == null || responseBean.isNetworkError) {
            ToastUtil.showResToast(R.string.feedback_error_network)
        }
        refreshLayout?.isRefreshing = false
        recyclerView?.resetLoadingState()
        // With an empty list, a parent MomentFragment rechecks its current item, and the error
        // view is shown for network failures, the empty view otherwise.
        if (hotData?.getHotBeanList()?.isEmpty() == true) {
            val parent = parentFragment
            if (parent is MomentFragment) {
                parent.checkCurrentItem()
            }
            if (responseBean == null || responseBean.isNetworkError) {
                showErrorState()
            } else {
                showEmptyState()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (pendingScrollRestore) {
            if (savedScrollOffset > getSpacing()) recyclerView?.smoothScrollBy(0, savedScrollOffset)
            scrollHelper?.restoreScroll()
        }
        pendingScrollRestore = false
        // An exposure missed while paused is reported once scrolling is idle.
        if (visibleToUser && !exposed) {
            exposed = true
            reportExposeWhenIdle()
        }
        if (visibleToUser) {
            // A pending refresh is skipped while AccountFlags.loginStateChanged is set, and every
            // visible resume clears that flag.
            if (needsRefresh && !AccountFlags.loginStateChanged) {
                refreshData(true)
            }
            AccountFlags.loginStateChanged = false
            exposeHelper?.scheduleReport()
        }
    }

    override fun onPause() {
        super.onPause()
        // Exposures gathered while visible are flushed when the fragment pauses.
        if (visibleToUser) {
            exposeHelper?.startReport()
        }
    }

    open fun onDataLoaded(
        list: List<HotBean>?,
        clean: Boolean,
        noMore: Boolean,
        background: Boolean
    ) {
        if (hostActivity == null) return
        // Runs only while attached; ads in the batch are prefetched and CountEvent(3) is posted
        // before any UI update.
        AdDownloadHelper.prefetchImmersiveAds(list)
        EventBus.getDefault().post(CountEvent(3))

        if (forceRefresh) {
            forceRefresh = false
        }
        // The unread badge count is the size of this batch, or 0 for null.
        HomeTabBadge.updateUnreadCount(list?.size ?: 0)

        // Background loads leave the refresh spinner as it is.
        if (!background) {
            refreshLayout?.isRefreshing = false
        }
        if (noMore) {
            recyclerView?.markNoMore()
        } else {
            recyclerView?.showLoadMoreError()
        }

        if (hotData?.getHotBeanList()?.isEmpty() == true) {
            showEmptyState()
        } else {
            hideEmptyView()
        }

        // A clean load redraws everything, shows the batch size in the refresh tips and scrolls to
        // the top after 100 ms, once the adapter has laid out the new data.
        if (clean) {
            refreshTips?.setRefreshCount(list?.size ?: 0)
            val adapter = adapter
            adapter?.notifyDataSetChanged()
            recyclerView?.postDelayed({ ScrollToTopHelper.scrollToTop(recyclerView) }, 100)
            recyclerView?.translationY = 0f
            val parent = parentFragment
            if (parent is MomentFragment) {
                parent.checkCurrentItem()
            }
        } else {
            val insertCount = list?.size ?: 0
            // Appended batch: the insert start is the item count minus the batch size, so 30 items
            // after a batch of 10 notifies positions 20 to 29; a negative start or an empty batch
            // notifies nothing.
            val insertIndex = (adapter?.itemCount ?: 0) - insertCount
            if (insertIndex >= 0 && insertCount > 0) {
                adapter?.notifyItemRangeInserted(insertIndex, insertCount)
            }
            recyclerView?.translationY = 0f
        }

        // A fresh foreground list reports exposure once scrolling is idle if the fragment is
        // resumed and visible; otherwise exposed is cleared so that onResume or setVisibleToUser
        // report it later.
        if (!background && clean) {
            if (isResumed && visibleToUser) {
                reportExposeWhenIdle()
            } else {
                exposed = false
            }
        }
    }

    override fun onFeedLiked(feedId: String?, isLike: Int) {
        if (feedId == null) {
            return
        }
        // The pair's second value is used as the adapter position to redraw, and only a like state
        // that actually changed toggles the bean and triggers the redraw.
        hotData?.findFeedById(feedId)?.let { p ->
            p.first?.let {
                if (it.is_liked != isLike) {
                    it.changeLikeStatus()
                    adapter?.notifyItemRangeChanged(p.second, getHeaderOffset() + 1)
                }
            }
        }
    }

    override fun removeItemAt(position: Int) {
        // Removes from the presenter list only; this method sends no adapter notification.
        hotData?.getHotBeanList()?.removeAt(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Deletes clickedPosition only for request 15 with result 255, and only when that row's
        // feed id equals the returned delete_feed_id, so a list that changed since the click does
        // not lose a different row.
        if (requestCode == 15 && resultCode == 255
            && data != null
            && clickedPosition >= 0
        ) {
            val deleteFeedId = data.getStringExtra("delete_feed_id")
            val bean = hotData?.getHotBeanList()?.get(clickedPosition)
            if (bean != null && TextUtils.equals(bean.feedBean.feed_id, deleteFeedId)) {
                deleteItem(clickedPosition)
            }
        }
    }

    fun onBlackListEvent(blackListEvent: CursorState) {
        // Blacklist changes are handled entirely by the presenter.
        hotData?.onBlackListEvent(blackListEvent)
    }

    inner class FeedEventListener {

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onFeedEvent(feedEvent: FeedEvent) {
            if (feedEvent.eventType == 1) {
                val data = hotData?.getHotBeanList() ?: return

                for (i in data.indices) {
                    val bean = data[i]
                    // Beans without a feed, such as topics or ads, are skipped.
                    if (bean.feedBean == null) {
                        continue
                    }
                    if (bean.feedBean.feed_id == feedEvent.feedId) {
                        hotData?.getHotBeanList()?.removeAt(i)
                        adapter?.notifyItemRemoved(i)
                        // Stops right after removeAt, so shifted indices are never read.
                        break
                    }
                }
            } else if (feedEvent.eventType == 2) {
                val dataList = hotData?.getHotBeanList()
                if (dataList != null) {
                    if (dataList.isEmpty()) {
                        return
                    }
                } else {
                    return
                }
                var i = 0
                val size = dataList.size
                while (i < size) {
                    val bean = dataList[i]
                    // Here the feed id is compared as a string, unlike the direct comparison used
                    // for type 1.
                    if (bean.feedBean != null && feedEvent.feedId == bean.feedBean.feed_id.toString()) {
                        bean.feedBean.like_count = feedEvent.like_count
                        bean.feedBean.setIs_liked(feedEvent.is_liked)
                        break
                    }
                    i++
                }
            } else if (feedEvent.eventType == 4) {
                val followBean = feedEvent.followBean
                if (followBean != null) {
                    hotData?.onFollowChanged(followBean)
                }
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference, so the presenter's hold on this callback does
     * not keep the fragment reachable; results that arrive after the fragment is collected are
     * dropped.
     */
    open class FeedDataCallback(fragment: HotFeedFragment) :
        HotFeedPresenter.HotFeedCallback {
        private val fragmentRef: WeakReference<HotFeedFragment>

        init {
            fragmentRef = WeakReference(fragment)
        }

        override fun onError(responseBean: ResponseBean?) {
            fragmentRef.get()?.onResponse(responseBean)
        }

        override fun onListLoaded(
            list: List<HotBean>?,
            clean: Boolean,
            noMore: Boolean,
            background: Boolean
        ) {
            fragmentRef.get()?.onDataLoaded(list, clean, noMore, background)
        }
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
