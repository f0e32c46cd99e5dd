/*
 * Shows a list of recommended users, first filled from the fragment's arguments and then replaced
 * by results from a RecommendUserManager whose callback swaps the adapter items and stops the
 * refresh spinner. The users field mirrors those items, and exposure reporting, follow-state
 * updates and in-place user replacement all index it by adapter position. Exposure is reported on
 * throttled scrolls, on resume and after events, through ExposeRecommendUserCache, which is
 * cleared on pause. EventBus registration spans onCreate to onDestroy, so the handlers look up
 * views with null checks.
 */
package attention

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.community.attention.RecommendUserHolder
import app.community.recommend.RecommendUserItem
import app.window.WindowInsetsUtils
import analytics.exposure.ExposeRecommendUserCache
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.RecommendUserManager
import com.renvozo.mtcommunity.common.bean.ExposeRecommendUserBean
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.viewholder.RecommendUserListViewHolder
import com.renvozo.util.ActivityUtils
import app.ads.download.FollowStateMapper
import listener.ItemClickListener
import clickutil.RapidActionGuard
import utils.NetworkUtils
import recycler.BaseListAdapter
import recycler.BaseViewHolder2
import recycler.UserItemAnimator
import toast.ToastUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AttentionRecommendFragment : Fragment() {
    /**
     * Starts as the argument list and is replaced by the adapter's items after each non-empty
     * load; positions in it are treated as adapter positions everywhere.
     */
    private var users: MutableList<RecommendUserBean>? = null
    private var adapter: BaseListAdapter<RecommendUserBean>? = null
    /**
     * Time of the last scroll that triggered an exposure report, used to throttle reports to one
     * per 300 ms.
     */
    private var lastScrollTime: Long = 0
    /**
     * Created in setupViews; other classes can read it but only this fragment assigns it.
     */
    var loader: RecommendUserManager? = null
        private set

    private val itemClickListener: RecommendItemClickListener = RecommendItemClickListener()

    private val loadCallback: BaseFeedPresenter.PresenterCallback<RecommendUserBean> = object : BaseFeedPresenter.PresenterCallbackAdapter<RecommendUserBean>() {
        // A null or empty result keeps the current items, but the refresh spinner is stopped
        // either way.
        override fun onListLoaded(list: List<RecommendUserBean>?, isRefresh: Boolean, showEmpty: Boolean, isClear: Boolean) {
            if (!list.isNullOrEmpty()) {
                adapter?.resetItems(list)
                updateUsers(adapter?.items)
            }
            this@AttentionRecommendFragment.view?.findViewById<PullToRefreshLayout>(R.id.recommendRefreshLayout)?.setRefreshing(false)
        }

        // Stops the spinner and shows the server message only when one is present.
        override fun onResponseFailure(errorBean: ResponseBean?) {
            this@AttentionRecommendFragment.view?.findViewById<PullToRefreshLayout>(R.id.recommendRefreshLayout)?.setRefreshing(false)
            if (errorBean != null && !TextUtils.isEmpty(errorBean.msg)) {
                ToastUtil.showShortToast(errorBean.msg)
            }
        }
    }

    // Records an exposure for every user currently visible in the list.
    fun reportExposure() {
        // Returns quietly when the view or a LinearLayoutManager is not available yet.
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        val manager = recyclerView?.layoutManager as? LinearLayoutManager
        if (manager == null) return

        val firstPos = manager.findFirstVisibleItemPosition()
        val lastPos = manager.findLastVisibleItemPosition()

        // Any out-of-range window skips the whole report; for example, first 2 and last 5 with
        // only 4 users reports nothing.
        if (firstPos < 0 || lastPos >= users!!.size || firstPos > lastPos) return

        for (position in firstPos..lastPos) {
            val user = users?.get(position) ?: return
            // Positions are 1-based in the tag, so position 0 is sent as "1", matching the tags
            // set in onBindViewHolder.
            val spm = PageTracker.getInstance().getSpm("list", (position + 1).toString())
            val bean = ExposeRecommendUserBean(user.uid.toString(), spm, user.scm, user.replaceUserId)
            // The replaced user's id is sent with the first exposure of the new user only.
            user.replaceUserId = null
            // The exposure count goes up only when the cache's addUser returns true.
            if (ExposeRecommendUserCache.addUser(bean)) {
                user.exposeInfo.mExposeTimes++
            }
        }
    }

    private class RecommendAdapter(list: List<RecommendUserBean>, itemClickListener: RecommendItemClickListener) : BaseListAdapter<RecommendUserBean>(list, itemClickListener) {
        override fun onBindViewHolder(holder: BaseViewHolder2<RecommendUserBean>, position: Int) {
            if (holder is RecommendUserHolder) {
                // Tags the follow button with the same 1-based list position before the base class
                // binds the row.
                FeedEventReporter.setSpmTags(holder.followView, "list", "" + (position + 1))
            }
            super.onBindViewHolder(holder, position)
        }

        override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder2<RecommendUserBean> {
            return RecommendUserHolder.FACTORY.create(parent)
        }
    }

    fun setupViews() {
        // Results arrive through loadCallback, so onListLoaded and onResponseFailure update this
        // fragment.
        loader = RecommendUserManager(AccountLoginHelper.getCurrentUid(), 14, loadCallback)
        val refreshLayout = requireView().findViewById<PullToRefreshLayout>(R.id.recommendRefreshLayout)
        // The pull gesture is turned off, though the listener below is still attached and would
        // call loadMore and then loadByLocation.
        refreshLayout.setEnabled(false)
        refreshLayout.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                loader?.loadMore()
                loader?.loadByLocation()
            }
        })
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        // When no list was passed, users stays null while the adapter gets its own empty list.
        users = arguments?.getParcelableArrayList<RecommendUserBean>(KEY_RECOMMEND_LIST)
        adapter = RecommendAdapter(users ?: ArrayList(), itemClickListener)
        recyclerView.setAdapter(adapter)
        recyclerView.setItemAnimator(UserItemAnimator())
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val current = System.currentTimeMillis()
                // For example, reports at 1000 ms and a scroll at 1200 ms is ignored, while one at
                // 1350 ms reports and becomes the new mark.
                if (current - lastScrollTime < 300L) return
                lastScrollTime = current
                reportExposure()
            }
        })
    }

    fun updateUsers(users: MutableList<RecommendUserBean>?) {
        this.users = users
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy, so events can arrive while no view exists.
        EventBus.getDefault().register(this)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_fragment_attention_recommend, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFeedEvent(event: FeedEvent?) {
        // Only events with eventType 4 are handled, and only when a user list exists.
        if (event != null && users != null && event.eventType == 4) {
            val eventBean: FollowEventBean? = event.followBean
            users?.let { localUsers ->
                for (i in localUsers.indices) {
                    val user = localUsers[i]
                    if (eventBean != null && user.uid == eventBean.other_uid) {
                        // A missing display state is treated as not followed.
                        val needShowState = eventBean.need_show_state
                            ?: FollowView.FollowState.UN_FOLLOW
                        val friendshipState = FollowStateMapper.toFriendshipStatus(needShowState)
                        user.friendship_status = friendshipState
                        // Rows with no bound view holder only get their data changed here.
                        val holder = view?.findViewById<RecyclerView>(R.id.recyclerView)?.findViewHolderForAdapterPosition(i)
                        if (holder != null) {
                            val vh = holder as? RecommendUserHolder
                            val state = FollowStateMapper.toFollowState(user.friendship_status)
                            // Followed or mutual users lose the follow button, and a
                            // RecommendUserItem carrying this user is posted; other states show
                            // the button again.
                            when (state) {
                                FollowView.FollowState.BOTH_FOLLOW,
                                FollowView.FollowState.HAS_FOLLOW -> {
                                    vh?.followView?.setVisibility(View.GONE)
                                    EventBus.getDefault().post(RecommendUserItem(-1L, user))
                                }
                                else -> vh?.followView?.setVisibility(View.VISIBLE)
                            }
                        }
                    }
                }
            }
            // Runs after every matching event, even if no user matched.
            reportExposure()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewRecommendUser(newRecommendUserEvent: RecommendUserItem) {
        // Every row whose uid matches the event's userId is swapped for the event's user, not just
        // the first.
        users?.let { localUsers ->
            for (i in localUsers.indices) {
                val user = localUsers[i]
                if (newRecommendUserEvent.userId == user.uid) {
                    // Stores the old uid so the next exposure of the new user reports which user
                    // it replaced.
                    newRecommendUserEvent.recommendUser.replaceUserId = user.uid.toString()
                    localUsers[i] = newRecommendUserEvent.recommendUser
                    adapter?.notifyItemChanged(i)
                    reportExposure()
                    // Posted once per replaced row.
                    EventBus.getDefault().post(RecommendUserListViewHolder.FollowSuccessEvent())
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Emptying the cache lets users already recorded be counted again after the next resume.
        ExposeRecommendUserCache.clear()
    }

    override fun onResume() {
        super.onResume()
        // Posting defers the report to a later main-thread message, after the list has been laid
        // out, so visible positions are available.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).post(Runnable { this.reportExposureDeferred() })
    }

    private fun reportExposureDeferred() {
        reportExposure()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Toolbar setup comes first, and setupViews runs last because it uses requireView.
        view.findViewById<View>(R.id.btn_back).setOnClickListener(this::onBackClicked)
        view.findViewById<TextView>(R.id.tv_toolbar_title).setText(R.string.meitu_app_home_attention_recommond_frinend_title)
        requireView().findViewById<View>(R.id.toolBar).setElevation(0f)
        WindowInsetsUtils.setToolbarSpace(requireView().findViewById<ViewGroup>(R.id.toolBar))
        setupViews()
    }

    /**
     * Back finishes the whole host activity rather than popping only this fragment.
     */
    private fun onBackClicked(view: View?) {
        val activity = getActivity()
        activity?.finish()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class RecommendItemClickListener : ItemClickListener<RecommendUserBean> {
        override fun onItemClick(view: View, bean: RecommendUserBean?, position: Int) {
            // Rapid repeat taps and taps without a network end here, before any reporting or
            // navigation.
            if (RapidActionGuard.isRapidTap()) return

            if (!NetworkUtils.isNetworkAvailable(this@AttentionRecommendFragment.getContext())) {
                ToastUtil.showResToast(R.string.feedback_error_network)
                return
            }

            // A missing bean is reported with uid 0 and null name and scm.
            FeedEventReporter.reportUserClickDetail(
                    bean?.uid ?: 0L, bean?.screen_name, "", bean?.scm, "list", "" + (position + 1))
            val activity = ActivityUtils.findActivity(view) ?: return
            // The helper calls onLoggedIn or onNotLoggedIn; the user page opens only in the
            // logged-in case.
            ContinueActionAfterLoginHelper.getInstance().action(activity as LifecycleOwner,
                                                         object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                                                             override fun onLoggedIn() {
                                                                 bean?.let { UserHelper.startUserMainActivityAtTab(activity, it.uid, 2) }
                                                             }

                                                             override fun onNotLoggedIn() {
                                                                 // Assumes the fragment's context is an Activity, as
                                                                 // the cast requires.
                                                                 AccountLoginHelper.loginWithDefaultTag(
                                                                         this@AttentionRecommendFragment.getContext() as Activity, 2)
                                                             }
                                                         })
        }
    }

    companion object {
        private const val KEY_RECOMMEND_LIST = "recommend_list"
        /**
         * A null list is stored as an empty one, and the list is copied into an ArrayList because
         * the bundle needs one.
         */
        fun newInstance(list: List<RecommendUserBean>?): AttentionRecommendFragment {
            val fragment = AttentionRecommendFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList(KEY_RECOMMEND_LIST, ArrayList(list ?: ArrayList()))
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
