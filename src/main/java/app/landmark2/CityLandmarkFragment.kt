/*
 * Lists a city's landmarks in a vertical pull-to-refresh, load-more list fed by a
 * LandmarkListFragment that onCreate builds from the city_uid argument. Once the views exist,
 * setupList hands the presenter's list to the adapter and starts the first load. The presenter
 * answers through onLoaded or onFailure, which pick the empty, error or list state and notify the
 * adapter. Pull-to-refresh resets and reloads, load-more loads again, exposure tracking runs from
 * onResume to onPause, and a tap opens the landmark's detail page.
 */
package app.landmark2

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import analytics.report.ExposeStat
import analytics.report.StatisticsManager
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads.download.PlaceHolderView
import app.net.params.ScrollToTopHelper
import app.recycler2.TaskCallback
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.LandmarkListFragment
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import com.renvozo.mtcommunity.common.bean.StatisticsLandmarkBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.statistics.AutoRefreshHelper
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkActivity
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import clickutil.RapidActionGuard
import feedback.ProgressFragment
import landmark.LandmarkAdapter
import listener.OnPositionClickListener
import toast.ToastUtil

class CityLandmarkFragment : ProgressFragment(), OnPositionClickListener, LandmarkListFragment.LandmarkListFragmentListener, TaskCallback, PullToRefreshLayout.OnPullToRefreshListener, ScrollToTopHelper.ExposeCallback {

    private var pullToRefresh: PullToRefreshLayout? = null
    private var recyclerView: LoadMoreRecyclerView? = null
    private var emptyView: PlaceHolderView? = null

    private var adapter: LandmarkAdapter? = null
    private var landmarks: List<LandmarkBean>? = null
    private var presenter: LandmarkListFragment? = null


    private fun setupList() {
        val context = context ?: return
        // The adapter gets this same list reference, and onLoaded and onFailure judge emptiness
        // from it rather than from their arguments. The !! relies on onCreate having built the
        // presenter, which happens only when arguments are set.
        landmarks = presenter!!.getLandmarks()
        adapter = LandmarkAdapter(landmarks, context)
                .apply { setOnPositionClickListener(this@CityLandmarkFragment) }
        recyclerView?.adapter = adapter
        recyclerView?.setLoadMoreListener(this)
        pullToRefresh?.setOnPullToRefresh(this)
        pullToRefresh?.showRefreshing()
        presenter?.reset()
        presenter?.load()
    }

    private fun initEmptyView(root: View) {
        emptyView = PlaceHolderView.Builder()
                .setViewStub(root.findViewById<View>(R.id.vs_place_holder) as ViewStub)
                .addNoNetworkState()
                .addEmptyState(R.string.community_empty_city_landmark, R.drawable.community_icon_no_data_default)
                .build()
    }

    override fun onPositionClick(position: Int) {
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        landmarks?.get(position)?.let {
            StatisticsLandmarkBean(it.landmark_id.toString(), "1", "4").run {
                CommunityStaticsticsHelper.reportLandmarkStat(this)
            }
            val activity: FragmentActivity? = getHostActivity()
            startActivity(if (activity != null) CommunityLandmarkActivity.createIntentFromBean(activity, it) else null)
        }
    }

    override fun onLoadMore() {
        // Load-more tags the feed trace with "1.0" and pull-to-refresh with "0.0", both keyed by
        // this fragment's hashCode, the same key passed to AutoRefreshHelper.
        FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
        presenter?.load()
    }

    override fun onScrollToTop() {
        ScrollToTopHelper.scrollToTop(recyclerView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getLong("city_uid")?.let {
            presenter = LandmarkListFragment.create(it, this)
        }
        AutoRefreshHelper.create(hashCode(), lifecycle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_fragment_city_landmark, container, false)
    }

    override fun onFailure(bean: ResponseBean) {
        pullToRefresh?.setRefreshing(false)
        if (getActivitySafely() == null) {
            return
        }
        val noData = landmarks == null || landmarks!!.isEmpty()
        // With nothing loaded, an error_code of 0 shows state 2 and any other code shows state 1.
        // With rows already shown, the list stays and only the placeholder is hidden. A non-empty
        // server message is toasted in all three cases.
        if (bean.error_code == 0L && noData) {
            showErrorView()
        } else if (noData) {
            showEmptyView()
        } else {
            hideEmptyView()
        }
        if (!TextUtils.isEmpty(bean.msg)) {
            ToastUtil.showShortToast(bean.msg)
        }
    }

    fun hideEmptyView() {
        emptyView?.hide()
    }

    override fun onLoaded(data: List<LandmarkBean>?, clean: Boolean, endless: Boolean, isPullEmpty: Boolean) {
        pullToRefresh?.setRefreshing(false)
        if (getActivitySafely() == null) {
            return
        }
        val noData = landmarks == null || landmarks!!.isEmpty()
        if (noData) {
            showEmptyView()
        } else {
            hideEmptyView()
            // endless marks that no further page exists; otherwise the footer gets
            // showLoadMoreError, the same call onRefresh makes before reloading.
            if (endless) {
                recyclerView?.markNoMore()
            } else {
                recyclerView?.showLoadMoreError()
            }
            if (clean) {
                adapter?.notifyDataSetChanged()
            } else {
                val newItemCount = if (data == null) 0 else data.size
                // An append assumes the new rows sit at the end of the shared list. For example,
                // with 30 items in the adapter after a page of 10, rows 20 to 29 are announced as
                // inserted. A negative start or an empty page notifies nothing.
                val start = (adapter?.itemCount ?: 0) - newItemCount
                if (start >= 0 && newItemCount > 0) {
                    adapter?.notifyItemRangeInserted(start, newItemCount)
                }
            }
            // Exposure is scheduled only after a clean load, never after an append.
            if (!isPullEmpty && clean) {
                //下拉如果拿空了，则不上报stat
                ExposeStat.scheduleExpose(recyclerView)
            }
        }
    }

    fun showEmptyView() {
        emptyView?.showState(1)
    }

    fun showErrorView() {
        emptyView?.showState(2)
    }

    override fun onPause() {
        super.onPause()
        // Exposure tracking stops and queued statistics are flushed while paused; onResume starts
        // tracking again.
        ExposeStat.stop(recyclerView)
        StatisticsManager.getInstance().flush()
    }

    override fun onRefresh() {
        FeedEventReporter.refreshFeedTraceId(hashCode(), "0.0")
        recyclerView?.showLoadMoreError()
        presenter?.reset()
        presenter?.load()
    }

    override fun onResume() {
        super.onResume()
        if (landmarks != null) {
            // Tracking uses the same "4" that onPositionClick puts in its statistic; while
            // landmarks is still null, nothing starts.
            ExposeStat.start(2, "4", recyclerView, landmarks!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pullToRefresh = view.findViewById<View>(R.id.pullToRefresh) as PullToRefreshLayout?
        recyclerView = view.findViewById<View>(R.id.recyclerView) as LoadMoreRecyclerView?
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        initEmptyView(view)
        setupList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The city uid travels in the arguments so that onCreate can rebuild the presenter when
         * the fragment is recreated.
         */
        fun newInstance(cityUid: Long): CityLandmarkFragment {
            val args = Bundle()
            args.putLong("city_uid", cityUid)
            val fragment = CityLandmarkFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
