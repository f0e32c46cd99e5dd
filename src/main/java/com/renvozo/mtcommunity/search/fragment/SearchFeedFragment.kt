/*
 * Shows keyword search results as a two-column staggered feed with three sort tabs, and reports
 * clicks, search timing and item exposure. A host set through setListener supplies the
 * SearchViewModel: loadSearchResult asks it for feeds, and handleSearchResult, observed from
 * onViewCreated, stamps each returned bean with its position, trace id and refresh number before
 * setting or appending it to the adapter. updateLoadState then re-enables the tabs, sends any
 * pending search-time report and picks the placeholder. Views are looked up through
 * findViewCached, whose cache is emptied in onDestroyView. setListener must run before
 * onViewCreated, or no results are observed.
 */
package com.renvozo.mtcommunity.search.fragment

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.ads.download.PlaceHolderView
import logging.identityHash
import logging.logFragment
import app.community.util.setFakeBold
import app.databinding.CommunitySearchFragmentBinding
import app.recycler2.TaskCallback
import analytics.report.StatisticsManager
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedClickBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import feedback.ProgressFragment
import json.JsonUtils
import toast.ToastUtil

class SearchFeedFragment : ProgressFragment(), ItemViewClickListener, TaskCallback, FeedItemClickListener {
  /**
   * Views keyed by id for findViewCached; it is cleared in onDestroyView so that a recreated view
   * hierarchy is not served widgets from the old one.
   */
  private val viewCache = mutableMapOf<Int, View?>()
  private var binding: CommunitySearchFragmentBinding? = null
  private var adapter: SquareFeedAdapter? = null
  private var placeholderHelper: PlaceHolderView? = null
  private var listener: SearchFragmentHost? = null
  /**
   * Current sort tab (0, 1 or 2); it sets both the statistics tag and the sort key sent with every
   * search, including load-more requests.
   */
  private var sortIndex = 0
  private val feedDecoration by lazy { SquareFeedAdapter.SpacingItemDecoration() }
  private var exposeHelper: ListDataExposeHelper? = null
  /**
   * Start time in milliseconds of a search whose duration is reported; it is only meaningful while
   * reportSearch is true.
   */
  private var startTime = 0L
  /**
   * Last 1-based position handed to a loaded bean. It is reset on each first page, so a 20-item
   * first page gets 1 to 20 and the next page continues from 21.
   */
  private var exposeCount = 0
  private var traceId: String? = null
  private var refreshNum: Int = 0
  private var reportSearch = false

  /**
   * Read through the host on every access, so it stays null until setListener is called with a
   * host that returns a view model.
   */
  private val searchViewModel: SearchViewModel?
    get() = listener?.getViewModel()

  /**
   * Passes a null key and keeps the sort key of the current tab.
   */
  override fun onLoadMore() {
    loadSearchResult("1.0", null)
  }

  override fun getStatisticsTag(): String {
    // For example, sortIndex 1 gives "relative_feed_hot".
    return "relative_feed_${sortValueOf(sortIndex)}"
  }

  override fun onItemViewClick(view: View, position: Int) {
    (findViewCached(R.id.communitySearchFeedRcv) as LoadMoreRecyclerView?)?.let { recyclerView ->
      recyclerView.scrollToPosition(0)
      // Posted so that the sort change and reload run after the scroll-to-top request has been
      // queued.
      recyclerView.post { applySortDelayed(position) }
    }
  }

  fun onFeedEvent(event: FeedEvent) {
    // Only event type 2 is handled, and only when it carries a feed id.
    if (event.eventType == 2) {
      val feedId = event.feedId
      if (feedId != null) {
        adapter?.updateLikeState(feedId, event.is_liked, event.like_count, findViewCached(R.id.communitySearchFeedRcv) as LoadMoreRecyclerView)
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    logFragment("SearchFeedFragment", "onCreateView ${identityHash()}")
    // setFragment hands this fragment to the layout binding.
    binding = DataBindingUtil.inflate<CommunitySearchFragmentBinding>(inflater, R.layout.community_search_feed_fragment, container, false)
            .apply { setFragment(this@SearchFeedFragment) }
    return binding?.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    (findViewCached(R.id.communitySearchFeedRcv) as LoadMoreRecyclerView?)?.apply {
      removeItemDecoration(feedDecoration)
    }
    logFragment("SearchFeedFragment", "onDestroyView ${identityHash()}")
    clearViewCache()
  }

  fun onCurrentFragmentIndexChanged(byUser: Boolean, index: Int) {
    logFragment("SearchFeedFragment", "thumbnail_exposure_new Search SPM onCurrentFragmentIndexChanged byUser=%s index=%s isVisible=%s", byUser, index, isVisible)
    // Exposure is flushed only on a user switch away from index 0 while this fragment is visible.
    if (byUser && isVisible) {
      if (index != 0) {
        exposeHelper?.startReport()
      }
    }
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    logFragment("SearchFeedFragment", "thumbnail_exposure_new Search SPM onHiddenChanged hidden=%s", hidden)
    if (hidden) {
      exposeHelper?.startReport()
    } else {
      exposeHelper?.scheduleReport()
    }
  }

  override fun onPause() {
    super.onPause()
    logFragment("SearchFeedFragment", "thumbnail_exposure_new Search SPM onPause isVisible=%s", isVisible)
    if (isVisible) {
      exposeHelper?.startReport()
    }
  }

  override fun onResume() {
    super.onResume()
    logFragment("SearchFeedFragment", "thumbnail_exposure_new Search SPM onResume isVisible=%s", isVisible)
    if (isVisible) {
      exposeHelper?.scheduleReport()
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Resets to the default tab without sending a tab-switch report.
    updateSortTabs(false, 0)
    setupRecyclerView()
    placeholderHelper = PlaceHolderView.Builder().setViewStub(findViewCached(R.id.communitySearchFeedPlaceHolder) as ViewStub)
            .addNoNetworkState()
            .addSearchEmptyState()
            .build().apply {
              // The placeholder leaves a bottom margin equal to the aggregation page's top offset.
              bottomMargin = SearchAggregationFragment.getTopOffset()
            }
    exposeHelper = ListDataExposeHelper.create(null, findViewCached(R.id.communitySearchFeedRcv) as LoadMoreRecyclerView?,
            object : ListDataExposeHelper.ExposeDataHolder {
              override fun getBeans(): List<ExposableBean>? {
                // Exposure reads the adapter's live list, and each list index equals the adapter
                // position.
                return adapter?.dataList as List<ExposableBean>?
              }

              override fun getPageName(): String {
                return "relative_feed"
              }

              override fun getListIndex(position: Int): Int {
                return position
              }
            })
    // Runs last so that results arriving on observe find the adapter and the exposure helper
    // already set.
    observeViewModel()
    logFragment("SearchFeedFragment", "onViewCreated ${identityHash()}")
  }

  /**
   * Clears the list and returns to the default tab without reporting a switch or starting a new
   * search.
   */
  fun resetSortState() {
    adapter?.clearData()
    updateSortTabs(false, 0)
  }

  /**
   * 关键词搜索结果
   */
  fun loadSearchResult(refreshType: String, key: String?, reportSearch: Boolean = false) {
    logFragment("SearchFeedFragment", "search viewModel=${searchViewModel?.identityHash()} key=$key sortIndex=$sortIndex reportSearch=$reportSearch")
    // A later call overwrites the flag, so only a call with reportSearch true gets its duration
    // reported.
    this.reportSearch = reportSearch
    if (reportSearch) {
      startTime = System.currentTimeMillis()
    }
    // A new trace id is created for every request and is stamped onto every bean of the next
    // result.
    traceId = FeedEventReporter.refreshFeedTraceIdWithSegs(this@SearchFeedFragment.hashCode(),
            refreshType, getStatisticsTag(), "0")
    searchViewModel?.searchFeeds(key, sortKeyOf(sortIndex))
    // An empty or null key leaves the previous keyword parameter in place.
    if (!TextUtils.isEmpty(key)) {
      exposeHelper?.putExtraParam("keyword", key)
    }
  }

  fun setListener(listener: SearchFragmentHost?) {
    this.listener = listener
  }

  private fun observeViewModel() {
    logFragment("SearchFeedFragment", "setupObserve ${searchViewModel?.identityHash()}")
    // Observed with the view lifecycle, so the observer ends with the view and is registered again
    // on the next onViewCreated.
    searchViewModel?.getFeeds()?.observe(viewLifecycleOwner, this::handleSearchResult)
  }

  private fun handleSearchResult(feeds: Resource<List<FeedBean>>) {
    val state = feeds.status
    when (state) {
      Resource.Status.ERROR,
      Resource.Status.NONET -> {
        // A non-empty error message is shown as a toast, then the tabs are re-enabled and the
        // placeholder is updated.
        feeds.message?.takeIf { !TextUtils.isEmpty(it) }?.also { ToastUtil.showShortToast(it) }
        updateLoadState(false, state)
        (findViewCached(R.id.communitySearchFeedRcv) as LoadMoreRecyclerView?)?.showLoadMoreError()
      }
      Resource.Status.SUCCESS -> {
        // On success the keyword comes from the view model, so load-more results, which pass a
        // null key, still carry it.
        exposeHelper?.putExtraParam("keyword", searchViewModel?.keyword)
        val recyclerView = findViewCached(R.id.communitySearchFeedRcv) as LoadMoreRecyclerView?
        if (feeds.isNoMore()) {
          recyclerView?.markNoMore()
        } else {
          recyclerView?.showLoadMoreError()
        }
        val list = feeds.data
        // Each bean gets the current statistics tag and is configured with 22 before it is shown.
        if (list?.isEmpty() == false) {
          list.forEach {
            it.setSegC(getStatisticsTag())
            FeedBean.configBean(it, 22)
          }
        }
        // On a first page, startReport runs before the adapter data is replaced, and
        // scheduleReport runs after the new list is set.
        if (feeds.isFirstPage()) {
          exposeHelper?.startReport()
          exposeCount = 0
          logFragment("SearchFeedFragment", "thumbnail_exposure_new Search SPM firstPage Before isVisible=%s", isVisible)
        }
        // Read with the same hashCode key used to create the trace id, so both values belong to
        // the same refresh.
        refreshNum = FeedEventReporter.getRefreshNumber(hashCode())
        list?.forEach { feedBean ->
          feedBean.exposeInfo.apply {
            this.mRelativePos = ++exposeCount
            this.mTraceID = traceId
            this.mRefreshNum = refreshNum
          }
        }
        // A first page replaces the list; any later page is appended to it.
        if (feeds.isFirstPage()) {
          adapter?.setData(list)
        } else {
          adapter?.appendData(list)
        }
        if (feeds.isFirstPage()) {
          exposeHelper?.scheduleReport()
          logFragment("SearchFeedFragment", "thumbnail_exposure_new Search SPM firstPage After isVisible=%s", isVisible)
        }
        updateLoadState(true, state)
      }
      else -> {
      }
    }
  }

  private fun setupRecyclerView() {
    (findViewCached(R.id.communitySearchFeedRcv) as LoadMoreRecyclerView?)?.apply {
      addItemDecoration(feedDecoration)
      // Returning false from requestChildRectangleOnScreen stops the list from scrolling when a
      // child asks to be brought on screen.
      layoutManager = object : StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL) {
        override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
          return false
        }
      }
      this@SearchFeedFragment.adapter = SquareFeedAdapter(findViewCached(R.id.communitySearchFeedRcv) as LoadMoreRecyclerView)
              .apply { setClickListener(this@SearchFeedFragment) }
      // Needs the staggered layout manager assigned just above.
      this@SearchFeedFragment.adapter?.setupAutoPlay(layoutManager as StaggeredGridLayoutManager)
      adapter = this@SearchFeedFragment.adapter
      setDataNotFullScreenNeedShowLoadMore(true)
      setLoadMoreListener(this@SearchFeedFragment)
    }
  }

  override fun onFeedItemClick(view: View, position: Int, feedBean: FeedBean) {
    // Repeated taps within the guard's window are dropped before any reporting.
    if (RapidActionGuard.isRapidAction()) {
      return
    }
    val tag = getStatisticsTag()
    // Positions are reported 1-based, so adapter position 0 is sent as "1".
    PageTracker.getInstance().setOutSegments(tag, (position + 1).toString())
    FeedEventReporter.reportThumbnailClickWithKeyword(feedBean, tag, "${position + 1}", searchViewModel?.keyword)
    val statisticsFeedClickBean = StatisticsFeedClickBean(feedBean)
    statisticsFeedClickBean.click_number = (position + 1)
    statisticsFeedClickBean.from = "12"
    val feedClickReport = JsonUtils.getGson().toJsonTree(statisticsFeedClickBean).asJsonObject
    StatisticsManager.getInstance().onEvent("feed/click", feedClickReport)

    // The click statistics are sent even when no activity is available; only the navigation is
    // skipped.
    val activity = activitySafely ?: return
    when {
      // Beans that match the video check with flag 64 open the video detail page; all others open
      // the image detail page.
      CommonConfigUtil.isVideoWithFlag(feedBean, 64) -> {
        ImageDetailActivity.startVideoDetailActivity(activity,
                feedBean, 17,
                getString(R.string.meitu_community_video_feed_title))

      }
      else -> {
        ImageDetailActivity.startDetailActivityForFeedBean(activity, 20, view, null, feedBean, 17,
                getString(R.string.meitu_community_similar_recommend))
      }
    }
  }

  /**
   * 更新排序加载方式
   *
   * index 0默认, 1最热, 2最新
   */
  private fun applySortDelayed(index: Int) {
    // The tabs stay disabled from the new request until updateLoadState receives an error,
    // no-network or success result.
    updateSortTabs(true, index)
    listener?.onListRefreshed(this)
    loadSearchResult("0.2", searchViewModel?.keyword)
    setTabsEnabled(false)
  }

  private fun updateSortTabs(reportClick: Boolean, index: Int) {
    // A report is sent only for a user tap that changes the tab, with a 1-based index: tab 2 is
    // reported as 3.
    if (reportClick && sortIndex != index) {
      FeedEventReporter.reportSearchFeedTabSwitch(index + 1)
    }
    sortIndex = index
    (findViewCached(R.id.communitySearchFeedDefaultTv) as TextView?)?.isSelected = (index == 0)
    (findViewCached(R.id.communitySearchFeedDefaultTv) as TextView?)?.setFakeBold(index == 0)
    (findViewCached(R.id.communitySearchFeedPopularTv) as TextView?)?.isSelected = (index == 1)
    (findViewCached(R.id.communitySearchFeedPopularTv) as TextView?)?.setFakeBold(index == 1)
    (findViewCached(R.id.communitySearchFeedLastTv) as TextView?)?.isSelected = (index == 2)
    (findViewCached(R.id.communitySearchFeedLastTv) as TextView?)?.setFakeBold(index == 2)
  }

  private fun setTabsEnabled(isEnabled: Boolean) {
    (findViewCached(R.id.communitySearchFeedDefaultFl) as FrameLayout?)?.isEnabled = isEnabled
    (findViewCached(R.id.communitySearchFeedPopularFl) as FrameLayout?)?.isEnabled = isEnabled
    (findViewCached(R.id.communitySearchFeedLastFl) as FrameLayout?)?.isEnabled = isEnabled
  }

  private fun updateLoadState(isSuccess: Boolean, status: Resource.Status?) {
    // Called for both success and failure, so the host is always told that loading has ended.
    listener?.onListLoadFinished(this)
    setTabsEnabled(true)
    // Sends the elapsed time once; for example, a start at 1000 ms and a result at 1350 ms report
    // 350, and the flag is then cleared.
    if (reportSearch) {
      FeedEventReporter.reportSearchResult(searchViewModel?.keyword, isSuccess,
              System.currentTimeMillis() - startTime)
      reportSearch = false
    }
    // With no network, state 2 is shown only when the list is empty, and a non-empty list keeps
    // its current placeholder; for other statuses, an empty list shows state 1 and a non-empty
    // list hides the placeholder.
    if (status == Resource.Status.NONET) {
      if (adapter?.itemCount == 0) {
        placeholderHelper?.showState(2)
      }
    } else {
      if (adapter?.itemCount == 0) {
        placeholderHelper?.showState(1)
      } else {
        placeholderHelper?.hide()
      }
    }
  }

  /**
   * Returns the cached view, or looks it up in the current view and caches it; an id that is not
   * found is not cached and gives null.
   */
  fun findViewCached(id: Int): View? {
    val cachedView = viewCache[id]
    if (cachedView == null) {
      val newView = view?.findViewById<View>(id)
      if (newView != null) {
        viewCache[id] = newView
        return newView
      }
    }
    return cachedView
  }

  fun clearViewCache() {
    viewCache.clear()
  }

  companion object {
    fun createFragment() = SearchFeedFragment()

    // Sort name used in the statistics tag
    private fun sortValueOf(index: Int): String {
      // Tag names: index 0 and any unknown index map to "default".
      return when (index) {
        1 -> "hot"
        2 -> "time"
        else -> "default"
      }
    }

    // Sort key sent with the feed search request
    private fun sortKeyOf(index: Int): String {
      // Request keys: index 0 and any unknown index map to "normal", which differs from the tag
      // name "default".
      return when (index) {
        1 -> "hot"
        2 -> "time"
        else -> "normal"
      }
    }
  }
}
