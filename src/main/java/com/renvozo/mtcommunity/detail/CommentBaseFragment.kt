/*
 * Base fragment for comment lists. It builds a vertical list whose load-more callback and first
 * load both go through the subclass's reloadData. It also shows an empty-state view whose text and
 * icon depend on dark mode and network state. View fields are assigned in onViewCreated, so they
 * are only usable from then until the view is destroyed. Subclasses call updateEmptyView after
 * changing the adapter, and postFeedCommentCount to broadcast a new count.
 */
package com.renvozo.mtcommunity.detail

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.requests.CommentApi
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import org.greenrobot.eventbus.EventBus
import feedback.ProgressFragment
import utils.NetworkUtils

abstract class CommentBaseFragment : ProgressFragment() {
    protected var loadMoreRecyclerView: LoadMoreRecyclerView? = null
        private set
    protected var presenter: CommentApi? = null
        private set
    private var rootView: View? = null
    protected var layoutManager: LinearLayoutManager? = null
        private set
    private var keyboardContainer: View? = null
    protected var emptyView: View? = null
        private set
    /**
     * Read from the KEY_IS_BLACK_MODE argument in onViewCreated, and false when it is absent; it
     * picks the dark or light colors and icon in updateEmptyView.
     */
    var isBlackMode = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CommentApi()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isBlackMode = arguments?.getBoolean("KEY_IS_BLACK_MODE") ?: false
        rootView = view
        keyboardContainer = view.findViewById(R.id.keyboardContainer)
        // Returning false from requestChildRectangleOnScreen keeps the list from scrolling itself
        // to bring a child that asks for a rectangle, such as a focused input, into view; the
        // other two overrides only delegate.
        layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
                return super.onInterceptFocusSearch(focused, direction)
            }

            override fun onRequestChildFocus(parent: RecyclerView, state: RecyclerView.State, child: View, focused: View?): Boolean {
                return super.onRequestChildFocus(parent, state, child, focused)
            }

            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
                return false
            }
        }
        emptyView = view.findViewById(R.id.emptyView)

        loadMoreRecyclerView = view.findViewById(R.id.recyclerView)
        loadMoreRecyclerView?.setLayoutManager(layoutManager)
        // Every load-more trigger simply calls reloadData again.
        loadMoreRecyclerView?.setLoadMoreListener { this.refreshOnLoadMore(this) }
        // The first load runs only after all the view fields above have been assigned.
        reloadData()
    }

    private fun refreshOnLoadMore(fragment: CommentBaseFragment) {
        fragment.reloadData()
    }

    /**
     * Open so subclasses can change the broadcast; the base wraps the id and count in a FeedEvent
     * built with type 3 and posts it on the default EventBus.
     */
    protected open fun postFeedCommentCount(feedId: String, commentCount: Long) {
        val feedEvent = FeedEvent(3)
        feedEvent.feedId = feedId
        feedEvent.comment_count = commentCount
        EventBus.getDefault().post(feedEvent)
    }

    protected fun updateEmptyView() {
        val rootView: View? = this.rootView
        if (rootView != null) {
            // A missing list or adapter counts as zero items, so the empty state is shown.
            val hasCommentData: Boolean = (loadMoreRecyclerView?.getAdapter()?.getItemCount() ?: 0) > 0
            // Work is skipped only when there is data and the empty view is already gone. Example:
            // 5 items with the empty view visible hides it, while 0 items always shows it and
            // refreshes its text.
            if (
                    !hasCommentData ||
                    rootView.findViewById<View>(R.id.emptyView).getVisibility() != View.GONE
            ) {
                if (hasCommentData) {
                    emptyView?.setVisibility(View.GONE)
                    return
                }
                emptyView?.setVisibility(View.VISIBLE)
                val tvNoData = rootView.findViewById<TextView>(R.id.tvNoData)
                tvNoData.setTextColor(getResources().getColor(if (this.isBlackMode) R.color.color_a2a7ae else R.color.color_cacbcc))
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    tvNoData.setText(R.string.community_commnent_no_data)
                    tvNoData.setCompoundDrawablesWithIntrinsicBounds(0, if (this.isBlackMode) R.drawable.community_icon_no_comment_black else R.drawable.community_icon_no_data_default, 0, 0)
                } else {
                    // Offline, FeedCommentFragment gets its own no-network message instead of the
                    // generic one.
                    tvNoData.setText(if (this is FeedCommentFragment) R.string.community_no_notwork_notify_without_refresh else R.string.community_no_network_notify)
                    tvNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_nonetwork, 0, 0)
                }
            }
        }
    }

    fun canLoadMore(): Boolean {
        return false
    }

    protected abstract fun reloadData()
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views so none outlive the destroyed hierarchy.
        clearViewCache()
    }

    private val viewCache: MutableMap<Int, View> = LinkedHashMap()
    private var pageState = -2
    private var loadState = -1
    private var scrollState = -1
    private var errorState = -1
    open fun clearViewCache() {
        viewCache.clear()
    }
}
