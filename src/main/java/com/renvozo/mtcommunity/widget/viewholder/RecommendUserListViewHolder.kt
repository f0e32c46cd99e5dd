/*
 * Hosts a horizontal list of recommended users inside a feed item; items snap to the start, and a
 * see-all button is shown only while more than five users remain. refreshUsers hands a list to
 * RecommendUserAdapter and keeps it in recommendUsers. The adapter's click callback removes users
 * from that same list, and once the list is empty it tells dataChangeListener so the card can be
 * dropped. See-all wraps the current list in a new RecommendUserManager and opens
 * RecommendUserListActivity; when that manager finishes, changeListener reads its users back.
 * Scroll callbacks save the first visible position when scrolling stops and report exposure at
 * most once every 300 ms.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.TransitionManager
import recycler.UserItemAnimator
import com.renvozo.album2.util.ClickThrottle
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.RecommendUserManager
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.detail.recommend.RecommendUserListActivity
import com.renvozo.mtcommunity.usermain.fragment.RecommendUserAdapter
import com.renvozo.mtcommunity.widget.follow.FollowView
import app.ads.download.FollowStateMapper
import recommend.RecommendUserPresenter
import app.snap.GravitySnapHelper
import display.DensityUtils

class RecommendUserListViewHolder(itemView: View, segment: String, showFavoritesBackground: Boolean) : RecyclerView.ViewHolder(itemView) {

    /**
     * Assigned at the end of init; it is passed to the adapter as its segment code and to the
     * see-all report.
     */
    private val segment: String
    private val titleView: TextView = itemView.findViewById(R.id.tv_user)
    val recyclerView: RecyclerView = itemView.findViewById(R.id.rv_recommend)
    var seeAllButton: View? = itemView.findViewById(R.id.btn_see_all)
    val layoutManager: LinearLayoutManager
    var adapter: RecommendUserAdapter? = null
    private var userListData: RecommendUserManager? = null
    /**
     * Kept so that each see-all intent carries the same source type as the adapter.
     */
    private var sourceType = 0
    /**
     * The list that item removals shrink and that decides the see-all button's visibility.
     */
    private var recommendUsers: MutableList<RecommendUserBean>? = null
    /**
     * Updated only when scrolling goes idle; refreshUsers scrolls back to it when scrollToStart is
     * false.
     */
    private var scrollPosition: Int = 0
    /**
     * Time of the last exposure report, used to throttle onScrolled.
     */
    private var lastScrollTime: Long = 0
    private var dataChangeListener: RecommendUserPresenter.RecommendUserCallback? = null
    private val fadeTransition = Fade()

    private val clickListener = View.OnClickListener { v -> onSeeAllClick(v) }

    private val loadListener = object : RecommendUserAdapter.RecommendClickListener {
        override fun onItemClick(position: Int, recommendBean: RecommendUserBean) {
            // Removes the user by equality. The `!= false` test that follows treats a null list as
            // empty, but the card is only dropped when a listener is set; with no listener, even
            // an empty list takes the else branch.
            recommendUsers?.remove(recommendBean)
            //如果数据删完
            if (recommendUsers?.isEmpty() != false && dataChangeListener != null) {
                //删掉卡片
                RecommendUserManager.setLastCloseAllTime(System.currentTimeMillis())
                // The close-all time is recorded before the listener gets the empty list; when
                // recommendUsers is null, the time is still recorded but onRefreshed is not
                // called.
                recommendUsers?.let { dataChangeListener?.onRefreshed(it) }
            } else {
                // Animates the single removal, then reports exposure again, because other users
                // may now have slid into view.
                adapter?.notifyItemRemoved(position)
                adapter?.reportExposure()
                // Example: with 6 users, removing one leaves 5, so the button is hidden.
                if ((recommendUsers?.size ?: 0) > 5) {
                    seeAllButton?.visibility = View.VISIBLE
                } else {
                    seeAllButton?.visibility = View.GONE
                }
            }
        }
    }

    private val changeListener = object : BaseFeedPresenter.PresenterCallbackAdapter<RecommendUserBean>() {
        override fun onFinished() {
            super.onFinished()
            // Reads the users from the manager built in onSeeAllClick. If the list is empty and a
            // listener is set, the listener gets the list so the card is dropped; otherwise the
            // adapter is fully redrawn.
            recommendUsers = userListData!!.users
            //如果数据删完
            if (recommendUsers?.isEmpty() != false && dataChangeListener != null) {
                //删掉卡片
                dataChangeListener?.onRefreshed(recommendUsers!!)
            } else {
                adapter?.notifyDataSetChanged()
                // Same rule as for removals: the button shows only when more than five users
                // remain.
                if ((recommendUsers?.size ?: 0) > 5) {
                    seeAllButton?.visibility = View.VISIBLE
                } else {
                    seeAllButton?.visibility = View.GONE
                }
            }
        }
    }

    init {
        // Saves the signed-in uid in the shared field that RecommendUserViewHolder.bindData reads,
        // so that the current account is never offered a follow button.
        RecommendUserViewHolder.currentUid = AccountLoginHelper.getCurrentUid()
        layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        // A single decoration instance from the companion object is shared by all holders.
        recyclerView.addItemDecoration(spacingDecoration)
        // Snaps the nearest item to the start edge when a fling ends.
        val attachToRecyclerView = GravitySnapHelper(Gravity.START)
        attachToRecyclerView.attachToRecyclerView(recyclerView)
        seeAllButton?.setOnClickListener(clickListener)
        // Casting the context requires the item view to have been inflated with an Activity
        // context; any other context throws here.
        adapter = RecommendUserAdapter(itemView.context as Activity, RecommendUserAdapter.typeList, null, showFavoritesBackground)
        adapter!!.setSegmentCode(segment)
        adapter!!.setItemClickListener(loadListener)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = UserItemAnimator()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Saves where the user stopped, so a later refreshUsers(..., false) can
                    // restore it.
                    scrollPosition = layoutManager.findFirstVisibleItemPosition()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val currentTime = System.currentTimeMillis()
                // Example: callbacks at 0, 120 and 310 ms report exposure at 0 and 310 only.
                if (currentTime - lastScrollTime < 300) {
                    return
                }
                lastScrollTime = currentTime
                adapter?.reportExposure()
            }
        })
        // The first exposure report is queued on the view instead of running during construction.
        recyclerView.post { refreshAdapter() }
        this.segment = segment
    }

    /**
     * A null list is ignored and leaves the current data in place. Otherwise the list is both
     * stored here and given to the adapter, and the scroll goes to the start, or to the last idle
     * position when scrollToStart is false.
     */
    fun refreshUsers(users: MutableList<RecommendUserBean>?, scrollToStart: Boolean = true) {
        if (users == null) {
            return
        }
        recommendUsers = users
        adapter?.setRecommendUsers(users)
        adapter?.notifyDataSetChanged()
        if (users.size > 5) {
            seeAllButton?.visibility = View.VISIBLE
        } else {
            seeAllButton?.visibility = View.GONE
        }
        if (scrollToStart) {
            recyclerView.scrollToPosition(0)
        } else {
            recyclerView.scrollToPosition(scrollPosition)
        }
    }

    fun setSourceType(sourceType: Int) {
        this.sourceType = sourceType
        adapter?.setSourceType(sourceType)
    }

    fun setDataChangeListener(
            recommendDataChangeListener: RecommendUserPresenter.RecommendUserCallback) {
        dataChangeListener = recommendDataChangeListener
    }

    /**
     * 同步下关注状态
     */
    fun refreshFollowState(position: Int, recommendBean: RecommendUserBean) {
        // Does nothing when no holder is bound at that position, e.g. when it is scrolled off
        // screen.
        val holder = recyclerView.findViewHolderForAdapterPosition(position) ?: return
        val followState = FollowStateMapper.toFollowState(recommendBean.friendship_status)
        if (holder is RecommendUserViewHolder) {
            holder.followView.bindUser(recommendBean.uid, followState)
            holder.followView.setScm(recommendBean.scm)
            // Users not yet followed, or who already follow this account, keep a visible button.
            // Any other state fades the button to INVISIBLE, so it keeps its layout space.
            if (followState == FollowView.FollowState.UN_FOLLOW || followState == FollowView.FollowState.BE_FOLLOWED) {
                holder.followView.visibility = View.VISIBLE
            } else {
                // The fade runs only when visibility actually changes; a button that is already
                // invisible just gets the value set again.
                if (holder.followView.visibility != View.INVISIBLE) {
                    TransitionManager.beginDelayedTransition(holder.itemView as ViewGroup, fadeTransition)
                }
                holder.followView.visibility = View.INVISIBLE
            }
        }
    }

    private fun onSeeAllClick(v: View) {
        // Rapid repeat taps are ignored.
        if (ClickThrottle.isRapidClick()) {
            return
        }
        FeedEventReporter.reportMoreRecommendUser(segment)
        // Each tap creates a new manager wired to changeListener; it shares the current list only
        // when that list is not null.
        userListData = RecommendUserManager(0L, 0, changeListener)
        if (recommendUsers != null) {
            userListData!!.users = recommendUsers!!
        }
        val intent = RecommendUserListActivity.createIntentWithPresenter(v.context, userListData!!, sourceType)
        v.context.startActivity(intent)
    }

    /**
     * Its only job is to report exposure for the items visible now.
     */
    private fun refreshAdapter() {
        adapter!!.reportExposure()
    }

    /**
     * Posted on the event bus when a recommended user was followed and replaced in the list.
     */
    class FollowSuccessEvent

    companion object {
        val listLayoutRes = R.layout.community_item_recommend_user_list
        val stateOne = 1
        val stateTwo = 2
        val stateThree = 3
        val stateSeven = 7
        val stateEight = 8
        val stateNine = 9
        /** The holder's own sourceType before any is set. */
        val SOURCE_TYPE_DEFAULT = 0
        /**
         * Spacing is 12dp; at density 3 that is 36px. The first item gets 72px on the left and
         * 18px on the right, middle items get 18px on each side (a 36px gap between neighbours),
         * the last item gets 72px on the right, and every item gets 36px below.
         */
        val spacingDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {

            private val spacing: Int = DensityUtils.dpToPx(12f)

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // A view that has no adapter position gives -1, which falls into the middle case
                // unless itemCount is 0. A single-item list matches the first case, so its right
                // edge gets only half spacing.
                val position = parent.getChildAdapterPosition(view)
                if (position == 0) {
                    outRect.left = spacing * 2
                    outRect.right = spacing / 2
                } else if (position == parent.adapter!!.itemCount - 1) {
                    outRect.left = spacing / 2
                    outRect.right = spacing * 2
                } else {
                    outRect.left = spacing / 2
                    outRect.right = spacing / 2
                }
                outRect.bottom = spacing
            }
        }
    }
}
