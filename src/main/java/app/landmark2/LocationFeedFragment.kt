/*
 * Shows one location's feed in a pull-to-refresh list whose presenter is built from the location
 * name passed in the arguments. On the first resume, loadFeeds creates a FeedPresenter and then
 * setupListeners wires refresh, load-more and page listeners onto it, so this order matters.
 * Results come back through feedCallback, which updates the refresh spinner, footer state, adapter
 * notifications and empty or error views. refreshCount is shared by loadFeeds, pull-to-refresh and
 * both callbacks to decide when the spinner stops. A bus subscriber registered from onCreate to
 * onDestroy keeps like, follow and delete changes in step with the list.
 */
package app.landmark2

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.net.params.ScrollToTopHelper
import analytics.report.StatisticsManager
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.AbstractVideoFeedFragment
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedClickBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import detail.ui.ExposureScrollListener
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger
import json.JsonUtils
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import toast.ToastUtil

class LocationFeedFragment : AbstractVideoFeedFragment(), ScrollToTopHelper.ExposeCallback {

    /**
     * Passed to the presenter in loadFeeds; both methods return at once when activitySafely is
     * null, so a detached fragment touches no views.
     */
    private val feedCallback = object : FeedPresenter.DataCallback {
        override fun onDataLoaded(feedsData: List<FeedBean>?, isRefresh: Boolean,
                                  noMoreData: Boolean, isError: Boolean, fromLocal: Boolean) {
            if (activitySafely == null) return
            // Only successful loads count down the outstanding request and stop the spinner; an
            // error leaves both as they are in this method.
            if (!isError) decRefreshCount()
            if (!isError) {
                refreshLayout?.setRefreshing(false)
            }
            // Exposure is reported only after a successful refresh, not after an appended page.
            if (!isError && isRefresh) {
                reportExposeWhenIdle()
            }
            if (noMoreData) {
                recyclerView?.markNoMore()
            } else {
                recyclerView?.showLoadMoreError()
            }
            // A refresh redraws the whole list and restarts autoplay 100 ms later, once the new
            // items have had a chance to lay out.
            if (isRefresh) {
                adapter?.notifyDataSetChanged()
                recyclerView?.postDelayed({ restartAutoPlay() }, 100)
            } else {
                // The page is taken as already appended to the data, so it sits at the end: with
                // 30 items now and 10 new ones, positions 20 to 29 are announced as inserted.
                val insertedCount = feedsData?.size ?: 0
                val insertedPosition = (adapter?.itemCount ?: 0) - insertedCount
                if (insertedPosition >= 0 && insertedCount > 0) {
                    adapter?.notifyItemRangeInserted(insertedPosition, insertedCount)
                }
            }
            // The "!= false" test treats a missing presenter or a null list the same as an empty
            // one, so the empty state is shown.
            if (feedRepository?.dataList?.isEmpty() != false) {
                showEmptyState()
            } else {
                hideEmptyView()
            }
        }

        override fun onResponse(feedResponse: ResponseBean?) {
            if (activitySafely == null) return
            decRefreshCount()
            if (feedRepository?.dataList?.isEmpty() != false) {
                // When the list is empty, a response with error_code 0 shows the error state,
                // while any other code or a null response shows the empty state.
                if (feedResponse != null && feedResponse.error_code == 0L) {
                    showErrorState()
                } else {
                    showEmptyState()
                }
            } else {
                hideEmptyView()
            }
            // This one error_code ends paging for good; any other response only resets the footer
            // so loading can be retried.
            if (feedResponse != null && feedResponse.error_code == 3040030L) {
                recyclerView!!.markNoMore()
            } else {
                recyclerView?.resetLoadingState()
            }
            // The server message is shown as a toast whenever it is non-empty, whatever the error
            // code.
            if (feedResponse != null && !TextUtils.isEmpty(feedResponse.msg)) {
                ToastUtil.showShortToast(feedResponse.msg)
            }
        }
    }
    private val eventSubscriber = FeedEventSubscriber()
    private var feedRepository: FeedPresenter? = null
    private var refreshLayout: PullToRefreshLayout? = null
    /**
     * Set to 1 before each first load or pull-to-refresh; decRefreshCount hides the spinner when
     * it drops to zero or below.
     */
    private val refreshCount = AtomicInteger()
    /**
     * Ensures the presenter and listeners are created only on the first resume, not on every
     * return to the fragment.
     */
    private var firstResume3 = true
    private var locationName: String? = null
    private var rootView: View? = null
    private var exposeHelper: ListDataExposeHelper? = null
    /**
     * Only ever cleared in this class, when the view is destroyed.
     */
    private val viewCache83: MutableMap<Int, View> = LinkedHashMap<Int, View>()

    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type gets the same square feed holder.
        val holderView: View = LayoutInflater.from(context).inflate(SquareFeedHolder.getLayoutRes(), parent, false)
        return SquareFeedHolder(holderView)
    }

    override fun getDataList(): MutableList<FeedBean>? {
        return feedRepository?.dataList
    }

    override fun getDataCount(): Int {
        return (feedRepository?.dataList?.size) ?: 0
    }

    override fun scrollToTop() {
        ScrollToTopHelper.scrollToTop(recyclerView)
    }

    /**
     * Positions are reported 1-based for tracking, so adapter position 0 is sent as "1".
     */
    override fun onItemClickAt(castView: View, adapterPosition: Int) {
        PageTracker.getInstance().setOutSegments("list", (adapterPosition + 1).toString())
        val bean: FeedBean? = this@LocationFeedFragment.feedRepository?.dataList?.get(adapterPosition)
        activitySafely?.let {
            // Videos carrying flag 16 open the video detail screen; every other feed opens image
            // detail with a shared-element transition and gets the presenter for paging.
            if (CommonConfigUtil.isVideoWithFlag(bean, 16)) {
                ImageDetailActivity.startVideoDetailActivity(
                        it,
                        bean,
                        7,
                        this@LocationFeedFragment.getString(R.string.meitu_community_video_feed_title)
                )
            } else {
                val fromSource: Int = 4
                val index: Int = adapterPosition
                ImageDetailActivity.startDetailActivityWithTransition(
                        it,
                        fromSource,
                        castView,
                        false,
                        0L,
                        index,
                        feedRepository,
                        7,
                        null
                )
            }
        }
        FeedEventReporter.reportThumbnailClick(bean, "list", (adapterPosition + 1).toString())
        val bsfb = StatisticsFeedClickBean(bean)
        bsfb.setClick_number(adapterPosition + 1)
        //点击
        val jsonObject = JsonUtils.getGson().toJsonTree(bsfb).asJsonObject
        StatisticsManager.getInstance().onEvent("feed/click", jsonObject)
    }

    /**
     * Toggles only the first feed with a matching id whose like state differs from action, then
     * redraws the list and stops.
     */
    override fun onFeedLiked(feedId: String?, action: Int) {
        feedRepository?.dataList?.forEach {
            if (TextUtils.equals(feedId, it.feed_id) && it.is_liked != action) {
                it.changeLikeStatus()
                adapter?.notifyDataSetChanged()
                return
            }
        }
    }

    override fun removeItemAt(position: Int) {
        feedRepository?.dataList?.removeAt(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(eventSubscriber)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Read before inflating; onViewCreated finishes the activity when it is null or empty.
        locationName = arguments?.getString(KEY_LOCATION_NAME)
        rootView = inflater.inflate(R.layout.community_fragment_location_feeds, container, false)
        return rootView!!
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(eventSubscriber)
    }

    override fun onResume() {
        super.onResume()
        if (this.firstResume3) {
            loadFeeds()
            setupListeners()
            this.firstResume3 = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (TextUtils.isEmpty(locationName)) {
            activitySafely?.finish()
        } else {
            // refreshLayout is looked up here, so a first resume that loads feeds afterwards can
            // show the spinner on it.
            recyclerView?.layoutManager = layoutManager
            refreshLayout = rootView?.findViewById<PullToRefreshLayout>(R.id.refresh_layout)
            val manager = layoutManager
            manager?.let {
                recyclerView?.addOnScrollListener(ExposureScrollListener(it))
            }
        }
    }

    override fun bindItemViewHolder(viewholder: RecyclerView.ViewHolder, position: Int) {
        val bean: FeedBean? = feedRepository?.dataList?.get(position)
        if (bean?.media == null) {
            return
        }

        if (viewholder is SquareFeedHolder) {
            context?.let {
                viewholder.bind(it, bean, position)
            }
        }
    }

    override fun isFullSpan(position: Int): Boolean {
        return false
    }

    fun clearViewCache() {
        viewCache83.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private fun decRefreshCount() {
        // Using "<= 0" means extra decrements that push the counter below zero still hide the
        // spinner.
        if (refreshCount.decrementAndGet() <= 0) {
            refreshLayout?.setRefreshing(false)
        }
    }

    private fun loadFeeds() {
        // Each call replaces the presenter; a null name becomes an empty string.
        feedRepository = FeedPresenter.FACTORY.createLocationFeeds(locationName ?: "", feedCallback)
        refreshCount.set(1)
        refreshLayout?.showRefreshing()
        adapter?.notifyDataSetChanged()
        // Each entry point tags its request with its own trace id argument: "3.0" here, "0.0" for
        // pull-to-refresh and "1.0" for load more.
        feedRepository?.setTraceId(FeedEventReporter.refreshFeedTraceId(hashCode(), "3.0"))
        feedRepository?.load()
        // Built after load() has started, then handed to the presenter so it can report exposure
        // for loaded items.
        setupExposeHelper()
    }

    private fun setupExposeHelper() {
        exposeHelper = ListDataExposeHelper.create(lifecycle, recyclerView, object : ListDataExposeHelper.ExposeDataHolder {
            override fun getListIndex(adapterIndex: Int): Int {
                // Converts an adapter position to a data index, e.g. with a header offset of 1,
                // adapter index 5 maps to list index 4.
                return adapterIndex - getHeaderOffset()
            }

            override fun getBeans(): List<ExposableBean>? {
                return feedRepository?.dataList
            }
        })
        feedRepository?.setExposeHelper(exposeHelper)
    }

    private fun setupListeners() {
        // A pull resets the presenter and sets a fresh trace id before refreshing, and marks one
        // request as outstanding again.
        refreshLayout?.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                val traceId = FeedEventReporter.refreshFeedTraceId(this@LocationFeedFragment.hashCode(), "0.0")
                refreshCount.set(1)
                feedRepository?.reset()
                feedRepository?.setTraceId(traceId)
                feedRepository?.refresh(false)
            }
        })
        this.recyclerView?.setLoadMoreListener { loadMoreFeeds() }
        // Needs feedRepository to exist already, which is why onResume calls loadFeeds before this
        // method; otherwise the listener is never set.
        feedRepository?.setPageListener(object : FeedPresenter.PageChangeCallback {
            override fun onPageChanged(number: Int) {
                recyclerView?.layoutManager?.scrollToPosition(number)
            }
        })
    }

    private fun loadMoreFeeds() {
        feedRepository?.setTraceId(FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0"))
        feedRepository?.load()
    }

    companion object {
        private val KEY_LOCATION_NAME: String = "KEY_LOCATION_NAME"

        /**
         * Stores the name in the arguments so that onCreateView can read it when the fragment is
         * recreated.
         */
        fun newInstance(loationName: String): LocationFeedFragment {
            val feedProvider = LocationFeedFragment()
            val args = Bundle()
            args.putString(KEY_LOCATION_NAME, loationName)
            feedProvider.arguments = args
            return feedProvider
        }
    }

    inner class FeedEventSubscriber {
        /**
         * Delivered on the main thread with priority 1, so adapter calls here run on the UI
         * thread.
         */
        @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
        fun onFeedEvent(event: FeedEvent) {
            // With no adapter yet there is nothing to update, so the event is dropped.
            if (adapter == null) return
            // 4: follow state changed
            if (event.eventType == 4) {
                // Follow changes go to the presenter whether or not the event carries a feed id.
                event.followBean?.let { feedRepository?.onFollowChanged(it) }
                return
            }
            val feedId = event.feedId
            if (!TextUtils.isEmpty(feedId)) {
                // Only the first value of the returned pair is used to find the bean in the list.
                val pair = feedId?.let { feedRepository?.findFeedById(it) }
                val feedBean = pair?.first
                val index = feedRepository?.dataList?.indexOf(feedBean) ?: 0
                // Feeds that aren't in this list end the handling here.
                val stub: FeedBean = feedBean ?: return
                when (event.eventType) {
                    // 2: like state changed
                    2 -> {
                        // The like state and count are copied from the event and only that row is
                        // redrawn.
                        stub.is_liked = event.is_liked
                        stub.like_count = event.like_count
                        adapter?.notifyItemChanged(index)
                    }
                    // 1: feed deleted
                    1 -> {
                        // After removing the row, the empty state is shown if the list is now
                        // empty or missing.
                        feedRepository?.dataList?.removeAt(index)
                        adapter?.notifyItemRemoved(index)
                        if (feedRepository?.dataList?.isEmpty() != false) {
                            showEmptyState()
                        }
                    }
                }
            }
        }
    }
}
