/*
 * Provides an abstract list screen around a LoadMoreRecyclerView. Subclasses supply the item
 * count, view types, view holders and binding, and receive item taps by adapter position.
 * onViewCreated must run before the other members do anything useful. It chooses the layout
 * manager, wires the inner adapter and the scroll listener, and builds the placeholder view. Idle
 * scrolls, throttled scroll events, the first resume and topic changes all call loadMoreIfNeeded,
 * which checks the fragment's visibility, the paused flag, the visible range and getItems.
 */
package com.renvozo.mtcommunity.common

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import analytics.report.StatisticsManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.ads.download.PlaceHolderView
import clickutil.RapidActionGuard
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.usermain.fragment.FavoritesFragment
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.util.RecyclerViewExposureHelper
import feedback.ProgressFragment
import community2.TopicCallback
import java.util.LinkedHashMap

abstract class BaseListFragment : ProgressFragment(), TopicCallback {
    private var recyclerView: LoadMoreRecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var adapter: ItemAdapter? = null
    private var emptyStateView: PlaceHolderView? = null
    private var firstLoad: Boolean = true
    /**
     * Keyed by Int and emptied by clearViewCache in onDestroyView, so cached views are dropped
     * together with the fragment's view hierarchy.
     */
    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    private var loading: Boolean = false
    /**
     * Wall-clock time in milliseconds of the last scroll event that got past the 300 ms throttle
     * in onScrolled.
     */
    private var lastLoadTime: Long = 0
    private var autoLoadEnabled: Boolean = false
    private var firstResume = true
    private var paused = false
    /**
     * Drops taps that RapidActionGuard reports as too quick. Also drops taps on views whose
     * adapter position is NO_POSITION, such as a view that is being removed.
     */
    private fun handleItemClick(view: View) {
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        val position = recyclerView!!.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION) {
            onItemClicked(view, position)
        }
    }

    /**
     * Returning true marks every long press on an item as handled, so the press is not also
     * delivered as a click.
     */
    private fun consumeLongClick(view: View) : Boolean {
        return true
    }

    /**
     * Kept as fields so that every view holder created by ItemAdapter shares these two listener
     * instances.
     */
    private val itemClickListener = View.OnClickListener { view -> handleItemClick(view) }
    private val itemLongClickListener = View.OnLongClickListener { view -> consumeLongClick(view) }

    protected abstract fun onItemClicked(view: View, position: Int)

    /**
     * This method and the two after it do nothing until initEmptyView has built the placeholder in
     * onViewCreated.
     */
    fun showEmptyState() {
        if (emptyStateView != null) {
            emptyStateView!!.showState(1)
        }
    }

    fun hideState() {
        if (emptyStateView != null) {
            emptyStateView!!.hide()
        }
    }

    fun showLoadingState() {
        if (emptyStateView != null) {
            emptyStateView!!.showState(2)
        }
    }

    open fun clearViewCache() {
        viewCache.clear()
    }

    private val scrollListener: RecyclerView.OnScrollListener =  object: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Because the check runs only in the idle state, a fling triggers it once when it
            // settles rather than on every frame.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                loadMoreIfNeeded()
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (!autoLoadEnabled) {
                return
            }
            // Example: events at 1000 ms and 1200 ms give a gap of 200 < 300, so the second one
            // returns; an event at 1350 ms passes and resets lastLoadTime.
            val now = System.currentTimeMillis()
            if (now - lastLoadTime < 300) {
                return
            }
            lastLoadTime = now
            // If loading is set, this event only clears the flag and skips the check. The next
            // check can come no sooner than 300 ms later.
            if (loading) {
                loading = false
                return
            }
            loadMoreIfNeeded()
        }
    }

    open fun loadMoreIfNeeded()  {
        if (recyclerView == null) {
            return
        }
        if (!isVisible) {
            return
        }
        if (paused) {
            return
        }
        val lm = recyclerView!!.layoutManager ?: return
        var lastPosition = 0
        // For a grid, a first visible position of NO_POSITION, or a first item view with no
        // visible on-screen rectangle, stops the check. Exceptions from these lookups are printed,
        // and the check continues with whatever lastPosition had been read.
        if (lm is GridLayoutManager) {
            try {
                var firstPosition = lm.findFirstVisibleItemPosition()
                if(firstPosition == RecyclerView.NO_POSITION) return
                lastPosition = lm.findLastVisibleItemPosition()
                val firstItemView = lm.findViewByPosition(firstPosition)
                if (firstItemView != null) {
                    val rect = Rect()
                    if (!firstItemView.getGlobalVisibleRect(rect)) {
                        return
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (lm is StaggeredGridLayoutManager) {
            // The first element of the range is read as a status and elements 1 and 2 as the first
            // and last positions. A negative or reversed range stops the check.
            val range = RecyclerViewExposureHelper.getVisibleRange(recyclerView!!)
            if (range[0] < 0) {
                return
            }
            val firstPosition = range[1]
            lastPosition = range[2]
            if (lastPosition < 0 || firstPosition < 0 || lastPosition < firstPosition) {
                return
            }
        }

        // A null or empty list, or a last position below the list size, ends the check here. For
        // example, with 20 items and a last position of 19, 19 < 20 returns.
        val items = getItems()
        if (items.isNullOrEmpty() || lastPosition < items.size) {
            return
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
        // Statistics are flushed on pause only when auto-loading is enabled.
        if (autoLoadEnabled) {
            StatisticsManager.getInstance().flush()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the first resume runs the check. Later resumes just clear the paused flag.
        if (firstResume) {
            if (autoLoadEnabled) {
                loadMoreIfNeeded()
            }
        }
        firstResume = false
        paused = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById<View>(R.id.recycler_view) as LoadMoreRecyclerView
        // FavoritesFragment gets a vertical grid with the subclass's span count. Every other
        // subclass gets a vertical staggered grid with two spans.
        layoutManager = if (this@BaseListFragment is FavoritesFragment) {
            val gridLayoutManager = GridLayoutManager(context, getSpanCount(), RecyclerView.VERTICAL, false)
            gridLayoutManager
        } else {
            StaggeredGridLayoutManager(2, RecyclerView.VERTICAL)
        }

        recyclerView!!.layoutManager = layoutManager
        adapter = ItemAdapter()
        recyclerView!!.adapter = adapter
        recyclerView!!.addOnScrollListener(scrollListener)
        initEmptyView(view)
    }

    private fun initEmptyView(view: View) {
        val viewStub = view.findViewById<ViewStub>(R.id.vs_place_holder)
        val builder = PlaceHolderView.Builder()
            .setViewStub(viewStub)
            .addNoNetworkState()
        // Only FavoritesFragment adds state 1 with its own text and icon. Other subclasses get
        // only the no-network state from this builder.
        if (this@BaseListFragment is FavoritesFragment) {
            builder.putState(1,
                R.string.meitu_community_not_favorites, R.drawable.community_icon_no_data_default)
        }
        emptyStateView = builder.build()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    protected fun getItemAdapter(): ItemAdapter? {
        return adapter
    }

    protected fun getLoadMoreRecyclerView(): LoadMoreRecyclerView? {
        return recyclerView
    }

    override fun onTopicChanged() {
        loadMoreIfNeeded()
    }

    protected fun getItems(): List<*>? {
        return null
    }

    abstract fun getSpanCount(): Int

    protected abstract fun onBindItem(holder: RecyclerView.ViewHolder, position: Int)

    protected abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    /**
     * By default every position uses view type 0, so all items share a single holder type.
     */
    protected open fun getItemViewType2(position: Int): Int {
        return 0
    }

    protected abstract fun getDataCount(): Int

    /**
     * Passes every adapter call on to the fragment's hooks. onCreateViewHolder also attaches the
     * shared click and long-click listeners to each new item view.
     */
    inner class ItemAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return getDataCount()
        }

        override fun getItemViewType(position: Int): Int {
            return getItemViewType2(position)
        }

        override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            onBindItem(holder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            val h = createItemViewHolder(parent, viewType)
            h.itemView.setOnClickListener(itemClickListener)
            h.itemView.setOnLongClickListener(itemLongClickListener)
            return h
        }
    }
}
