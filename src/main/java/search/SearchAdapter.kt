/*
 * Lays out the search page's rows from several separately set sources. Each setter stores its data
 * and calls notifyDataSetChanged, and buildRows flattens them into one row list in this order:
 * history, toggle, ad, hot words, users, topics and the loading row. That list is rebuilt on every
 * item count, and view types and binding read it by position. Keyword taps, history removal and
 * clearing go back through OnSearchOperationListener, topic taps through the topic lambda, and the
 * expand toggle is handled here.
 */
package search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.FollowStateMapper
import app.model.CursorState
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.common.bean.HotSearchAdBean
import com.renvozo.mtcommunity.common.bean.RecommendTopicBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.widget.follow.FollowView

/**
 * The search page before a search: the search history at the top (two words while collapsed), then
 * the hot search ad, the hot search words, recommended users and recommended topics, each under a
 * header, and a loading row while more topics load. History rows sit at adapter positions 0 to n-1,
 * so a history position is also its adapter position.
 */
class SearchAdapter : RecyclerView.Adapter<SearchAdapter.RowHolder>() {

    /**
     * Callbacks to the hosting screen: a keyword tap from history or hot words; a history word's
     * remove button, with its adapter position, which equals its history index; and the clear
     * action of expanded or short history.
     */
    interface OnSearchOperationListener {
        fun onSearchKeyword(keyword: String)
        fun onSearchHistoryRemove(position: Int, keyword: String)
        fun onHistoryToggle()
    }

    /**
     * One flattened row: its view type and its shown text (a header's text is only a key for its
     * title), plus, for ad, user and topic rows, the bean behind it.
     */
    private class Row(val type: Int, val text: String, val data: Any? = null)

    private var searchHistory: MutableList<String>? = null
    private var hotSearchList: List<String> = emptyList()
    private val recommendUsers = ArrayList<RecommendUserBean>()
    private val recommendTopics = ArrayList<RecommendTopicBean>()
    private var hotSearchAdBean: HotSearchAdBean? = null
    private var loading = false
    private var listener: OnSearchOperationListener? = null
    private var topicClickListener: ((RecommendTopicBean) -> Unit)? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Snapshot built by getItemCount; getItemViewType and onBindViewHolder index it, so they see
     * the data as of the latest count.
     */
    private var rows: List<Row> = emptyList()

    /** Collapsed history shows two words and a "show all" row; expanded shows all and "clear". */
    var isHistoryExpanded = false
        set(value) {
            // Any change redraws the whole list, since it changes how many history rows come
            // before the other sections.
            field = value
            notifyDataSetChanged()
        }

    fun attachRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    fun setOnSearchOperationListener(listener: OnSearchOperationListener) {
        this.listener = listener
    }

    fun setOnTopicClickListener(listener: (RecommendTopicBean) -> Unit) {
        topicClickListener = listener
    }

    fun getSearchHistory(): MutableList<String>? = searchHistory

    fun setSearchHistory(history: MutableList<String>) {
        searchHistory = history
        notifyDataSetChanged()
    }

    fun setHotSearchList(list: List<String>) {
        hotSearchList = list
        notifyDataSetChanged()
    }

    fun setRecommendUsers(list: List<RecommendUserBean>) {
        recommendUsers.clear()
        recommendUsers.addAll(list)
        notifyDataSetChanged()
    }

    /** The first page replaces the topics; later pages are appended. */
    fun updateRecommendTopics(list: List<RecommendTopicBean>?, firstPage: Boolean) {
        if (firstPage) {
            recommendTopics.clear()
        }
        list?.let { recommendTopics.addAll(it) }
        notifyDataSetChanged()
    }

    fun getHotSearchAdBean(): HotSearchAdBean? = hotSearchAdBean

    fun updateHotSearchAd(bean: HotSearchAdBean?) {
        hotSearchAdBean = bean
        notifyDataSetChanged()
    }

    fun setLoading(loading: Boolean) {
        // Notifies only on an actual change, so repeated calls with the same value don't redraw
        // the list.
        if (this.loading != loading) {
            this.loading = loading
            notifyDataSetChanged()
        }
    }

    /** A follow change of a recommended user shows in its row. */
    fun onFollowEvent(followBean: FollowEventBean?) {
        followBean ?: return
        // An event without a shown state changes nothing.
        val state = followBean.need_show_state ?: return
        setFriendship(followBean.other_uid, FollowStateMapper.toFriendshipStatus(state))
    }

    /** A user put on the blacklist (uid, black) is shown as not followed. */
    fun updateUserFriendship(event: CursorState) {
        // Only when hasMore is set is the user whose uid equals timestamp given the not-followed
        // status.
        if (event.hasMore) {
            setFriendship(event.timestamp, FollowStateMapper.toFriendshipStatus(FollowView.FollowState.UN_FOLLOW))
        }
    }

    private fun setFriendship(uid: Long, status: Int) {
        // Every recommended user with that uid and a different status is updated; one redraw
        // follows only if at least one changed.
        var changed = false
        for (user in recommendUsers) {
            if (user.uid == uid && user.friendship_status != status) {
                user.friendship_status = status
                changed = true
            }
        }
        if (changed) {
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        rows = buildRows()
        return rows.size
    }

    override fun getItemViewType(position: Int): Int = rows[position].type

    private fun buildRows(): List<Row> {
        val result = ArrayList<Row>()
        val history = searchHistory.orEmpty()
        // Five words collapsed show the first two; five expanded show all five; one or two words
        // show all of them either way.
        val shown = if (isHistoryExpanded || history.size <= 2) history.size else 2
        for (i in 0 until shown) {
            result.add(Row(TYPE_HISTORY, history[i]))
        }
        // The toggle row follows any non-empty history, even one or two words, where it offers
        // clearing rather than show all.
        if (history.isNotEmpty()) {
            result.add(Row(TYPE_HISTORY_TOGGLE, ""))
        }
        // The ad row's text is its url or empty, but binding shows a fixed ad title instead.
        hotSearchAdBean?.let { result.add(Row(TYPE_AD, it.url ?: "", it)) }
        if (hotSearchList.isNotEmpty()) {
            result.add(Row(TYPE_HEADER, "hot"))
            hotSearchList.forEach { result.add(Row(TYPE_HOT, it)) }
        }
        if (recommendUsers.isNotEmpty()) {
            result.add(Row(TYPE_HEADER, "users"))
            recommendUsers.forEach { result.add(Row(TYPE_USER, it.screen_name ?: "", it)) }
        }
        if (recommendTopics.isNotEmpty()) {
            result.add(Row(TYPE_HEADER, "topics"))
            recommendTopics.forEach { result.add(Row(TYPE_TOPIC, it.topicName ?: "", it)) }
        }
        if (loading) {
            result.add(Row(TYPE_LOADING, ""))
        }
        return result
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.community_item_search_row, parent, false)
        return RowHolder(view)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        val res = holder.itemView.resources
        // Holders are reused across row types, so the action button and the click listener are
        // reset before each type sets its own.
        holder.actionView.visibility = View.GONE
        holder.itemView.setOnClickListener(null)
        when (row.type) {
            TYPE_HISTORY -> {
                holder.titleView.text = row.text
                holder.actionView.visibility = View.VISIBLE
                holder.actionView.text = res.getString(R.string.community_search_history_remove)
                holder.actionView.setOnClickListener {
                    // The position is read when tapped, not when bound, and the tap is skipped
                    // while the row has none (as during removal); it equals the history index
                    // because history rows come first.
                    val index = holder.adapterPosition
                    if (index != RecyclerView.NO_POSITION) {
                        listener?.onSearchHistoryRemove(index, row.text)
                    }
                }
                holder.itemView.setOnClickListener { listener?.onSearchKeyword(row.text) }
            }
            TYPE_HISTORY_TOGGLE -> {
                // Same rule as buildRows: with more than two words and not expanded, the row says
                // show all and expands in place; otherwise it says clear and asks the listener.
                val collapsed = !isHistoryExpanded && searchHistory.orEmpty().size > 2
                holder.titleView.text = res.getString(
                    if (collapsed) R.string.community_search_history_show_all else R.string.community_search_history_clear
                )
                holder.itemView.setOnClickListener {
                    if (collapsed) isHistoryExpanded = true else listener?.onHistoryToggle()
                }
            }
            // Header text is only a key: anything but hot or users gets the topics title.
            TYPE_HEADER -> holder.titleView.text = res.getString(
                when (row.text) {
                    "hot" -> R.string.community_search_hot_header
                    "users" -> R.string.community_search_users_header
                    else -> R.string.community_search_topics_header
                }
            )
            TYPE_LOADING -> holder.titleView.text = res.getString(R.string.community_search_loading)
            TYPE_AD -> holder.titleView.text = res.getString(R.string.community_search_ad)
            TYPE_TOPIC -> {
                holder.titleView.text = row.text
                // Topic rows always carry a RecommendTopicBean in data, set by buildRows.
                holder.itemView.setOnClickListener { topicClickListener?.invoke(row.data as RecommendTopicBean) }
            }
            TYPE_USER -> {
                holder.titleView.text = row.text
                holder.actionView.visibility = View.VISIBLE
                // The follow label comes from the bean's current status, which setFriendship
                // updates; tapping a user row does nothing here.
                val followed = FollowStateMapper.isFollowed((row.data as RecommendUserBean).friendship_status)
                holder.actionView.text = res.getString(
                    if (followed) R.string.community_search_user_followed else R.string.community_search_user_follow
                )
            }
            else -> {
                holder.titleView.text = row.text
                holder.itemView.setOnClickListener { listener?.onSearchKeyword(row.text) }
            }
        }
    }

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.tv_search_row_title)
        val actionView: TextView = view.findViewById(R.id.tv_search_row_action)
    }

    /**
     * The one layout serves every view type, so these values only steer binding.
     */
    companion object {
        private const val TYPE_HISTORY = 0
        private const val TYPE_HISTORY_TOGGLE = 1
        private const val TYPE_AD = 2
        private const val TYPE_HEADER = 3
        private const val TYPE_HOT = 4
        private const val TYPE_USER = 5
        private const val TYPE_TOPIC = 6
        private const val TYPE_LOADING = 7
    }
}
