/*
 * Drives a recommended-users block inside a container, loading users through RecommendUserManager
 * and showing them through RecommendUserListViewHolder; this class is the manager's callback.
 * attachView must run first, since it finds the layout and builds the manager and the holder, and
 * most other methods dereference them with non-null assertions. The block stays hidden until a
 * load returns users, then is revealed with a ChangeBounds transition. An empty list after loading
 * hides it again the same way. Follow changes made elsewhere come in through onFollowEvent and
 * updateFriendship, which update the matching user and redraw only that row.
 */
package com.renvozo.mtcommunity.usermain.fragment

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import app.model.CursorState
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.RecommendUserManager
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.viewholder.RecommendUserListViewHolder
import app.ads.download.FollowStateMapper
import recommend.RecommendUserPresenter

class RecommendUserSection(activity: Activity, refreshLayout: PullToRefreshLayout, isRefreshable: Boolean) : BaseFeedPresenter.PresenterCallbackAdapter<RecommendUserBean>() {
    private var container: ViewGroup? = null
    private var recommendLayout: RelativeLayout? = null
    private val activity: Activity
    private var presenter: RecommendUserManager? = null
    private var userId: Long = 0
    private var recommendHolder: RecommendUserListViewHolder? = null
    private val refreshLayout: PullToRefreshLayout
    private val boundsTransition: ChangeBounds = ChangeBounds()
    private val isRefreshable: Boolean
    fun attachView(container: ViewGroup, userId: Long) {
        this.container = container
        this.userId = userId
        recommendLayout = container.findViewById(R.id.layout_recommend_user)
        // This section is the manager's callback, so results arrive in onListLoaded, onFinished
        // and onResponseFailure below.
        presenter = RecommendUserManager(this.userId, DEFAULT_REPEAT_STEP, this)
        recommendHolder = RecommendUserListViewHolder(recommendLayout!!, SOURCE_TYPE_RECOMMEND, true)
        recommendHolder?.setSourceType(RecommendUserListViewHolder.SOURCE_TYPE_DEFAULT)
        // Starts hidden; refreshRecommendations makes the layout visible once users arrive.
        recommendHolder!!.itemView.visibility = View.GONE
        recommendHolder!!.setDataChangeListener(dataListener)
        // Pull-to-refresh stays off while the list scrolls; its previous state comes back when idle
        recommendHolder!!.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var openRefresh = false
            private var lastState = RecyclerView.SCROLL_STATE_IDLE
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Example: with refresh enabled, a drag moves the list out of idle, which stores
                // true and disables refresh. Settling keeps it off, and returning to idle restores
                // true.
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && lastState != newState) {
                    openRefresh = refreshLayout.isEnabled()
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshLayout.isEnabled = openRefresh
                } else {
                    refreshLayout.isEnabled = false
                }
                lastState = newState
            }
        })
    }

    fun showIfHidden() {
        if (recommendLayout!!.visibility == View.GONE) {
            // Only a hidden block triggers loading; while it is visible nothing is requested.
            presenter!!.loadMore()
            presenter!!.refreshIfExpired()
        }
    }

    private fun refreshRecommendations() {
        if (recommendHolder != null) {
            recommendHolder!!.refreshUsers(presenter!!.users)
        }
        // Posted so the statistics report runs after the current pass, once the refreshed rows are
        // in place.
        recommendLayout!!.post { recommendHolder!!.adapter!!.reportStatistics() }
        try {
            // Any running transition on the container is ended first, so the new one starts from
            // the current bounds.
            TransitionManager.endTransitions(container)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        // Started before the visibility change so that ChangeBounds animates the container's
        // layout shift.
        TransitionManager.beginDelayedTransition(container!!, boundsTransition)
        recommendLayout!!.visibility = View.VISIBLE
    }

    override fun onListLoaded(users: List<RecommendUserBean>?, hasNext: Boolean, haveCache: Boolean, cleared: Boolean) {
        // Null or empty pages leave the block as it is; an empty final list is handled in
        // onFinished.
        if (users != null && !users.isEmpty()) {
            refreshRecommendations()
        }
    }

    override fun onFinished() {
        super.onFinished()
        // Hides the block when loading ends with no users; otherwise the holder gets the final
        // list.
        if (presenter!!.users.isEmpty()) {
            hideSection()
        } else {
            recommendHolder!!.refreshUsers(presenter!!.users)
        }
    }

    override fun onResponseFailure(bean: ResponseBean?) {}
    fun getRecommendLayout() : View?{
        return recommendLayout
    }

    private val dataListener: RecommendUserPresenter.RecommendUserCallback = object : RecommendUserPresenter.RecommendUserCallback {
        override fun onRefreshed(recommendBeans: List<RecommendUserBean>) {
            // A refresh that leaves no users hides the block.
            if (presenter!!.users.isEmpty()) {
                hideSection()
            }
        }

        override fun onLoaded(recommendBeans: List<RecommendUserBean>, nextStep: Int) {}
        override fun onError() {}
    }

    fun updateFriendship(cursorState: CursorState?) {
        // Returns at once when there is no state, when attachView has not run, or when there are
        // no users.
        if (cursorState == null || presenter == null || presenter!!.users.isEmpty()) {
            return
        }
        val size: Int = presenter!!.users.size
        for (i in 0 until size) {
            val user: RecommendUserBean = presenter!!.users[i]
            // Only the first user whose uid equals the state's timestamp, and only while hasMore
            // is true, gets friendship_status 0; only that row is redrawn.
            if (user.uid == cursorState.timestamp && cursorState.hasMore) {
                user.friendship_status = 0
                recommendHolder!!.refreshFollowState(i, user)
                return
            }
        }
    }

    fun onFollowEvent(eventBean: FollowEventBean?) {
        if (eventBean == null || presenter == null || presenter!!.users.isEmpty()) {
            return
        }
        val size: Int = presenter!!.users.size
        for (i in 0 until size) {
            val user: RecommendUserBean = presenter!!.users[i]
            if (user.uid == eventBean.other_uid) {
                val followState: FollowView.FollowState? = eventBean.need_show_state
                // The event's display state is mapped to a friendship status; the loop stops at
                // the first matching user.
                user.friendship_status = FollowStateMapper.toFriendshipStatus(followState!!)
                recommendHolder!!.refreshFollowState(i, user)
                return
            }
        }
    }

    fun hideSection() {
        try {
            TransitionManager.endTransitions(container)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        TransitionManager.beginDelayedTransition(container!!, boundsTransition)
        recommendLayout!!.visibility = View.GONE
        // Both the layout and the holder's item view are hidden, matching the hidden start set in
        // attachView.
        recommendHolder!!.itemView.visibility = View.GONE
    }

    companion object {
        private const val SOURCE_TYPE_RECOMMEND = "user_recommend"
        /**
         * Passed to RecommendUserManager as its repeat-step argument.
         */
        private const val DEFAULT_REPEAT_STEP = 3
    }

    /**
     * Only stores the constructor arguments; the views and the manager come later from attachView.
     */
    init {
        this.activity = activity
        this.refreshLayout = refreshLayout
        this.isRefreshable = isRefreshable
    }
}
