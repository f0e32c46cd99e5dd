/*
 * Loads and exposes recommended users for a feed by wrapping a RecommendUserManager. The manager
 * is created on first use with the current account id and the source type. Its loader events are
 * forwarded to RecommendUserCallback along with the manager's current user list. One list view
 * holder is inflated on first request and reused afterwards. Follow and unfollow updates change
 * the matching user in the loaded list and refresh that row through the passed holder.
 */
package recommend

import android.view.LayoutInflater
import android.view.ViewGroup
import app.model.CursorState
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.RecommendUserManager
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.widget.viewholder.RecommendUserListViewHolder
import app.ads.download.FollowStateMapper

class RecommendUserPresenter(private val sourceType: Int, private val callback: RecommendUserCallback?) {

    /**
     * Lazy creation fixes the user id at first access, not at construction. The callbacks read
     * dataLoader only after creation has finished.
     */
    private val dataLoader: RecommendUserManager by lazy {
        RecommendUserManager(
            AccountLoginHelper.getCurrentUid(),
            sourceType,
            object : BaseFeedPresenter.PresenterCallbackAdapter<RecommendUserBean>() {
                override fun onListLoaded(dataList: List<RecommendUserBean>?, hasMore: Boolean, append: Boolean, fromCache: Boolean) {
                    super.onListLoaded(dataList, hasMore, append, fromCache)
                    // Passes the manager's whole list and position, not just the newly loaded
                    // page.
                    callback?.onLoaded(dataLoader.users, dataLoader.position)
                }

                override fun onResponseFailure(bean: ResponseBean?) {
                    super.onResponseFailure(bean)
                    callback?.onError()
                }

                override fun onFinished() {
                    super.onFinished()
                    // Runs after loader events, reporting the list as it stands then.
                    callback?.onRefreshed(dataLoader.users)
                }
            }
        )
    }

    private var feedViewHolder: RecommendUserListViewHolder? = null

    /**
     * Asks for more data and refreshes if the data has expired, then returns false in every case.
     */
    fun handleBackPressed(): Boolean {
        dataLoader.loadMore()
        dataLoader.refreshIfExpired()
        return false
    }

    fun bindRecommendList(parent: ViewGroup, feedViewType: Int) {
        ensureViewHolder(parent, feedViewType)
        feedViewHolder?.let { holder ->
            holder.adapter?.scheduleHolderPreload(parent)
        }
    }

    fun applyFollowEvent(event: FollowEventBean?, holder: RecommendUserListViewHolder?) {
        // A null event or no loaded users leaves everything unchanged.
        if (event == null || dataLoader.users.isEmpty()) {
            return
        }
        val datas = dataLoader.users
        val count = datas.size
        for (i in 0 until count) {
            val userEntity = dataLoader.users[i]
            if (userEntity.uid == event.other_uid) {
                // A match with a null need_show_state is skipped and the scan goes on. The first
                // uid match that has a state ends it.
                event.need_show_state?.let {
                    userEntity.friendship_status = FollowStateMapper.toFriendshipStatus(it)
                    holder?.refreshFollowState(i, userEntity)
                    return
                }
            }
        }
    }

    fun applyUnfollow(state: CursorState?, holder: RecommendUserListViewHolder?) {
        if (state == null || dataLoader.users.isEmpty()) {
            return
        }
        for (i in 0 until dataLoader.users.size) {
            val userEntity: RecommendUserBean = dataLoader.users[i]
            // Matches the user's uid against state.timestamp and requires hasMore. Status 0 is
            // then written and that row is refreshed.
            if (userEntity.uid == state.timestamp && state.hasMore) {
                userEntity.friendship_status = 0
                holder?.refreshFollowState(i, userEntity)
                return
            }
        }
    }

    fun getRecommendUsers() = dataLoader.users

    fun obtainViewHolder(parent: ViewGroup, feedViewType: Int): RecommendUserListViewHolder {
        ensureViewHolder(parent, feedViewType)
        // ensureViewHolder always leaves the holder set, so the assertion holds after it.
        return feedViewHolder!!
    }

    private fun ensureViewHolder(parent: ViewGroup, feedViewType: Int) {
        // Only the first call's parent and feedViewType take effect. Later calls with another type
        // keep the first source type.
        if (feedViewHolder != null) return
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(RecommendUserListViewHolder.listLayoutRes, parent, false)
        feedViewHolder = RecommendUserListViewHolder(view, "user_recommend", false)
        // feedViewType 3 selects stateTwo; every other value selects stateOne.
        feedViewHolder!!.setSourceType(if (feedViewType == 3) RecommendUserListViewHolder.stateTwo else RecommendUserListViewHolder.stateOne)
    }

    fun onDetach() {
    }

    interface RecommendUserCallback {
        fun onRefreshed(user: List<RecommendUserBean>)
        fun onLoaded(user: List<RecommendUserBean>, position: Int)
        fun onError()
    }
}
