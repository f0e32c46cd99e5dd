/*
 * Shows a scrollable list of recommended users, backed by a RecommendUserManager that is either
 * handed over through the companion object or created here to load by location. onCreate reads the
 * source code from the intent, binds views, builds the adapter over the manager's users, wires
 * listeners and registers an EventBus subscriber that onDestroy unregisters. The subscriber
 * updates the beans in that list when follow, block or account events arrive, then refreshes the
 * affected rows. Exposure is reported after the first layout, on throttled scrolls and after each
 * removal, and statistics for FEED are flushed on pause; finish calls pushToNext on the manager.
 */
package com.renvozo.mtcommunity.detail.recommend

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import recycler.UserItemAnimator

import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.RecommendUserManager
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.usermain.fragment.RecommendUserAdapter
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.viewholder.RecommendUserViewHolder

import app.ads.download.FollowStateMapper

import app.net.params.ScrollToTopHelper
import app.model.CursorState
import analytics.report.StatisticsManager
import clickutil.RapidActionGuard
import analytics.exposure.ExposeRecommendUserCache

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecommendUserListActivity : CommunityBaseActivity() {
    companion object {
        // Presenter handed over by the launching screen; reused instead of loading again
        private var sharedPresenter: RecommendUserManager? = null
        private const val FEED = "recommend_user/expose"
        private const val KEY_FROM = "KEY_FROM"

        /**
         * Clears sharedPresenter so this launch does not reuse a manager left behind by an earlier
         * createIntentWithPresenter call.
         */
        fun createIntent(context: Context, from: Int): Intent {
            val intent = Intent(context, RecommendUserListActivity::class.java)
            intent.putExtra(KEY_FROM, from)
            sharedPresenter = null
            return intent
        }

        /**
         * The manager is kept in a static field until the next createIntent call, and initData
         * reads it when the activity is created.
         */
        fun createIntentWithPresenter(context: Context, presenter: RecommendUserManager, from: Int): Intent {
            val intent = Intent(context, RecommendUserListActivity::class.java)
            intent.putExtra(KEY_FROM, from)
            sharedPresenter = presenter
            return intent
        }
    }

    /**
     * Attached only when this screen builds its own manager; every load result refreshes the whole
     * adapter whatever the flags say.
     */
    private var mDataListener:BaseFeedPresenter.PresenterCallback<RecommendUserBean> =
        object : BaseFeedPresenter.PresenterCallbackAdapter<RecommendUserBean>() {
            override fun onListLoaded(
                list: List<RecommendUserBean>?,
                isFirstLoad: Boolean,
                hasSuccess: Boolean,
                isUpdate: Boolean
            ) {
                adapter?.notifyDataSetChanged()
            }
        }

    private val itemAnimator: UserItemAnimator = UserItemAnimator()

    /**
     * Registered in onCreate and unregistered in onDestroy; all handlers run on the main thread,
     * so they can touch views directly.
     */
    inner class EventSubscriber {
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(blackListEvent: CursorState) {
            presenter?.let {
                it.users?.let {
                    list ->
                    val len = list.size
                    for(i in 0 until len) {
                        val bean = list[i]
                        // Every bean whose uid equals the event's timestamp is reset, not just the
                        // first, and each match refreshes its own row.
                        if (bean.uid == blackListEvent.timestamp) {
                            // A blocked user is shown as not followed
                            bean.friendship_status = FollowStateMapper.toFriendshipStatus(FollowView.FollowState.UN_FOLLOW)
                            adapter?.notifyItemChanged(i)
                        }
                    }
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(followEvent: FeedEvent?) {
            followEvent ?: return
            presenter ?: return
            followEvent.eventType?.let {
                // Only eventType 4 is handled; any other type is ignored.
                if (it == 4) {
                    val bean = followEvent.followBean
                    var pos = 0
                    presenter?.let {
                        it.users?.let {
                                list ->
                            val len = list.size
                            while (pos < len) {
                                val rec_bean = list[pos]
                                // A null followBean never matches, so the loop runs to the end
                                // without changing anything.
                                if (bean != null && rec_bean.uid == bean.other_uid) {
                                    val state = bean.need_show_state
                                    // A missing need_show_state is treated as UN_FOLLOW.
                                    if (state == null) {
                                        rec_bean.friendship_status =
                                            FollowStateMapper.toFriendshipStatus(FollowView.FollowState.UN_FOLLOW)
                                    } else {
                                        rec_bean.friendship_status = FollowStateMapper.toFriendshipStatus(state)
                                    }
                                    // The holder is null when the row is not on screen; then only
                                    // the bean changes and no view is touched here.
                                    val holder =
                                        recyclerView!!.findViewHolderForAdapterPosition(pos) as RecommendUserViewHolder?
                                    if (holder != null) {
                                        // Reads the state back from friendship_status so the view
                                        // shows the same mapping the bean now stores.
                                        val followState = FollowStateMapper.toFollowState(rec_bean.friendship_status)
                                        when (followState) {
                                            FollowView.FollowState.BOTH_FOLLOW, FollowView.FollowState.HAS_FOLLOW -> {
                                                // Animates only while resumed; otherwise the buttons
                                                // are hidden at once.
                                                if (this@RecommendUserListActivity.isResumed) {
                                                    TransitionManager.beginDelayedTransition(
                                                        holder.itemView as ViewGroup,
                                                        transitionSet
                                                    )
                                                }
                                                holder.followView?.visibility = View.GONE
                                                holder.closeButton?.visibility = View.GONE
                                            }
                                            else -> {
                                                // Ends any fade still running from an earlier follow
                                                // before the buttons are shown again, so the
                                                // transition does not fight the new visibility; a
                                                // NullPointerException here is printed and ignored.
                                                try {
                                                    TransitionManager.endTransitions(
                                                        holder.itemView as ViewGroup
                                                    )
                                                } catch (e: NullPointerException) {
                                                    e.printStackTrace()
                                                }
                                                holder.followView?.visibility= View.VISIBLE
                                                holder.closeButton?.visibility = View.VISIBLE
                                                holder.followView?.updateShowState(
                                                    followState
                                                )
                                            }
                                        }
                                    }
                                    // Stops after the first match, so a second bean with the same
                                    // uid keeps its old state.
                                    return
                                }
                                pos++
                            }
                        }
                    }
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: AccountEvent?) {
            event ?: return
            // Only type 0 redraws the list; other account events are ignored.
            if (event.type == 0) {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * One set is shared by every follow animation: fade plus bounds change over 500 ms.
     */
    private val transitionSet: TransitionSet = TransitionSet().apply {
        addTransition(Fade())
        addTransition(ChangeBounds())
        duration = 500
    }

    private var presenter: RecommendUserManager? = null
    private var adapter: RecommendUserAdapter? = null
    private val eventSubscriber : EventSubscriber = EventSubscriber()
    private var fromSource = 0

    private fun initData() {
        // The static field is read but not cleared, so it stays set until createIntent is called
        // again.
        val presenterTemp: RecommendUserManager? = sharedPresenter
        if (presenterTemp != null) {
            // Passing a null callback means mDataListener is not attached and no new load is
            // started.
            presenter = RecommendUserManager(presenterTemp, null)
        } else {
            // The results of loadByLocation arrive through mDataListener.
            presenter = RecommendUserManager(AccountLoginHelper.getCurrentUid(), fromSource, mDataListener)
            presenter!!.loadByLocation()
        }
        adapter = RecommendUserAdapter(
            this,
            RecommendUserAdapter.typeList,
            presenter?.users,
            false
        ).apply {
            setSegmentCode("list")
        }
        adapter?.setSourceType(fromSource)
        // recyclerView is assigned in initView, so initView must run first or the !! throws.
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = adapter
        recyclerView!!.itemAnimator = itemAnimator
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Throttle exposure reporting while scrolling
                val currTime = System.currentTimeMillis()
                // Example: scroll callbacks at 0, 100 and 350 ms report at 0 and 350 and skip 100.
                // Because lastScrollTime starts at 0, the first scroll always reports.
                if (currTime - lastScrollTime < 300) {
                    return
                }
                lastScrollTime = currTime
                adapter?.reportExposure()
            }
        })
        // Posted so the first report runs after layout, once rows are bound.
        recyclerView!!.post {
            refreshList()
        }
    }

    private var recyclerView: RecyclerView? = null
    private var lastScrollTime: Long = 0
    private fun initView() {
        findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.meitu_community_recommend_user)
        findViewById<View>(R.id.btn_toolbar_right_navi).visibility = View.GONE
        recyclerView = findViewById(R.id.recyclerView)
        ScrollToTopHelper.create()
            .bind(findViewById(R.id.top_bar), recyclerView)
    }

    private fun initListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener(this::onBackClick)
        adapter?.setItemClickListener(object : RecommendUserAdapter.RecommendClickListener{
            override fun onItemClick(position: Int, recommendBean: RecommendUserBean) {
                // The bean is removed from the manager's list before notifyItemRemoved, so the
                // adapter sees the shorter list when it animates.
                presenter?.users?.remove(recommendBean)
                if (presenter?.users?.isEmpty() == true) {
                    // Closing the last card records the time and leaves the screen instead of
                    // showing an empty list.
                    RecommendUserManager.saveLastCloseAllTime(System.currentTimeMillis())
                    finish()
                } else {
                    adapter?.notifyItemRemoved(position)
                    adapter?.reportExposure()
                }
            }
        })
    }

    private fun onBackClick(view: View) {
        // Repeated quick taps are ignored, so finish is not triggered twice.
        if (RapidActionGuard.isRapidTap()) return
        finish()
    }

    private fun refreshList() {
        this.adapter?.apply {
            reportStatistics()
            reportExposure()
        }
    }

    override fun finish() {
        // Runs on every finish path, including the one taken when the last card is closed.
        this.presenter?.pushToNext()
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to 0 when the extra is missing.
        fromSource = intent.getIntExtra(KEY_FROM, 0)
        setContentView(R.layout.community_activity_recommend_user_list)
        initView()
        // initData must follow initView for recyclerView and precede initListeners, because
        // setItemClickListener is skipped silently while adapter is null.
        initData()
        initListeners()
        // Registered after setup so that handlers find presenter, adapter and recyclerView already
        // set.
        EventBus.getDefault().register(eventSubscriber)
        PageStatisticsObserver.observe(lifecycle, "world_recommenduser") {
            this@RecommendUserListActivity
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops events from reaching the subscriber and the views of a destroyed
        // screen.
        EventBus.getDefault().unregister(eventSubscriber)
    }

    override fun onPause() {
        super.onPause()
        // Each pause clears the exposure cache and flushes the queued FEED statistics.
        ExposeRecommendUserCache.clear()
        StatisticsManager.getInstance().flushEvent(FEED)
    }
}
