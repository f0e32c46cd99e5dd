/*
 * Shows recommended users in a RecyclerView, either as cards capped at ten rows or as a
 * full-length list, and wires each row's open, close and follow actions. View holders can be built
 * ahead of time while the main thread is idle, and onCreateViewHolder hands those out before
 * inflating new ones. Attaching to a RecyclerView stores it and adds a throttled scroll listener
 * that batch-reports the visible rows; click handling and the follow callback use that stored view
 * to turn views into positions, so they need the adapter to be attached. After a follow, the
 * followed user is replaced in place by the first user of a newly loaded recommendation page, then
 * exposure is recorded and a follow event is posted. fromType, derived from sourceType and
 * recommendType, tags follow views, click events and exposure statistics.
 */
package com.renvozo.mtcommunity.usermain.fragment

import android.app.Activity
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.requests.UserApi
import clickutil.RapidActionGuard
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.ExposeRecommendUserBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.StatisticsRecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.follow.FollowCallback
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.viewholder.RecommendUserListViewHolder
import com.renvozo.mtcommunity.widget.viewholder.RecommendUserViewHolder
import analytics.exposure.ExposeRecommendUserCache
import org.greenrobot.eventbus.EventBus
import analytics.report.StatisticsManager

/**
 * recommendType equal to typeRecommendCard selects the card layout and the ten-row cap; any other
 * value uses the bar layout, and typeList also selects the "list" segment names and the fromType
 * offset.
 */
class RecommendUserAdapter(private val activity: Activity, private val recommendType: Int,
                           private var recommendUsers: MutableList<RecommendUserBean>?, private val showFavoritesBackground: Boolean) :
        RecyclerView.Adapter<RecommendUserViewHolder>() {

    /**
     * Base value for fromType; it stays 0 until setSourceType is called.
     */
    private var sourceType: Int = 0
    private var recyclerView: RecyclerView? = null
    /**
     * Time of the last scroll-triggered statistics report, used for the 300 ms throttle in
     * scrollListener.
     */
    private var lastScrollTimeMillis: Long = 0
    private val followRequest = UserApi()
    private var itemClickListener: RecommendClickListener? = null

    /**
     * Set the first time RecyclerView asks for a holder; after that, idle-time preloading does
     * nothing.
     */
    private var hasCreatedViewHolder = false
    /**
     * Stays null until preloading runs; onCreateViewHolder removes holders from the front until
     * the list is empty.
     */
    private var cachedViewHolders: MutableList<RecommendUserViewHolder>? = null
    private var segmentCode: String? = null

    /**
     * Looper.myQueue() is the queue of the calling thread, so this must be called on a thread that
     * has a Looper, normally the main thread.
     */
    fun scheduleHolderPreload(viewGroup: ViewGroup?) {
        if (!hasCreatedViewHolder && viewGroup != null) {
            Looper.myQueue().addIdleHandler { preloadHolders(viewGroup) }
        }
    }

    // Builds a few view holders ahead of time while the main thread is idle.
    private fun preloadHolders(viewGroup: ViewGroup?): Boolean {
        // A later idle handler stops here if RecyclerView already made holders or a pool already
        // exists, so only one batch is ever built.
        if (hasCreatedViewHolder || viewGroup == null || cachedViewHolders != null) {
            return false
        }
        val viewPoolSize = VIEW_POOL_SIZE
        // Builds VIEW_POOL_SIZE holders, four in all, inflated against viewGroup without attaching
        // them, so onCreateViewHolder can hand them out later.
        cachedViewHolders = ArrayList(viewPoolSize)
        for (i in 0 until viewPoolSize) {
            val holder = createViewHolder(viewGroup)
            cachedViewHolders!!.add(holder)
        }
        // Returning false removes this idle handler from the queue, so it runs only once.
        return false
    }


    fun setSourceType(sourceType: Int) {
        this.sourceType = sourceType
    }

    /**
     * Only the list reference is swapped here; the rows on screen change after the caller notifies
     * the adapter.
     */
    fun setRecommendUsers(recommendBeanList: MutableList<RecommendUserBean>) {
        this.recommendUsers = recommendBeanList
    }


    fun setItemClickListener(clickListener: RecommendClickListener) {
        this.itemClickListener = clickListener
    }

    fun setSegmentCode(segmentCode: String) {
        this.segmentCode = segmentCode
    }

    /**
     * One handler serves both row views and close buttons; handleItemClick tells them apart by
     * view id.
     */
    private val itemClickHandler = View.OnClickListener { view -> handleItemClick(view) }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val currentTimeMillis = System.currentTimeMillis()
            // Reports at most once per 300 ms; with scroll events at 1000, 1120 and 1310 ms,
            // reports are sent at 1000 and 1310.
            if (currentTimeMillis - lastScrollTimeMillis >= 300) {
                lastScrollTimeMillis = currentTimeMillis
                reportStatistics()
            }
        }
    }

    private fun createViewHolder(parent: ViewGroup): RecommendUserViewHolder {
        val recommendUserViewHolder: RecommendUserViewHolder
        // Any recommendType other than typeRecommendCard inflates the bar layout.
        val vHolder = if (recommendType == typeRecommendCard) {
            LayoutInflater.from(activity).inflate(RecommendUserViewHolder.layoutRes, parent, false)
        } else {
            LayoutInflater.from(activity).inflate(RecommendUserViewHolder.barLayoutRes, parent, false)
        }
        if (showFavoritesBackground) {
            vHolder.setBackgroundResource(R.drawable.community_bg_favorites_item)
        }
        recommendUserViewHolder = RecommendUserViewHolder(vHolder)
        // The holder's position field receives the recommend type, not an adapter position.
        recommendUserViewHolder.position = recommendType
        // Each of the four handled fromType states maps to one follow source string for cards and
        // another for other types; any other fromType leaves followView.fromType unchanged.
        if (fromType == RecommendUserListViewHolder.stateOne) {
            if (recommendType == typeRecommendCard) {
                recommendUserViewHolder.followView.fromType = "13"
            } else {
                recommendUserViewHolder.followView.fromType = "16"
            }
        } else if (fromType == RecommendUserListViewHolder.stateTwo) {
            if (recommendType == typeRecommendCard) {
                recommendUserViewHolder.followView.fromType = "14"
            } else {
                recommendUserViewHolder.followView.fromType = "17"
            }
        } else if (fromType == RecommendUserListViewHolder.stateThree) {
            if (recommendType == typeRecommendCard) {
                recommendUserViewHolder.followView.fromType = "15"
            } else {
                recommendUserViewHolder.followView.fromType = "18"
            }
        } else if (fromType == RecommendUserListViewHolder.stateSeven) {
            if (recommendType == typeRecommendCard) {
                recommendUserViewHolder.followView.fromType = "20"
            } else {
                recommendUserViewHolder.followView.fromType = "21"
            }
        }
        recommendUserViewHolder.itemView.setOnClickListener(itemClickHandler)
        recommendUserViewHolder.closeButton.setOnClickListener(itemClickHandler)
        recommendUserViewHolder.followView.setFollowListener(followListener)
        return recommendUserViewHolder
    }


    private fun handleItemClick(view: View) {
        if (recommendUsers == null || recommendUsers!!.isEmpty() || RapidActionGuard.isRapidAction()) {
            return
        }
        if (view.id == R.id.btn_close) {
            // The close button's direct parent is treated as the row root; a view that is not an
            // adapter child gives NO_POSITION (-1), which the range check below drops.
            val position = recyclerView!!.getChildAdapterPosition(view.parent as View)

            if (position >= 0 && position < recommendUsers!!.size) {
                val recommendUserBean = recommendUsers!![position]
                itemClickListener?.onItemClick(position, recommendUserBean)
                // Reports use a one-based slot, so row 0 is reported as "1".
                FeedEventReporter.reportUserClickRemove(recommendUserBean.uid, recommendUserBean.screen_name, recommendUserBean.scm, segmentCode, (position + 1).toString())
                val params = JsonObject()
                params.addProperty("target_uid", recommendUserBean.uid)
                // click_type 2 marks a close-button click here; a row click below uses 1.
                params.addProperty("click_type", 2)
                params.addProperty("from", fromType)
                params.addProperty("type", recommendUserBean.user_type)
                StatisticsManager.getInstance().onEvent("recommend_user/click", params)
            }
        } else {
            val position = recyclerView!!.getChildAdapterPosition(view)
            if (recommendType == typeList) {
                // The segment name follows recommendType and matches the tags set in
                // onBindViewHolder.
                PageTracker.getInstance().setOutSegments("list", (position + 1).toString())
            } else {

                PageTracker.getInstance().setOutSegments("user_recommend", (position + 1).toString())
            }

            if (position >= 0 && position < recommendUsers!!.size) {
                val recommendUserBean = recommendUsers!![position]
                FeedEventReporter.reportUserClick(recommendUserBean.uid, recommendUserBean.screen_name, recommendUserBean.scm, segmentCode, (position + 1).toString())
                val params = JsonObject()
                params.addProperty("target_uid", recommendUserBean.uid)
                params.addProperty("click_type", 1)
                params.addProperty("from", fromType)
                params.addProperty("type", recommendUserBean.user_type)
                StatisticsManager.getInstance().onEvent("recommend_user/click", params)
                // A row click opens the clicked user's main page at tab 2 after both reports are
                // sent.
                UserHelper.startUserMainActivityAtTab(activity, recommendUserBean.uid, 2)
            }
        }
    }

    private val followListener = object : FollowCallback {
        override fun onFollowStateChanged(followState: FollowView.FollowState) {
        }


        override fun onFollowChanged(uid: Long, remove: Boolean) {
            // The local fromType shadows the property: stateTwo and stateThree are sent as
            // stateEight and stateNine, and every other state is sent unchanged.
            var fromType = fromType
            if (fromType == RecommendUserListViewHolder.stateTwo) {
                fromType = RecommendUserListViewHolder.stateEight
            } else if (fromType == RecommendUserListViewHolder.stateThree) {
                fromType = RecommendUserListViewHolder.stateNine
            }
            followRequest.loadRecommendsFirstPage(uid, "1", 0.0, 0.0, fromType, object : PagerResponseCallback<RecommendUserBean>() {
                override fun onPageResult(userBeanList: List<RecommendUserBean>?, isHaveNext: Boolean, isUseLess: Boolean, isResponseSuccess: Boolean) {
                    super.onPageResult(userBeanList, isHaveNext, isUseLess, isResponseSuccess)
                    // A null or empty page leaves the list untouched.
                    if (userBeanList != null && !userBeanList.isEmpty()) {
                        // Replace the followed user with the first user returned by the server.
                        recyclerView!!.post {
                            val itemCount = recommendUsers!!.size
                            for (index in 0 until itemCount) {
                                // Only the first row with the followed uid is replaced; the new
                                // user gets replaceUserId set to that uid, so the next exposure
                                // record names which user it replaced.
                                if (recommendUsers!![index].uid == uid) {
                                    recommendUsers!!.removeAt(index)
                                    userBeanList[0].replaceUserId = uid.toString()
                                    recommendUsers!!.add(index, userBeanList[0])
                                    // The item count stays the same, so a single item change is
                                    // enough to redraw the row.
                                    notifyItemChanged(index)
                                    reportExposure()
                                    EventBus.getDefault().post(RecommendUserListViewHolder.FollowSuccessEvent())
                                    break
                                }
                            }
                        }
                    }
                }
            })
        }
    }


    /**
     * Adds one exposure record per visible row to ExposeRecommendUserCache, for example three
     * records for visible rows 2 to 4, with one-based spm slots 3, 4 and 5; nothing happens when
     * detached or when a non-linear layout manager is used.
     */
    fun reportExposure() {
        if (recyclerView != null && recyclerView!!.layoutManager is LinearLayoutManager) {
            val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
            val startIndex = layoutManager.findFirstVisibleItemPosition()
            val endIndex = layoutManager.findLastVisibleItemPosition()
            // When no row is visible, findFirstVisibleItemPosition returns -1, so the startIndex
            // check skips the loop.
            if (startIndex >= 0 && endIndex < recommendUsers!!.size && startIndex <= endIndex) {
                for (i in startIndex..endIndex) {
                    val recommendUserBean = getRecommendUser(i)!!
                    val exposeRecommendUserBean = ExposeRecommendUserBean(recommendUserBean.uid.toString(), PageTracker.getInstance().getSpm(segmentCode, (i + 1).toString()), recommendUserBean.scm, recommendUserBean.replaceUserId)
                    // replaceUserId is cleared once recorded, so a replacement is reported in a
                    // single exposure only.
                    recommendUserBean.replaceUserId = null
                    ExposeRecommendUserCache.addUser(exposeRecommendUserBean)
                }
            }
        }
    }

    /**
     * Reports the exposure of the visible recommended users.
     */
    fun reportStatistics() {
        if (recyclerView != null && recyclerView!!.layoutManager is LinearLayoutManager) {
            val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
            val startIndex = layoutManager.findFirstVisibleItemPosition()
            val endIndex = layoutManager.findLastVisibleItemPosition()
            // Builds one statistics bean per visible row, each tagged with fromType, and sends
            // them all in one batch call.
            if (startIndex >= 0 && endIndex < recommendUsers!!.size) {
                val events = ArrayList<BaseBean>()
                for (i in startIndex..endIndex) {
                    val recommendUserBean = recommendUsers!![i]
                    val statisticsRecommendUserBean = StatisticsRecommendUserBean(recommendUserBean)
                    statisticsRecommendUserBean.from = fromType
                    events.add(statisticsRecommendUserBean)
                }
                StatisticsManager.getInstance().reportBatch("recommend_user/expose", events)
            }
        }
    }


    /**
     * Card types keep sourceType as it is; for typeList, sourceType 7 becomes 8 and any other
     * value gets 3 added, so 2 becomes 5.
     */
    val fromType: Int
        get() {
            var fromType = sourceType
            if (fromType == 7) {
                if (recommendType == typeList) {
                    fromType += 1
                }
            } else {
                if (recommendType == typeList) {
                    fromType += 3
                }
            }
            return fromType
        }

    /**
     * Returns null for a null or empty list or an out-of-range position instead of throwing.
     */
    fun getRecommendUser(position: Int): RecommendUserBean? {
        return if (recommendUsers == null || recommendUsers!!.isEmpty() || position < 0 || position >= recommendUsers!!.size) {
            null
        } else recommendUsers!![position]

    }

    override fun getItemCount(): Int {
        // Card mode shows at most ten rows, so 14 users give 10 rows, while typeList shows every
        // user.
        return if (recommendUsers == null) 0 else if (recommendType == typeList)
            recommendUsers!!.size
        else
            (if (recommendUsers!!.size > 10) 10 else recommendUsers!!.size)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // The stored reference and scroll listener are what the click, follow and reporting paths
        // depend on.
        recyclerView.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Removes the listener from the stored view and clears the reference, which turns the
        // reporting methods into no-ops.
        this.recyclerView!!.removeOnScrollListener(scrollListener)
        this.recyclerView = null
    }

    override fun onBindViewHolder(holder: RecommendUserViewHolder, position: Int) {
        val recommendUserBean = recommendUsers!![position]
        // The tag holds the adapter position at bind time and is not refreshed when rows move
        // without rebinding.
        holder.itemView.tag = position
        holder.bindData(activity, recommendUserBean)
        if (recommendType == typeList) {

            FeedEventReporter.setSpmTags(holder.followView, "list", (position + 1).toString())
        } else {

            FeedEventReporter.setSpmTags(holder.followView, "user_recommend", (position + 1).toString())
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendUserViewHolder {
        // This is set before any return, so idle-time preloads scheduled later will not build
        // holders; viewType is not used.
        hasCreatedViewHolder = true
        return if (cachedViewHolders != null && !cachedViewHolders!!.isEmpty()) {
            // Each preloaded holder is handed out once, in creation order.
            cachedViewHolders!!.removeAt(0)
        } else {
            createViewHolder(parent)
        }
    }

    interface RecommendClickListener {
        /**
         * Only close-button clicks call this, with the row's position and user, before the removal
         * is reported.
         */
        fun onItemClick(position: Int, recommendUserBean: RecommendUserBean)
    }

    companion object {

        /**
         * Number of holders built ahead of time by preloadHolders.
         */
        private val VIEW_POOL_SIZE = 4

        private val TYPE_RECOMMEND_CARD = 1
        private val TYPE_LIST = 2

        /**
         * Public read-only access to the private recommend type constants, used to build and
         * compare recommendType.
         */
        val typeRecommendCard: Int
            get() = TYPE_RECOMMEND_CARD

        val typeList: Int
            get() = TYPE_LIST
    }

}
