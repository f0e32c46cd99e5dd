/*
 * Shows the users linked to one place, using a UserListLoader handed over through a static slot:
 * createIntent stores the loader, and initData takes it and clears the slot, so createIntent has
 * to run before the activity starts. Load results arrive in loadCallback, which drives the refresh
 * spinner, the load-more footer, the adapter notifications and a placeholder view. An EventBus
 * subscriber changes follow status in the loader's user list when follow, CursorState or account
 * events arrive. The adapter reads that same list, binds the rows and reports click and exposure
 * statistics. On finish, syncToParent runs on the loader.
 */
package com.renvozo.mtcommunity.landmark.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import app.ads.download.PlaceHolderView
import app.ads.download.UserDisplayHelper
import app.model.CursorState
import app.net.params.ScrollToTopHelper
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.UserListLoader
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.StatisticsUserBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.util.ImageThumbnailUtils
import app.ads.download.FollowStateMapper
import analytics.report.StatisticsManager
import clickutil.RapidActionGuard
import json.JsonUtils
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import toast.ToastUtil

class CommunityLandmarkUserActivity : CommunityBaseActivity() {
    private var pullToRefreshLayout: PullToRefreshLayout? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var recyclerView: LoadMoreRecyclerView? = null
    private var presenter: UserListLoader? = null
    private var adapter: LandmarkUserAdapter? = null
    private var placeName: String? = null
    private var stateView: PlaceHolderView? = null
    private val transitions = TransitionSet()
    /**
     * Handles both refresh and paging results from the loader, then decides between the empty
     * placeholder and the list from whatever list the loader holds at that point.
     */
    private val loadCallback: BaseFeedPresenter.PresenterCallbackAdapter<UserBean> = object : BaseFeedPresenter.PresenterCallbackAdapter<UserBean>() {
        override fun onListLoaded(data: List<UserBean>?, isRefresh: Boolean, noMore: Boolean, hasError: Boolean) {
            super.onListLoaded(data, isRefresh, noMore, hasError)
            // The spinner is stopped here only after a refresh that succeeded; failed loads reach
            // onResponseFailure, which always stops it.
            if (!hasError && isRefresh) {
                pullToRefreshLayout?.isRefreshing = false
            }
            if (noMore) {
                recyclerView?.markNoMore()
            } else if (!hasError) {
                recyclerView?.showLoadMoreError()
            }

            if (isRefresh) {
                adapter?.notifyDataSetChanged()
            } else {
                // The offset arithmetic assumes itemCount already includes the page just appended.
                // Example: 20 rows plus a page of 10 gives itemCount 30, so the insert runs from
                // index 20 with count 10.
                val offset = adapter?.itemCount ?: 0
                val size = data?.size ?: 0
                adapter?.notifyItemRangeInserted(offset - size, size)
            }

            if (!hasError && isRefresh) {
                // The exposure report waits until the main queue is idle, so the refreshed rows
                // are laid out first. Returning false removes the handler after its single run.
                Looper.myQueue().addIdleHandler(MessageQueue.IdleHandler {
                    adapter?.reportExposure()
                    false
                })
            }
            // A missing loader or list counts as empty, so the placeholder still shows.
            val isEmpty = presenter?.getUserList()?.isEmpty() ?: true
            if (isEmpty) {
                // 1: empty list placeholder
                stateView?.showState(1)
            } else {
                stateView?.hide()
            }

        }

        override fun onResponseFailure(response: ResponseBean?) {
            super.onResponseFailure(response)
            // Network errors get a fixed resource toast. Other failures show the server message
            // only when it is non-empty.
            if (response?.isNetworkError ?: false) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            } else {
                if (!TextUtils.isEmpty(response?.msg)) {
                    ToastUtil.showShortToast(response?.msg)
                }
            }
            // The failure placeholder appears only when nothing has loaded yet, so rows already
            // shown stay visible after a failed page.
            val isEmpty = presenter?.getUserList()?.isEmpty() ?: true
            if (isEmpty) {
                // 2: load failure placeholder
                stateView?.showState(2)
            }
            // Clears the footer's loading state and the spinner so that another load can be
            // triggered.
            recyclerView?.resetLoadingState()
            pullToRefreshLayout?.isRefreshing = false
        }
    }
    /**
     * Registered in onCreate and unregistered in onDestroy, so events stop reaching a destroyed
     * activity.
     */
    private val eventSubscriber = EventSubscriber()

    private fun initData() {
        // Takes the loader left in the companion slot and clears the slot, so the static field
        // stops holding it once it has been handed over.
        presenter = UserListLoader.createFrom(pendingPresenter, loadCallback).also {
            pendingPresenter = null
        }
        // This set animates a row when its follow button is hidden after a follow event.
        transitions.addTransition(Fade())
        transitions.addTransition(ChangeBounds())
        transitions.setDuration(500L)
        // States 1 and 2 are given the same text and drawable.
        stateView = PlaceHolderView.Builder()
                .setViewStub(findViewById<ViewStub>(R.id.vs_place_holder))
                .putState(2,
                        R.string.community_no_network_notify,
                        R.drawable.bg_nonetwork)
                .putState(1,
                        R.string.community_no_network_notify,
                        R.drawable.bg_nonetwork)
                .build()

        // The adapter gets the loader's list and the loader's uid as landmarkId, with 0 when there
        // is no loader.
        adapter = LandmarkUserAdapter(this@CommunityLandmarkUserActivity, recyclerView, presenter?.getUserList(), presenter?.getUid()
                ?: 0).also {
            // If the loader had already reached its end before the handover, the footer starts as
            // no-more.
            if (presenter?.isEndReached() ?: false) {
                recyclerView?.markNoMore()
            }
        }
        recyclerView?.adapter = adapter
        // Posting the call delays the first exposure report until the first layout, when visible
        // positions exist.
        recyclerView?.post {
            adapter?.reportExposure()
        }

    }

    private fun initView() {
        val tvTitle: TextView = findViewById(R.id.tv_toolbar_title)
        // The title is the format string filled with the place name from the intent.
        tvTitle.text = String.format(getString(R.string.meitu_community_they_in_xx_place), placeName)

        findViewById<View>(R.id.btn_toolbar_right_navi).visibility = View.GONE
        pullToRefreshLayout = findViewById(R.id.pullToRefresh)
        recyclerView = findViewById(R.id.recyclerView)
        // With no item animator, notifyItemChanged rebinds rows without the default change
        // animation.
        recyclerView?.itemAnimator = null
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = linearLayoutManager
    }

    private fun initListeners() {
        ScrollToTopHelper.create().bind(findViewById(R.id.top_bar), recyclerView)
        pullToRefreshLayout?.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                // The trace id is keyed by this activity's hashCode, with "0.0" for
                // pull-to-refresh and "1.0" for load-more.
                FeedEventReporter.refreshFeedTraceId(this@CommunityLandmarkUserActivity.hashCode(), "0.0")
                // A refresh is made of the loader's paging calls: markPagingEnd is called first,
                // then loadNextPage.
                presenter?.markPagingEnd()
                presenter?.loadNextPage()
            }
        })
        recyclerView?.setLoadMoreListener {
            // Inside this lambda, hashCode() is still the activity's, so both trace ids share a
            // key.
            FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
            presenter?.loadNextPage()
        }
        findViewById<View>(R.id.btn_back).setOnClickListener {
            // Repeated rapid taps on back are ignored.
            if (RapidActionGuard.isRapidTap()) {
                return@setOnClickListener
            }
            finish()
        }
    }

    override fun finish() {
        // Runs before super.finish, so it covers the back button and the system finish alike. On
        // the early finish in onCreate the loader is still null, so the call is skipped.
        presenter?.syncToParent()
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        placeName = intent.getStringExtra(placeNameKey)
        // finish does not return from onCreate, so registration, layout and data setup still run
        // afterwards.
        if (TextUtils.isEmpty(placeName)) {
            finish()
        }
        EventBus.getDefault().register(eventSubscriber)
        // Page statistics are tied to the lifecycle under the page name "world_landmarkuser".
        PageStatisticsObserver.observe(lifecycle, "world_landmarkuser"){
            this
        }
        setContentView(R.layout.community_activity_landmark_user)
        initView()
        initData()
        initListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(eventSubscriber)
    }

    override fun onPause() {
        super.onPause()
        // Queued statistics are flushed each time the page is paused.
        StatisticsManager.getInstance().flush()
    }

    inner class EventSubscriber {

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(feedEvent: FeedEvent?) {
            // Events that arrive while no loader is set are dropped.
            if (feedEvent == null || presenter == null) {
                return
            }
            when (feedEvent.eventType) {
                // 4: follow state changed
                4 -> {
                    val data = presenter?.getUserList()
                    if (data.isNullOrEmpty()) {
                        return
                    }
                    val followBean = feedEvent.followBean
                    // Looks for the first user whose uid equals other_uid, and the break stops
                    // after that match.
                    for (index in 0 until data.size) {
                        val user = data[index]
                        if (followBean != null && user.uid == followBean.other_uid) {
                            val needShowState = followBean.need_show_state
                            // friendship_status changes only when the event carries
                            // need_show_state. The row is still refreshed either way.
                            if (needShowState != null) {
                                user.friendship_status = FollowStateMapper.toFriendshipStatus(needShowState)
                            }
                            // While resumed, a row on screen is changed in place with the fade and
                            // bounds transition. A row off screen has no holder, and the new
                            // status shows when it is next bound. While not resumed, the row is
                            // rebound through notifyItemChanged.
                            if (isResumed) {
                                val viewHolder = recyclerView?.findViewHolderForAdapterPosition(index) as LandmarkUserAdapter.UserViewHolder?
                                viewHolder?.apply {
                                    val followState = FollowStateMapper.toFollowState(user.friendship_status)
                                    if (followState == FollowView.FollowState.BOTH_FOLLOW || followState == FollowView.FollowState.HAS_FOLLOW) {
                                        TransitionManager.beginDelayedTransition(itemView as ViewGroup, transitions)
                                        followView.visibility = View.GONE
                                    } else {
                                        try {
                                            // Any running fade on the row is cut short before the
                                            // button is shown again. A NullPointerException here
                                            // is caught and printed.
                                            TransitionManager.endTransitions(itemView as ViewGroup)
                                        } catch (npe: NullPointerException) {
                                            npe.printStackTrace()
                                        }
                                        followView.visibility = View.VISIBLE
                                    }
                                }
                            } else {
                                adapter?.notifyItemChanged(index)
                            }
                            break
                        }
                    }
                }
            }

        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(blackListEvent: CursorState) {
            val data = presenter?.getUserList()
            data?.apply {
                for (index in 0 until data.size) {
                    val user = data[index]
                    if (user.uid == blackListEvent.timestamp) {
                        user.friendship_status = FollowStateMapper.toFriendshipStatus(FollowView.FollowState.UN_FOLLOW)
                        adapter?.notifyItemChanged(index)
                    }
                }

            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(accountEvent: AccountEvent?) {
            if (accountEvent != null) {
                // For eventType 0 all rows are rebound and the current uid is read again.
                // notifyDataSetChanged only schedules the rebinding, so the rebound rows see the
                // new uid.
                if (accountEvent.eventType == 0) {
                    adapter?.notifyDataSetChanged()
                    adapter?.refreshCurrentUid()
                }
            }
        }
    }

    /**
     * Binds the loader's user list to rows. It also reports statistics, using landmarkId as
     * landmark_id on every click and exposure bean.
     */
    class LandmarkUserAdapter(private val mContext: Activity, private val recyclerView: RecyclerView?, private val users: List<UserBean>?, private val landmarkId: Long) : RecyclerView.Adapter<LandmarkUserAdapter.UserViewHolder>() {
        private var lastScrollTime = 0L
        /**
         * Cached so that bind can hide the follow button on the signed-in user's own row.
         * refreshCurrentUid updates it.
         */
        private var currentUid = AccountLoginHelper.getCurrentUid()
        /**
         * One listener is shared by all rows. The position comes from the RecyclerView and is
         * checked against the list size, so a detached view (-1) or a stale position is ignored.
         */
        private val itemClickListener = View.OnClickListener { view ->
            if (RapidActionGuard.isRapidTap()) {
                return@OnClickListener
            }
            val pos = recyclerView?.getChildAdapterPosition(view) ?: -1
            if (pos >= 0 && pos < (users?.size ?: 0)) {
                // The out segment is 1-based, so position 0 is reported as "1".
                PageTracker.getInstance().setOutSegments("list", "${pos + 1}")
                users?.get(pos)?.let {
                    UserHelper.startUserMainActivity(mContext, it.uid)
                    // Opens the user's main page first, then logs the click with source "2" and
                    // the landmark id.
                    val statisticsUserBean = StatisticsUserBean(it, "2").apply {
                        this.landmark_id = landmarkId
                    }
                    val jsonObject = JsonUtils.getGson().toJsonTree(statisticsUserBean).asJsonObject
                    StatisticsManager.getInstance().onEvent("landmark_user/click", jsonObject)
                }
            }
        }

        init {
            recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val nowTime = System.currentTimeMillis()
                    // Report exposure at most once every 300 ms while scrolling
                    if (nowTime - lastScrollTime < 300) {
                        return
                    }
                    lastScrollTime = nowTime
                    reportExposure()
                }
            })
        }

        override fun getItemCount(): Int {
            return users?.size ?: 0
        }

        /**
         * Needs a LinearLayoutManager. It builds one bean per visible row and sends them all in a
         * single batch, for example 4 beans when rows 2 to 5 are visible.
         */
        fun reportExposure() {
            if (recyclerView == null
                    || recyclerView.layoutManager !is LinearLayoutManager) {
                return
            }
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstIndex = layoutManager.findFirstVisibleItemPosition()
            val lastIndex = layoutManager.findLastVisibleItemPosition()
            // Skips the report when nothing is visible (first index -1) or when the last visible
            // index is past the list.
            if (firstIndex < 0 || lastIndex >= (users?.size ?: 0)) {
                return
            }
            val baseBeanList = ArrayList<BaseBean>()

            for (i in firstIndex..lastIndex) {
                val user = StatisticsUserBean(users?.get(i), "2").apply {
                    landmark_id = landmarkId
                }
                baseBeanList.add(user)
            }
            StatisticsManager.getInstance().reportBatch("landmark_user/expose", baseBeanList)

        }

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val user = users?.get(position)
            user?.let {
                holder.nameView.text = it.screen_name
                if (TextUtils.isEmpty(it.desc)) {
                    holder.descriptionView.visibility = View.GONE
                } else {
                    holder.descriptionView.visibility = View.VISIBLE
                    holder.descriptionView.text = it.desc
                }
                // The avatar is loaded as a size-40 thumbnail URL, together with the user's
                // identity type.
                val imageUrl = ImageThumbnailUtils.getThumbnailUrl(it.avatar_url, 40)
                UserDisplayHelper.loadAvatar(holder.avatarView, imageUrl, it.identity_type)
                val followState = FollowStateMapper.toFollowState(it.friendship_status)
                holder.followView.bindUser(it.uid, followState)
                holder.followView.setScm(it.scm)
                // The follow button is hidden for followed or mutual users and for the signed-in
                // user's own row. Otherwise it is shown, so recycled rows are always reset.
                if (followState == FollowView.FollowState.BOTH_FOLLOW
                        || followState == FollowView.FollowState.HAS_FOLLOW
                        || it.uid == currentUid) {
                    holder.followView.visibility = View.GONE
                } else {
                    holder.followView.visibility = View.VISIBLE
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val view = LayoutInflater.from(mContext).inflate(R.layout.community_item_landmark_user, parent, false)
            return UserViewHolder(view)
        }

        inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val descriptionView: TextView = itemView.findViewById(R.id.tv_desc)
            val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
            val nameView: TextView = itemView.findViewById(R.id.tv_name)
            val followView: FollowView = itemView.findViewById(R.id.follow_view)

            init {
                // Each row's follow view gets the landmark id as its source id and "12" as its
                // source type, with its own animation off.
                followView.fromId = landmarkId.toString()
                followView.fromType = "12"
                followView.setEnableAnimation(false)
                itemView.setOnClickListener(itemClickListener)
            }
        }

        fun refreshCurrentUid() {
            currentUid = AccountLoginHelper.getCurrentUid()
        }
    }

    companion object {
        /**
         * Holds the loader between createIntent and the next activity's initData. If a second
         * intent is created before then, it replaces the first loader.
         */
        private var pendingPresenter: UserListLoader? = null
        val placeNameKey = "KEY_PLACE_NAME"

        /**
         * Stores the loader in the static slot as a side effect, so the returned intent only works
         * within this process.
         */
        fun createIntent(context: Context, userPresenter: UserListLoader, placeName: String): Intent {
            return Intent(context, CommunityLandmarkUserActivity::class.java).apply {
                putExtra(placeNameKey, placeName)
                pendingPresenter = userPresenter
            }
        }
    }
}
