/*
 * Shows one user's feed posts in a three-column grid grouped under time labels, with a
 * FeedPresenter loading the pages and a UserFeedAdapter rendering them. onCreate reads "user_id"
 * or "user_screen_name" from the arguments and builds the presenter with this fragment as its data
 * callback. onViewCreated builds the adapter and grid and sets pendingRefresh, so the first load
 * starts in the next onResume, once the views exist. Results return through onDataLoaded, which
 * groups the beans with FeedTimeItem.group, and through onResponse, which updates the status view,
 * footer and toast. EventBus delivers pin events from onCreate until onDestroy, while onFeedEvent
 * and onBlackListEvent have no @Subscribe and must be called directly.
 */
package com.renvozo.mtcommunity.usermain.fragment

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.FeedPresenter.DataCallback
import com.renvozo.mtcommunity.common.FeedPresenter.PageChangeCallback
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.event.FeedPinEvent
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import display.DensityUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import feedback.ProgressFragment
import app.model.CursorState
import org.greenrobot.eventbus.ThreadMode
import app.net.params.ScrollToTopHelper
import app.net.params.ScrollToTopHelper.ExposeCallback
import feed.timeline.FeedTimeItem
import timeline.findLastVisibleIndex
import toast.ToastUtil
import app.ads.download.PlaceHolderView
import app.ads.download.ViewSlideAnimator

class UserFeedsFragment : ProgressFragment(), DataCallback, PageChangeCallback, ExposeCallback {
    /**
     * Zero means no id was given, and createPresenter then tries userScreenName instead.
     */
    private var userId: Long = 0
    private var userScreenName: String? = null
    /**
     * Set from outside through setTraceId and read only by onRefresh.
     */
    private var traceId: String? = null
    private var feedPresenter: FeedPresenter? = null
    private var adapter: UserFeedAdapter? = null
    private var recyclerView: LoadMoreRecyclerView? = null
    private var statusView: PlaceHolderView? = null
    private var layoutManager: GridLayoutManager? = null
    private var scrollListener: ViewSlideAnimator.ToggleListener? = null
    private var exposeHelper: ListDataExposeHelper? = null
    private var subPageListener: UserMainSubPageListener? = null
    /**
     * Set when the view is built and cleared by onResume after the first refreshFeeds, so each new
     * view triggers exactly one initial load.
     */
    private var pendingRefresh = false
    private val itemClickListener = object : UserFeedAdapter.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            // Adapter positions include time-group items, so the clicked bean is found again in
            // the presenter's dataList by feed_id; dataIndex stays 0 if no match is found. For
            // example, a bean that is third in dataList gives dataIndex 2 and the tracking segment
            // "3".
            val bean = adapter?.getItemAt(position)?.feedBean ?: return
            var dataIndex = 0
            var i = 0
            val size = feedPresenter!!.dataList.size
            while (i < size) {
                if (TextUtils.equals(feedPresenter!!.dataList[i].feed_id,bean.feed_id)) {
                    dataIndex = i
                    break
                }
                i++
            }
            PageTracker.getInstance().setOutSegments("works", (dataIndex + 1).toString())
            // The source is 4 when a logged-in viewer is on their own non-zero userId, and 3
            // otherwise.
            val from = if (userId != 0L && AccountLoginHelper.getCurrentUid() == userId) {
                4
            } else {
                3
            }
            val feedConfig = CommonConfigUtil
            if (feedConfig.isVideoWithFlag(bean, 128)) {
                getHostActivity()?.let {
                    ImageDetailActivity.startVideoDetailActivity(it, bean, from, this@UserFeedsFragment.getString(
                        R.string.meitu_community_video_feed_title))
                }
            } else {
                val curUid = AccountLoginHelper.getCurrentUid()
                val isSelfProfile = curUid == userId
                // Similar mode gives the detail page a new presenter centred on the clicked bean,
                // with type 36. Otherwise it shares this fragment's presenter, with type 5, so the
                // detail pager walks the same dataList.
                val isSimilar = if (isSelfProfile) feedConfig.isSelfFeedSimilar() else feedConfig.isCustomFeedSimilar()
                val presenter = if (isSimilar) {
                    createFeedPresenter(bean)
                } else {
                    feedPresenter
                }
                val type = if (isSimilar) 36 else 5
                getHostActivity()?.let {
                    ImageDetailActivity.startDetailActivityWithTransition(it, type, view, false, 0L, dataIndex, presenter,
                        from, "")
                }
            }
            CommunityStaticsticsHelper.reportFeedClick(bean, dataIndex)
            FeedEventReporter.reportThumbnailClick(bean, "works", (dataIndex + 1).toString())
        }
    }

    /**
     * Order of choice: a non-zero userId, then a non-empty screen name, then user feeds for id 0
     * as a last resort.
     */
    private fun createPresenter(callback: DataCallback): FeedPresenter {
        return if (userId != 0L) {
            FeedPresenter.createUserFeeds(userId, callback)
        } else {
            if (!TextUtils.isEmpty(userScreenName)) {
                FeedPresenter.createScreenNameFeeds(userScreenName!!, callback)
            } else {
                FeedPresenter.createUserFeeds(userId, callback)
            }
        }
    }

    /**
     * Builds a separate presenter whose callback ignores all results. It is pointed at the given
     * feed in top-feed mode, and loading starts before it is handed to the detail activity.
     */
    private fun createFeedPresenter(feed: FeedBean): FeedPresenter {
        val p = createPresenter(NoOpFeedCallback())
        p.setCurrentFeed(feed)
        p.topFeedMode = true
        p.load()
        return p
    }

    private fun getUserMainFragment(): UserMainFragment? {
        // Safe cast, so this is null when the parent is absent or of another type.
        return parentFragment as? UserMainFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        arguments?.let {
            userId = it.getLong("user_id", 0L)
            userScreenName = it.getString("user_screen_name")
        }
        feedPresenter = createPresenter(this)
    }

    private fun refreshFeeds() {
        // Initial loads are tagged with segment "3.0", while loadMore uses "1.0".
        val refreshTraceId = FeedEventReporter.refreshFeedTraceIdWithSegs(hashCode(), "3.0", "works", "0")
        feedPresenter!!.setTraceId(refreshTraceId)
        feedPresenter!!.load()
        // Page changes from a detail page that shares this presenter come back to onPageChanged.
        feedPresenter!!.setPageListener(this)
        // A new expose helper is made on every refresh and replaces the one the presenter held
        // before.
        initExposeHelper()
    }

    private fun initExposeHelper() {
        val helper = ListDataExposeHelper.create(null, recyclerView, object : ListDataExposeHelper.ExposeDataHolder {
            override fun getBeans(): List<ExposableBean>? {
                // Returns the presenter's live list and tags each bean with segment "works" on
                // every call; list indexes map one-to-one to report indexes.
                val list = feedPresenter?.dataList ?: return null
                for (bean in list) {
                    bean.setSegC("works")
                }
                return list
            }

            override fun getListIndex(index: Int): Int {
                return index
            }
        })
        exposeHelper = helper
        feedPresenter?.setExposeHelper(helper)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_fragment_user_feeds, container, false)
    }

    private fun initStatusView(view: View) {
        val builder = PlaceHolderView.Builder()
                .setViewStub(view.findViewById<ViewStub>(R.id.vs_place_holder))
                .addNoNetworkState()
        // Unlike getUserMainFragment this cast is not safe: a parent of any other non-null type
        // throws here.
        val userMainFragment = parentFragment as UserMainFragment?
        if (userMainFragment != null && userMainFragment.isSelfUser()) {
            // State 1 is the empty state that showEmptyState displays, with different text and
            // icon for the user's own page.
            builder.putState(1, R.string.page_no_feed_me, R.drawable.community_icon_empty_user_feed_self)
        } else {
            builder.putState(1, R.string.page_no_feed_his, R.drawable.community_icon_music_page_no_feed)
        }
        statusView = builder.build()
    }

    private fun setupListeners() {
        recyclerView!!.setLoadMoreListener { loadMore() }
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (scrollListener != null) {
                    // Scrolling the content up (dy > 0) toggles false and scrolling down toggles
                    // true; dy == 0 changes nothing.
                    if (dy > 0) {
                        scrollListener!!.onToggled(false)
                    } else if (dy < 0) {
                        scrollListener!!.onToggled(true)
                    }
                }
            }
        })
    }

    private fun loadMore() {
        val traceId = FeedEventReporter.refreshFeedTraceIdWithSegs(hashCode(), "1.0", "works", "0")
        feedPresenter!!.setTraceId(traceId)
        // Stops any non-touch (fling) nested scroll before the next page is requested.
        recyclerView!!.stopNestedScroll(ViewCompat.TYPE_NON_TOUCH)
        feedPresenter!!.refresh(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recycler_view)
        initStatusView(view)
        // Without an activity no adapter or layout manager is made and pendingRefresh stays false,
        // so onResume does not load.
        val activity = getActivitySafely() ?: return
        val list = feedPresenter!!.dataList
        adapter = UserFeedAdapter(activity, itemClickListener,
            FeedTimeItem.group(list))
        layoutManager = GridLayoutManager(activity, 3)
        layoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Each item reports its own span out of 3; the fallback of 1 keeps layout working
                // before the adapter exists.
                return adapter?.getSpanSize(position) ?: 1
            }
        }
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.addItemDecoration(SpaceItemDecoration())
        recyclerView!!.adapter = adapter
        setupListeners()
        pendingRefresh = true
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun onFragmentVisible(visible: Boolean, methodId: Int) {
        // Reports only when the caller says visible, the fragment itself is visible, and methodId
        // is non-zero.
        if (visible && isVisible && methodId != 0) {
            exposeHelper?.startReport()
        }
    }

    override fun onPageChanged(position: Int) {
        // Collapses the parent's app bar through setAppBarExpanded(false) when the pager moves
        // past the last visible grid index.
        if (position > lastVisiblePosition) {
            setUserMainRefreshing(false)
        }
        val bean = feedPresenter!!.dataList[position]
        // The bean is mapped to its adapter position, because group items shift positions relative
        // to dataList.
        val itemPos = adapter?.indexOfFeed(bean) ?: RecyclerView.NO_POSITION
        if (itemPos != RecyclerView.NO_POSITION) {
            recyclerView!!.layoutManager!!.scrollToPosition(itemPos)
        }
    }

    override fun onScrollToTop() {
        ScrollToTopHelper.scrollToTop(recyclerView)
    }

    fun getFeedList(): List<FeedBean>? {
        return feedPresenter?.dataList
    }

    override fun onDataLoaded(list: List<FeedBean>?, hasNextPage: Boolean, refresh: Boolean, local: Boolean, fromTTL: Boolean) {
        getActivitySafely() ?: return
        subPageListener?.onSubPageLoaded(this)
        // Throws if the presenter passes a null list.
        val flattenedList = FeedTimeItem.group(list!!)
        if (hasNextPage) {
            // While more pages exist, the adapter is fully replaced with the regrouped list. The
            // final page is appended instead, and an empty final page leaves the adapter
            // unchanged.
            adapter?.setItems(flattenedList)
        } else if (!flattenedList.isEmpty()) {
            // 取 flattenedList 中第一个非置顶条目的时间标签
            val earliestTime = findEarliestTime(flattenedList)

            // 检查 adapter 中是否已存在相同时间的历史动态组
            val shouldMergeEarliest = adapter?.hasTimeGroup(earliestTime) == true

            // 如果存在，从 flattenedList 中移除该时间下类型不为 2 的条目以及所有置顶条目
            if (shouldMergeEarliest) {
                flattenedList.removeAll { it.type != 2 && TextUtils.equals(earliestTime, it.timeLabel) || it.isPinned }
            }

            // 追加剩余条目到 adapter
            adapter?.appendItems(flattenedList)
        }
        // The empty state follows the adapter's total content, not just the page that just
        // arrived.
        if (adapter?.isEmpty() == true) {
            showEmptyState()
        } else {
            hideStatusView()
        }
        if (refresh) {
            recyclerView!!.markNoMore()
        } else {
            recyclerView!!.showLoadMoreError()
        }
    }

    override fun onResponse(response: ResponseBean?) {
        getActivitySafely() ?: return
        // Every response delivered here is reported to the sub-page listener as a failure.
        subPageListener?.onSubPageFailed(this)
        val adapterIsEmpty = adapter?.isEmpty() == true
        if (response != null && response.error_code == 0L && adapterIsEmpty) {
            showErrorState()
        } else if (adapterIsEmpty) {
            showEmptyState()
        } else {
            hideStatusView()
        }
        // Error code 3040030 ends paging. Any other response resets the footer so another load can
        // be tried.
        if (response != null && response.error_code == 3040030L) {
            recyclerView!!.markNoMore()
        } else {
            recyclerView!!.resetLoadingState()
        }
        // Any non-empty server message is shown as a short toast.
        if (response != null && !TextUtils.isEmpty(response.msg)) {
            ToastUtil.showShortToast(response.msg)
        }
    }

    fun showEmptyState() {
        statusView!!.showState(1)
    }

    fun showErrorState() {
        statusView!!.showState(2)
    }

    fun hideStatusView() {
        statusView!!.hide()
    }

    fun getRecyclerView(): RecyclerView? {
        return recyclerView
    }

    /**
     * Clears the presenter, reapplies the trace id given through setTraceId if there is one, and
     * requests again. New data arrives in onDataLoaded.
     */
    fun onRefresh() {
        recyclerView?.showLoadMoreError()
        if (feedPresenter != null) {
            feedPresenter!!.reset()
            val currentTraceId = traceId
            if (currentTraceId != null) {
                feedPresenter!!.setTraceId(currentTraceId)
            }
            feedPresenter!!.refresh(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // The deferred first load runs here, and only once per created view.
        if (pendingRefresh) {
            refreshFeeds()
            pendingRefresh = false
        }
        if (isVisible) {
            // Resume and showing schedule exposure reports, while pause and hiding call
            // startReport; both need the helper made in refreshFeeds.
            exposeHelper?.scheduleReport()
        }
    }

    override fun onPause() {
        super.onPause()
        if (isVisible) {
            exposeHelper?.startReport()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            exposeHelper?.scheduleReport()
        } else {
            exposeHelper?.startReport()
        }
    }

    protected val lastVisiblePosition: Int
        get() {
            val list = recyclerView
            // Falls back to 0 when there is no view.
            return if (list != null) findLastVisibleIndex(list) else 0
        }

    fun setUserMainRefreshing(refreshing: Boolean) {
        getUserMainFragment()?.setAppBarExpanded(refreshing)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FeedPinEvent) {
        // Tells the adapter whether the footer is in the no-more state when it applies the pin
        // change.
        adapter?.handlePinEvent(event.feed, recyclerView?.isNoMore() == true)
    }

    fun onBlackListEvent(event: CursorState) {
        feedPresenter?.onBlackListEvent(event)
    }

    fun onFeedEvent(event: FeedEvent) {
        if (adapter == null) return
        // Type 4 follow events are forwarded only when they concern the user shown here, and
        // nothing else runs for them.
        if (event.eventType == 4) {
            val followBean = event.followBean!!
            if (followBean.other_uid != userId) return
            feedPresenter!!.onFollowChanged(followBean)
            return
        }
        if (event.eventType == 2) {
            // A type 2 event updates the like state and then goes on through the lookup below.
            adapter?.updateLikeState(event.feedId, event.is_liked, event.like_count)
        }
        val feedId = event.feedId
        if (TextUtils.isEmpty(feedId)) return
        val pair = if (feedId != null) feedPresenter!!.findFeedById(feedId) else null
        pair ?: return
        val result = pair.first
        // The index is taken from the presenter's list before the null check that follows.
        val index = feedPresenter!!.dataList.indexOf(result)
        if (result == null) return
        // Type 1 removes the feed from dataList, regroups the whole adapter, shows the empty state
        // if nothing remains, and lowers the parent's feed count.
        if (event.eventType == 1) {
            feedPresenter!!.dataList.removeAt(index)
            adapter!!.setItems(FeedTimeItem.group(feedPresenter!!.dataList))
            if (adapter?.isEmpty() == true) {
                showEmptyState()
            }
            getUserMainFragment()?.decrementFeedCount(false)
        }
    }

    fun resumeExposure() {
        exposeHelper?.scheduleReport()
    }

    fun setRecyclerNestedScrollingEnabled(enabled: Boolean) {
        recyclerView?.isNestedScrollingEnabled = enabled
    }

    fun setTraceId(traceId: String?) {
        this.traceId = traceId
    }

    fun setUserId(userId: Long) {
        this.userId = userId
    }

    fun setSubPageListener(listener: UserMainSubPageListener) {
        subPageListener = listener
    }

    /**
     * Gives single-span cells a 1dp top gap and splits the side gap between neighbours, with no
     * outer gap on the first or third column. Where 1dp is 3px, each cell gets top 3 and sides 1
     * each (3 / 2 in integer division), so inner gaps are 2px. Full-width items get no offsets.
     */
    inner class SpaceItemDecoration : RecyclerView.ItemDecoration() {
        private val mSpace: Int

        init {
            mSpace = DensityUtils.dp2px(1f)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildAdapterPosition(view)
            val layoutManager = parent.layoutManager as GridLayoutManager?
            val lookup = layoutManager!!.spanSizeLookup
            val spanSize = lookup.getSpanSize(position)
            // Span index 2 is the last column of the three-column grid set up in onViewCreated.
            val spanIndex = lookup.getSpanIndex(position, layoutManager.getSpanCount())
            if (spanSize == 1) {
                outRect.top = mSpace
                outRect.left = mSpace / 2
                outRect.right = mSpace / 2
                if (spanIndex == 0) {
                    outRect.left = 0
                } else if (spanIndex == 2) {
                    outRect.right = 0
                }
            }
        }
    }

    /**
     * Callback for the separate presenters built by createFeedPresenter; their results never touch
     * this fragment's views.
     */
    private class NoOpFeedCallback : DataCallback {
        override fun onDataLoaded(list: List<FeedBean>?, hasNextPage: Boolean, refresh: Boolean, local: Boolean, fromTTL: Boolean) {}
        override fun onResponse(response: ResponseBean?) {}
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views are dropped together with the view hierarchy.
        clearViewCache()
    }

    val viewCache = mutableMapOf<Int, View>()

    companion object {
        private val TAG = "UserFeedsFragment"

        fun getFragmentTag(): String {
            return TAG
        }

        // Picks the time label of the first non-pinned item; it is null when every item is pinned.
        private fun findEarliestTime(flattenedList: List<FeedTimeItem>): String? {
            val earliestTime = flattenedList.firstOrNull { item ->
                !item.isPinned
            }?.timeLabel
            return earliestTime
        }
        // The argument key matches the one onCreate reads; newInstanceWithScreenName sets only the
        // screen name, so userId stays 0.
        fun newInstanceWithUserId(userId: Long): UserFeedsFragment {
            val args = Bundle().apply {
                putLong("user_id", userId)
            }
            return UserFeedsFragment().apply {
                arguments = args
            }
        }

        fun newInstanceWithScreenName(screenName: String): UserFeedsFragment {
            val args = Bundle().apply {
                putString("user_screen_name", screenName)
            }
            return UserFeedsFragment().apply {
                arguments = args
            }
        }
    }
}
