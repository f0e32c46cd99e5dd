/*
 * Shows a user's landmarks in a three-column pull-to-refresh, load-more grid fed by a
 * LandmarkListPager that onCreate builds from the user_uid and city_uid arguments. setupList
 * shares the pager's list with the adapter and turns the spinner on. Results come back through
 * onSuccess or onFailure, which pick the empty, error or grid state and notify the adapter.
 * Refresh resets and reloads, load-more loads again, exposure tracking runs between onResume and
 * onPause, and a tap opens the landmark by id.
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
import androidx.recyclerview.widget.GridLayoutManager
import app.ads.download.PlaceHolderView
import app.recycler2.TaskCallback
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.LandmarkListPager
import com.renvozo.mtcommunity.common.bean.SimpleLandmarkBean
import com.renvozo.mtcommunity.common.bean.StatisticsLandmarkBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkActivity
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import clickutil.RapidActionGuard
import feedback.ProgressFragment
import landmark.SimpleLandmarkAdapter
import listener.OnPositionClickListener
import toast.ToastUtil

class UserLandmarkFragment : ProgressFragment(), OnPositionClickListener, LandmarkListPager.Callback2, TaskCallback, PullToRefreshLayout.OnPullToRefreshListener {

    private var pullToRefresh: PullToRefreshLayout? = null
    private var recyclerView: LoadMoreRecyclerView? = null
    private var emptyView: PlaceHolderView? = null
    
    private var adapter: SimpleLandmarkAdapter? = null
    private var landmarks: List<SimpleLandmarkBean?>? = null
    private var presenter: LandmarkListPager? = null


    private var userUid = 0L
    private var cityUid = 0L
    /**
     * Read from page_type, which newInstance sets to 2 for the logged-in user's own page and 3 for
     * anyone else.
     */
    private var pageType = 0

    private fun setupList() {
        val context = context ?: return
        landmarks = presenter!!.landmarks
        // The cast requires the pager's list to be an ArrayList or null; any other List type fails
        // here with a ClassCastException.
        adapter = SimpleLandmarkAdapter(landmarks as ArrayList<SimpleLandmarkBean>?, context).apply { 
            setOnPositionClickListener(this@UserLandmarkFragment)
        }
        recyclerView?.adapter = adapter
        recyclerView?.setLoadMoreListener(this)
        pullToRefresh?.setOnPullToRefresh(this)
        // Unlike load-more or refresh, this does not call load; the spinner stays on until
        // onSuccess or onFailure arrives.
        pullToRefresh?.setRefreshing(true)
    }

    private fun initEmptyView(root: View) {
        emptyView = PlaceHolderView.Builder()
                .setViewStub(root.findViewById<View>(R.id.vs_place_holder) as ViewStub)
                .addNoDataState()
                .addNoNetworkState()
                .build()
    }

    override fun onPositionClick(position: Int) {
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        // Entries may be null, so tapping a null row does nothing; the detail page is opened by id
        // alone, without the bean.
        landmarks?.get(position)?.let { landmark ->
            val id = landmark.landmark_id
            StatisticsLandmarkBean(id.toString(), "1", "5").run {
                CommunityStaticsticsHelper.reportLandmarkStat(this)
            }
            val activity: FragmentActivity? = getHostActivity()
            startActivity(if (activity != null) CommunityLandmarkActivity.createIntentById(activity, id, null) else null)
        }

    }

    override fun onLoadMore() {
        FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
        presenter?.load()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pageType = it.getInt("page_type")
            cityUid = it.getLong("city_uid")
            userUid = it.getLong("user_uid")
            // Missing keys read as 0, so the pager is created whenever an arguments bundle is
            // present.
            presenter = LandmarkListPager.create(userUid, cityUid, this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_fragment_city_user_landmark, container, false)
    }

    override fun onFailure(bean: ResponseBean?) {
        pullToRefresh?.setRefreshing(false)
        if (getActivitySafely() == null) {
            return
        }
        val noData = landmarks == null || landmarks!!.isEmpty()
        // With a null bean, the safe call yields null, which is not 0L, so an empty page shows
        // state 1 instead of the error state 2. Otherwise, error_code 0 with no rows shows state
        // 2, any other code with no rows shows state 1, and existing rows stay visible.
        if (bean?.error_code == 0L && noData) {
            showErrorView()
        } else if (noData) {
            showEmptyView()
        } else {
            hideEmptyView()
        }
        if (!TextUtils.isEmpty(bean?.msg)) {
            ToastUtil.showShortToast(bean?.msg)
        }
    }

    fun hideEmptyView() {
        // Uses !!, so it must only be called after initEmptyView has set the placeholder in
        // onViewCreated.
        emptyView!!.hide()
    }

    override fun onSuccess(data: List<SimpleLandmarkBean?>?, clean: Boolean, endless: Boolean, isPullEmpty: Boolean) {
        pullToRefresh?.setRefreshing(false)
        if (getActivitySafely() == null) {
            return
        }
        // Emptiness comes from the shared list, not from data, so a page that adds nothing to a
        // non-empty list still keeps the grid.
        val noData = landmarks == null || landmarks!!.isEmpty()
        if (noData) {
            showEmptyView()
        } else {
            hideEmptyView()
            if (endless) {
                recyclerView?.markNoMore()
            } else {
                recyclerView?.showLoadMoreError()
            }
            if (clean) {
                adapter?.notifyDataSetChanged()
            } else {
                val newItemCount = if (data == null) 0 else data.size
                // For example, after a second page of 12 rows the adapter reports 24, so rows 12
                // to 23 are announced. An empty page or a negative start notifies nothing.
                val start = (adapter?.itemCount ?: 0) - newItemCount
                if (start >= 0 && newItemCount > 0) {
                    adapter?.notifyItemRangeInserted(start, newItemCount)
                }
            }
            if (!isPullEmpty && clean) {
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
        // Tracking stops and queued statistics are flushed while paused. onResume restarts
        // tracking with "5", the value this page also puts in its tap statistic.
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
            ExposeStat.start(2, "5", recyclerView, landmarks!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pullToRefresh = view.findViewById<View>(R.id.pullToRefresh) as PullToRefreshLayout?
        recyclerView = view.findViewById<View>(R.id.recyclerView) as LoadMoreRecyclerView?
        recyclerView?.layoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)
        initEmptyView(view)
        setupList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(cityUid: Long, userUid: Long): UserLandmarkFragment {
            val args = Bundle()
            args.putLong("user_uid", userUid)
            args.putLong("city_uid", cityUid)
            // The page type is fixed when the fragment is built, by comparing the user uid with
            // the current account's uid at that moment.
            args.putInt("page_type", if (userUid == AccountLoginHelper.getCurrentUid()) 2 else 3)
            val fragment = UserLandmarkFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
