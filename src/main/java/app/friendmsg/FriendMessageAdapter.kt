/*
 * Shows a friend-message list that mixes plain messages, a divider, recommended users, a
 * no-message placeholder and multi-feed rows, mapping each item to a view type and a holder.
 * getItemViewType records the divider's position in feedPosition as a side effect.
 * onBindViewHolder uses that position to number recommended users for spm tags and for the
 * exposure cache. replaceUser later scans from the same position to swap a followed user.
 */
package app.friendmsg

import analytics.exposure.ExposeRecommendUserCache
import android.view.View
import android.view.ViewGroup
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.common.bean.ExposeRecommendUserBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.widget.follow.FollowCallback
import community.message.FriendMessageItem
import listener.ItemClickListener
import recycler.BaseListAdapter
import recycler.BaseViewHolder2

class FriendMessageAdapter(itemClickListener: ItemClickListener<FriendMessageItem>?) : BaseListAdapter<FriendMessageItem>(itemClickListener) {

    /**
     * Feed推荐流的起始位置，用于上报时统一计算position从0开始
     */
    private var feedPosition: Int = 0
    /**
     * Handed to each recommend-user holder's followView only when that holder is created, so
     * setFollowListener2 must run before holders are made; later changes don't reach existing
     * holders.
     */
    private var followListener: FollowCallback? = null

    /**
     * Checks run in order, so itemType wins over the message type: an item with itemType 1 is a
     * recommend row even if its message type is 4. Querying the divider row also stores its
     * position, which onBindViewHolder and replaceUser depend on.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            items[position].itemType == 2 -> {
                feedPosition = position
                2
            }
            items[position].itemType == 1 -> 1
            items[position].itemType == 3 -> 3
            items[position].messageBean?.type == 4 -> 4
            else -> 0
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder2<FriendMessageItem>, position: Int) {
        val data = items[position]
        if (holder is RecommendUserViewHolder) {
            // Rows after the divider are numbered from it: with the divider at 5, the row at 7
            // gets 2; a row before the divider keeps its own position.
            val realPosition = if (position - feedPosition < 0) {
                position
            } else {
                position - feedPosition
            }

            // The same position string goes into the follow view's spm tags and into the exposure
            // bean's spm, so the two match.
            var spmPosition = realPosition.toString()
            FeedEventReporter.setSpmTags(holder.followView, "user_recommend", spmPosition)
            data.recommendUser?.let {
                val spm = PageTracker.getInstance().getSpm("user_recommend", spmPosition)
                val exposeBean = ExposeRecommendUserBean(it.uid.toString(), spm, it.scm, null)
                // Queued in the shared cache, which reports it only when
                // ExposeRecommendUserCache.clear() runs.
                ExposeRecommendUserCache.addUser(exposeBean)
            }
        }
        holder.bindData(data)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder2<FriendMessageItem> {
        val viewHolder: BaseViewHolder2<FriendMessageItem>
        if (viewType == 1) {
            viewHolder = RecommendUserViewHolder.create(parent)
            viewHolder.followView.setFollowListener(followListener)
        } else if (viewType == 2) {
            viewHolder = RecommendDividerViewHolder.create(parent)
        } else if (viewType == 3) {
            viewHolder = NoMessagePlaceViewHolder.create(parent)
        } else if (viewType == 4) {
            viewHolder = MultiFeedsViewHolder.create(parent)
        } else {
            val friendHolder = FriendMessageHolder.create(parent)
            viewHolder = friendHolder
            // Only plain friend rows forward clicks to the item click listener, and only from the
            // content text.
            friendHolder.contentText.setOnClickListener { onItemClick(this, friendHolder, it) }
        }
        return viewHolder
    }

    /**
     * Returns null instead of throwing for positions outside 0 until itemCount, such as -1
     * (RecyclerView.NO_POSITION).
     */
    fun getItem(position: Int): FriendMessageItem? =
        if (position in 0 until itemCount) {
            items[position]
        } else {
            null
        }

    fun setFollowListener2(listener: FollowCallback?) {
        followListener = listener
    }

    /**
     * 关注的用户是推荐用户，则用推荐用户列表的第一个用户替换之前的
     */
    fun replaceUser(uid: Long, dataList: List<RecommendUserBean>) {
        // Scans from the divider on; only the first row whose recommended user has the given uid
        // is replaced by dataList[0], which is tagged with the old uid in replaceUserId. An empty
        // dataList changes nothing, but the whole list is redrawn either way.
        for (i in feedPosition until items.size) {
            val item = this.items[i].recommendUser
            if (dataList.isNotEmpty() && item != null && item.uid == uid) {
                dataList[0].replaceUserId = uid.toString()
                this.items[i].recommendUser = dataList[0]
                break
            }
        }
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Reads adapterPosition at click time, so the reported position reflects list changes made
         * after the holder was created.
         */
        private fun onItemClick(adapter: FriendMessageAdapter, messageHolder: FriendMessageHolder, view: View?) {
            val listener = adapter.itemClickListener
            if (listener != null) {
                listener.onItemClick(view, messageHolder.data, messageHolder.adapterPosition)
            }
        }
    }
}
