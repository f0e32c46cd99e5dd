/*
 * Wraps any RecyclerView adapter so the list can show up to two header rows, a search entry and a
 * publish schedule view, ahead of the items, and one load-more footer after them. It asks a
 * TaskCallback for the next page when the user reaches the end. The outer view owns the paging
 * flags and headerCount; the inner WrapperAdapter reads them to map positions and view types. A
 * data observer on the wrapped adapter forwards its notifications to the wrapper. A load starts
 * from an upward swipe that settles at the end, or from binding the footer, and the caller ends it
 * with resetLoadingState, showLoadMoreError or markNoMore.
 */
package com.renvozo.mtcommunity.widget.loadMore

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.ads.download.RecyclerViewPositions
import app.recycler2.TaskCallback
import clickutil.RapidActionGuard
import crash.CrashReporter
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.publish.manage.PublishScheduleView
import com.renvozo.mtcommunity.search.activity.CommunitySearchActivity
import com.renvozo.pug.core.PugLog

/**
 * 支持可定制 加载更多 LoadMoreLayout 的RecyclerView
 */
open class LoadMoreRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    /**
     * Called from triggerLoadMore to fetch the next page; while no listener is set, loading never
     * starts.
     */
    private var loadMoreListener: TaskCallback? = null
    private var currentLayoutManager: LayoutManager? = null
    /**
     * Only when true does onInterceptTouchEvent leave mostly horizontal drags to child views.
     */
    private  var allowHorizontalScroll = false
    /**
     * Set by triggerLoadMore before the listener runs, so repeated triggers are ignored until
     * resetLoadingState, showLoadMoreError or resetLoadMore clears it.
     */
    private  var isLoading = false
    /**
     *是否已没有更多数据
     */
    private  var noMore = false

    /**
     *是否可以加载更多
     */
    private val loadMoreEnabled = true
    /**
     * Created anew by setAdapter and kept by swapAdapter; this is the adapter the RecyclerView
     * actually holds.
     */
    private var wrapperAdapter: WrapperAdapter? = null
    /**
     * Whether the footer row counts as an item; it changes getItemCount, view types, grid span
     * sizes and the end-of-list index check.
     */
    private var loadMoreLayoutEnabled = true

    /**
     * 加载更多是否被暂停
     */
    private var loadingPaused = false
    private var loadAllCompleteCallback: OnLoadAllCompleteCallback? = null
    /**
     * When true, the next triggerLoadMore call only clears it and returns without loading.
     */
    private  var cache = false
    /**
     * Lets the footer show its states even when all rows fit on screen; without it,
     * updateLoadMoreState resets a non-scrollable list to state 0 and showLoadingLayout skips the
     * loading state.
     */
    private  var dataNotFullScreenNeedShowLoadMore = false
    private var hasPublishHeader = false
    /**
     * When false, binding the footer does not start a load; scroll-driven loading still does.
     */
    var triggerLoadMoreOnBind = true
    private var hasSearchHeader = false

    /**
     * 列表头部个数（包含搜索头以及发布头）
     */
    var headerCount = 0
        private set
    /**
     * Holds the most recently inflated publish schedule view; each new publish header holder
     * replaces it.
     */
    private var publishScheduleView: PublishScheduleView? = null
    /**
     * When true, updateLoadMoreState shows state 0 instead of state 3 once noMore is set.
     */
    private var notShowAllCompleteMsg = false

    /**
     * Posts a footer refresh only when the footer is enabled and an adapter has been set; the data
     * observer calls this after most changes.
     */
    private fun checkLoadMoreLayout() {
        if (loadMoreLayoutEnabled && wrapperAdapter != null) {
            postUpdateLoadMoreState()
        }
    }

    private fun postUpdateLoadMoreState() {
        // Runs the companion's updateLoadMoreState 80 ms later; each call posts its own update.
        this.postDelayed({ updateLoadMoreState(this@LoadMoreRecyclerView) }, 80)
    }

    /**
     * True when the content fits the viewport and can be scrolled neither down nor up.
     */
    private val isNotScrollable get() = !canScrollVertically(1) && !canScrollVertically(-1)

    fun setLoadMorePadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Adds to the footer's current padding, so calling twice with the same values doubles the
        // extra space.
        wrapperAdapter?.loadMoreLayout?.run {
            setPadding(
                paddingLeft + left,
                paddingTop + top,
                paddingRight + right,
                paddingBottom + bottom
            )
        }
    }

    fun setLoadMoreLayoutBackgroundRes(@DrawableRes bgResId: Int) {
        wrapperAdapter?.loadMoreLayout?.setBackgroundResource(bgResId)
    }

    /**
     * 隐藏加载更多提示
     */
    fun removeLoadMoreItem() {
        // The guard makes a second call a no-op, so the removal is notified only once.
        if (loadMoreLayoutEnabled) {
            loadMoreLayoutEnabled = false
            // The footer sits right after the headers and items; with 10 items and 2 headers it is
            // position 12. Needs an adapter to have been set.
            wrapperAdapter?.notifyItemRemoved(originalAdapter!!.itemCount + headerCount)
        }
    }

    private var originalAdapter: Adapter<ViewHolder>? = null
    private var pendingLoadMore = false
    private var downX = 0f
    private var downY = 0f
    /**
     * Minimum movement in pixels before a drag can count as horizontal.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Also the reference point for onTouchEvent, which compares the release position
                // with it.
                downY = ev.y
                downX = ev.x
            }
            MotionEvent.ACTION_MOVE -> {
                val moveY = ev.y
                val offsetX = Math.abs(ev.x - downX)
                val offsetY = Math.abs(moveY - downY)
                //横向滑动大于纵向滑动的时候，不拦截事件
                if (allowHorizontalScroll && offsetX > touchSlop && offsetX > offsetY) {
                    // Not intercepting lets a child keep a drag that is wider than tall and past
                    // the slop.
                    return false
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == SCROLL_STATE_IDLE) {
            val lastVisibleItemIndex = RecyclerViewPositions.getLastVisiblePosition(layoutManager)
            val totalItemCount = layoutManager?.itemCount ?: 0
            val hasLoadMorePosition = if (loadMoreLayoutEnabled) 1 else 0
            // The end is reached when the list cannot scroll further down, or when the last
            // visible row is the one just before the footer.
            val needLoadMore =
                !canScrollVertically(1) || lastVisibleItemIndex == totalItemCount - hasLoadMorePosition - 1
            // pendingLoadMore means the last gesture ended with the finger above where it went
            // down; loading starts only when such a swipe settles at the end. For the index check,
            // 13 rows, 2 headers and a shown footer give 11.
            if (pendingLoadMore && needLoadMore) {
                // triggerLoadMore still applies its own checks for cache, no more data, a running
                // load and a listener.
                triggerLoadMore()
            }
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Recorded on release or cancel, before super handles the event, and read at the next idle
        // scroll state.
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
            // A smaller y than at ACTION_DOWN means the finger moved up, which scrolls toward the
            // end of the list.
            pendingLoadMore = ev.y < downY
        }
        // Exceptions from RecyclerView's touch handling are logged and reported, and the event is
        // returned as not handled instead of crashing.
        return try {
            super.onTouchEvent(ev)
        } catch (e: Exception) {
            PugLog.recordThrowable("LoadMoreRecyclerView", e)
            CrashReporter.report(e)
            false
        }
    }

    override fun overScrollBy(
        deltaX: Int,
        deltaY: Int,
        scrollX: Int,
        scrollY: Int,
        scrollRangeX: Int,
        scrollRangeY: Int,
        maxOverScrollX: Int,
        maxOverScrollY: Int,
        isTouchEvent: Boolean
    ): Boolean {
        // Vertical overscroll is capped at 50 pixels whatever maxOverScrollY was passed; the other
        // arguments go through unchanged.
        return super.overScrollBy(
            deltaX,
            deltaY,
            scrollX,
            scrollY,
            scrollRangeX,
            scrollRangeY,
            maxOverScrollX,
            50,
            isTouchEvent
        )
    }

    /**
     * Called for the footer's layout params when they are not staggered grid params; here it does
     * nothing.
     */
    protected fun applyLayoutParams(layoutParams: ViewGroup.LayoutParams) {
    }

    fun isNoMore(): Boolean {
        return noMore
    }

    /**
     * 加载更多布局是否启用
     */
    fun isLoadMoreLayoutEnabled(): Boolean {
        return loadMoreLayoutEnabled
    }

    override fun setAdapter(adapter: Adapter<ViewHolder>?) {
        // Detaches the observer from the previous adapter so its changes stop reaching the
        // wrapper.
        originalAdapter?.unregisterAdapterDataObserver(dataObserver)
        if (null == adapter) {
            originalAdapter = null
            super.setAdapter(adapter)
        } else {
            this.originalAdapter = adapter
            wrapperAdapter = WrapperAdapter(adapter)
            originalAdapter?.registerAdapterDataObserver(dataObserver)
            // Refreshes the wrapper and posts a footer update for the new data before the
            // RecyclerView takes the wrapper.
            dataObserver.onChanged()
            super.setAdapter(wrapperAdapter)
        }
    }

    fun getDataNotFullScreenNeedShowLoadMore(): Boolean {
        return dataNotFullScreenNeedShowLoadMore
    }

    fun isLoadMoreLoading(): Boolean {
        // Throws if no adapter has been set. State 1 is the one showLoadingLayout sets after a
        // load starts.
        return wrapperAdapter!!.loadMoreLayout.state == 1
    }

    fun setHasPublishHeader(hasHeader: Boolean) {
        // The xor makes repeated calls with the same value no-ops, which keeps headerCount between
        // 0 and 2. The adapter is not notified here, so the row appears only with the next data
        // notification.
        if (hasPublishHeader xor hasHeader) {
            headerCount += if (hasHeader) 1 else -1
            hasPublishHeader = hasHeader
        }
    }

    /**
     * Same rule as setHasPublishHeader; headerCount counts both headers, and getItemViewType
     * always puts the search header first.
     */
    fun setHasSearchHeader(hasHeader: Boolean) {
        if (hasSearchHeader xor hasHeader) {
            headerCount += if (hasHeader) 1 else -1
            hasSearchHeader = hasHeader
        }
    }

    override fun setLayoutManager(layout: LayoutManager?) {
        super.setLayoutManager(layout)
        // In grids, headers and the footer take a whole row; other positions keep the span size
        // lookup that was set before this call, so a custom lookup has to be installed before the
        // manager is passed in.
        if (layout is GridLayoutManager) {
            val manager = layout
            val original = manager.spanSizeLookup
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when {
                        headerCount > 0 && position < headerCount -> {
                            manager.spanCount
                        }
                        // With 10 items, 2 headers and the footer enabled, itemCount is 13 and
                        // position 12 spans the row. Needs an adapter set before layout.
                        isLoadMoreLayoutEnabled() && position == wrapperAdapter!!.itemCount - 1 -> {
                            manager.spanCount
                        }
                        else -> {
                            original.getSpanSize(position)
                        }
                    }
                }
            }
        }
        currentLayoutManager = layout
    }

    fun setLoadCompleteTextResId(@StringRes resId: Int) {
        wrapperAdapter?.loadMoreLayout?.setLoadCompleteTextResId(resId)
    }

    /**
     * Sends no adapter notification; showLoadMoreLayout and removeLoadMoreItem change the flag and
     * notify the footer insert or removal.
     */
    fun setLoadMoreLayoutEnable(enable: Boolean) {
        loadMoreLayoutEnabled = enable
    }

    fun setLoadMoreLayoutState(state: Int) {
        wrapperAdapter?.loadMoreLayout?.setState(state)
    }

    fun setLoadMoreListener(listener: TaskCallback) {
        loadMoreListener = listener
    }


    fun setOnLoadAllCompleteCallback(loadReachListener: OnLoadAllCompleteCallback) {
        loadAllCompleteCallback = loadReachListener
    }

    override fun swapAdapter(adapter: Adapter<*>?, removeAndRecycleExistingViews: Boolean) {
        // Unlike setAdapter, the existing wrapper is kept and only its wrapped adapter changes, so
        // the footer view and its state carry over.
        originalAdapter?.unregisterAdapterDataObserver(dataObserver)
        @Suppress("UNCHECKED_CAST")
        originalAdapter = adapter as Adapter<ViewHolder>?
        wrapperAdapter?.setWrappedAdapter(originalAdapter)
        originalAdapter?.registerAdapterDataObserver(dataObserver)
        dataObserver.onChanged()
        // The same wrapper is passed back, so RecyclerView keeps one outer adapter.
        super.swapAdapter(wrapperAdapter, removeAndRecycleExistingViews)
    }


    /**
     * Leaves isLoading as it is; triggerLoadMore checks noMore first, so later triggers report
     * onLoadAllComplete instead of loading.
     */
    open fun markNoMore() {
        noMore = true
        wrapperAdapter?.loadMoreLayout?.run {
            // After the delay the footer becomes state 3, or 0 with notShowAllCompleteMsg, unless
            // the list fits on screen and dataNotFullScreenNeedShowLoadMore is off.
            postUpdateLoadMoreState()
        }
    }

    /**
     * 重置正在加载状态
     */
    open fun resetLoadingState() {
        isLoading = false
        wrapperAdapter?.loadMoreLayout?.setState(0)
    }

    /**
     * 加载更多失败时展示错误状态
     */
    open fun showLoadMoreError() {
        // Without an adapter nothing changes, not even the flags.
        val adapter = wrapperAdapter ?: return
        // Clearing noMore lets the next trigger retry the failed page.
        noMore = false
        adapter.loadMoreLayout.setState(2)
        isLoading = false
        loadAllCompleteCallback?.onLoadFailed()
    }

    fun resetLoadMore() {
        // Puts every paging flag back to its start value so loading can begin again; the footer
        // row is not re-inserted here.
        noMore = false
        loadingPaused = false
        loadMoreLayoutEnabled = true
        isLoading = false
        wrapperAdapter?.loadMoreLayout?.setState(0)
    }

    fun showLoadMoreLayout() {
        loadMoreLayoutEnabled = true
        // Inserts at the footer position; with 10 items and 2 headers that is 12. Needs an adapter
        // to have been set.
        wrapperAdapter?.notifyItemInserted(originalAdapter!!.itemCount + headerCount)
    }

    /**
     * 尝试加载更多，内部会根据当前内部状态判断是否可以加载更多
     */
    fun triggerLoadMore() {
        val adapter = wrapperAdapter ?: return
        if (loadMoreLayoutEnabled.not()) {
            return
        }
        // A set cache flag swallows exactly one trigger.
        if (cache) {
            cache = false
            return
        }
        when {
            // Checked before isLoading, so every trigger after the last page reports
            // onLoadAllComplete again.
            noMore -> {
                loadAllCompleteCallback?.onLoadAllComplete()
            }
            isLoading -> Unit
            loadMoreEnabled.not() -> Unit
            loadMoreListener == null -> Unit
            // This is the wrapper's count with headers and footer; a list holding only one header
            // gives 1 and does not load.
            adapter.itemCount > 1 -> {
                // Marked before calling the listener, so a trigger made during the callback is
                // ignored.
                isLoading = true
                loadMoreListener?.onLoadMore()
                // After 50 ms the footer shows the loading state only if the load is still running
                // and the list scrolls or dataNotFullScreenNeedShowLoadMore is set.
                this.postDelayed({ showLoadingLayout(this@LoadMoreRecyclerView) }, 50)
            }
            else -> Unit
        }
    }

    /**
     * onLoadAllComplete fires on each trigger while noMore is set, onLoadFailed from
     * showLoadMoreError.
     */
    interface OnLoadAllCompleteCallback {
        fun onLoadAllComplete()
        fun onLoadFailed()
    }

    private class LoadMoreViewHolder(itemView: View) : ViewHolder(itemView)

    /**
     * Puts headers at positions 0 to headerCount minus one, the wrapped items after them and the
     * footer last; positions given to the wrapped adapter are shifted down by headerCount.
     */
    inner class WrapperAdapter(adapter: Adapter<ViewHolder>?) : Adapter<ViewHolder>() {
        private var wrappedAdapter: Adapter<ViewHolder>? = adapter
        /**
         * One footer view per wrapper; every footer holder wraps this same view, and the outer
         * class sets its state through this property.
         */
        val loadMoreLayout = LoadMoreLayout(this@LoadMoreRecyclerView.context)

        override fun getItemCount(): Int {
            return if (wrappedAdapter == null) {
                0
            } else {
                if (isLoadMoreLayoutEnabled()) {
                    val count = (wrappedAdapter ?: return 0).itemCount
                    // With 10 items and 2 headers this gives 13; an empty list shows only its
                    // headers and never the footer.
                    if (count > 0) {
                        count + 1 + headerCount
                    } else {
                        count + headerCount
                    }
                } else {
                    (wrappedAdapter ?: return 0).itemCount + headerCount
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            var offsetPosition = position
            // With one header, search wins if its flag is set, otherwise the publish header; with
            // two, search is first and publish second.
            when (headerCount) {
                0 -> {
                    //不订正postion
                }
                1 -> {
                    if (position == 0) {
                        if (hasSearchHeader) {
                            return TYPE_SEARCH_HEADER
                        }
                        if (hasPublishHeader) {
                            return TYPE_PUBLISH_SCHEDULE
                        }
                    } else {
                        offsetPosition--
                    }
                }
                2 -> {
                    if (position == 0) {
                        return TYPE_SEARCH_HEADER
                    }
                    if (position == 1) {
                        return TYPE_PUBLISH_SCHEDULE
                    }
                    offsetPosition -= 2
                }
            }
            // With 2 headers and 10 items, position 12 gives offsetPosition 10, equal to the item
            // count, so it is the footer.
            if (isLoadMoreLayoutEnabled() && offsetPosition == wrappedAdapter!!.itemCount) {
                return TYPE_LOAD_MORE
            }
            // Wrapped types are returned as they are, so the wrapped adapter must not use the
            // three TYPE_ values.
            return wrappedAdapter!!.getItemViewType(offsetPosition)
        }

        fun setWrappedAdapter(adapter: Adapter<ViewHolder>?) {
            wrappedAdapter = adapter
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            try {
                when (holder) {
                    is LoadMoreViewHolder -> {
                        // A footer bound at adapter position 4 or lower skips the refresh and the
                        // trigger below.
                        if (holder.adapterPosition <= 4) {
                            return
                        }
                        loadMoreLayout.refreshState()
                        if (!dataNotFullScreenNeedShowLoadMore) {
                            // Without dataNotFullScreenNeedShowLoadMore, the posted update can
                            // reset the footer to state 0 when the list fits on screen.
                            postUpdateLoadMoreState()
                        }
                        // Binding the footer starts a load when the list fits on screen or can
                        // still scroll down.
                        if ((isNotScrollable || canScrollVertically(1)) && triggerLoadMoreOnBind) {
                            triggerLoadMore()
                        }
                    }
                    is PublishScheduleViewHolder, is SearchHeaderViewHolder -> {
                        //瀑布流中头部占满一整行
                        if (null != holder.itemView.layoutParams && holder.itemView.layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                            val layoutParams =
                                holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                            // Headers are handled here and never passed to the wrapped adapter.
                            layoutParams.isFullSpan = true
                        }
                    }
                    else    -> {
                        var offsetPosition = position
                        offsetPosition -= headerCount
                        // With 2 headers, wrapper position 5 binds wrapped item 3.
                        wrappedAdapter?.onBindViewHolder(holder, offsetPosition)
                    }
                }
            } catch (e: Throwable) {
                // Logged and reported, then rethrown so the failure still reaches RecyclerView.
                PugLog.recordThrowable("LoadMoreRecyclerView", e)
                CrashReporter.report(e)
                throw e
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return try {
                when (viewType) {
                    TYPE_PUBLISH_SCHEDULE -> {
                        publishScheduleView = LayoutInflater.from(parent.context).inflate(
                            R.layout.community_publish_schedule_view,
                            parent,
                            false
                        ) as PublishScheduleView
                        PublishScheduleViewHolder(publishScheduleView!!)
                    }
                    TYPE_SEARCH_HEADER -> {
                        val searchHeaderView = LayoutInflater.from(parent.context).inflate(
                            R.layout.community_item_search_header,
                            parent,
                            false
                        )
                        SearchHeaderViewHolder(searchHeaderView)
                    }
                    TYPE_LOAD_MORE -> {
                        // Reuses the single footer view instead of inflating one per holder.
                        LoadMoreViewHolder(loadMoreLayout)
                    }
                    else    -> wrappedAdapter!!.onCreateViewHolder(parent, viewType)
                }
            } catch (e: Throwable) {
                PugLog.recordThrowable("LoadMoreRecyclerView", e)
                CrashReporter.report(e)
                throw e
            }
        }

        override fun onViewAttachedToWindow(holder: ViewHolder) {
            super.onViewAttachedToWindow(holder)
            // Only the footer is handled here: full span in staggered grids, otherwise the
            // applyLayoutParams hook.
            if (holder is LoadMoreViewHolder) {
                val layoutParams = holder.itemView.layoutParams
                if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                    layoutParams.isFullSpan = true
                } else {
                    applyLayoutParams(layoutParams)
                }
            }
        }
    }

    private fun showLoadingLayout(view: LoadMoreRecyclerView) {
        // Runs after the delay from triggerLoadMore; if isLoading was cleared in the meantime,
        // nothing changes.
        if ((!isNotScrollable || dataNotFullScreenNeedShowLoadMore) && isLoading) {
            view.wrapperAdapter?.loadMoreLayout?.setState(1)
        }
    }

    companion object {
        /**
         * View type ids for the footer and the two headers; onCreateViewHolder routes these values
         * to this class's own holders.
         */
        const val TYPE_LOAD_MORE = 0x1000
        const val TYPE_SEARCH_HEADER = 0x1002
        const val TYPE_PUBLISH_SCHEDULE = 0x1001

        private fun updateLoadMoreState(view: LoadMoreRecyclerView) {
            if (view.wrapperAdapter?.loadMoreLayout == null) {
                return
            }
            // A list that fits on screen gets state 0 unless dataNotFullScreenNeedShowLoadMore is
            // set; otherwise noMore gives state 3, or 0 with notShowAllCompleteMsg. Any other case
            // leaves the state as it is.
            if (view.dataNotFullScreenNeedShowLoadMore.not() && view.isNotScrollable) {
                view.wrapperAdapter?.loadMoreLayout?.setState(0)
            } else if (view.noMore) {
                if (view.notShowAllCompleteMsg) {
                    view.wrapperAdapter?.loadMoreLayout?.setState(0)
                } else {
                    view.wrapperAdapter?.loadMoreLayout?.setState(3)
                }
            }
        }
    }

    /**
     * Only the next triggerLoadMore call reads and clears this.
     */
    fun setCache(value: Boolean) {
        cache = value
    }

    fun setDataNotFullScreenNeedShowLoadMore(
        dataNotFullScreenNeedShowLoadMore: Boolean
    ) {
        this.dataNotFullScreenNeedShowLoadMore =
            dataNotFullScreenNeedShowLoadMore
    }

    /**
     * Unlike markNoMore, this only sets the flag and posts no footer update.
     */
    fun setNoMore(value: Boolean) {
        noMore = value
    }

    fun setAllowHorizontalScroll(allowHorizontalScroll: Boolean) {
        this.allowHorizontalScroll = allowHorizontalScroll
    }

    fun getHasSearchHeader(): Boolean {
        return hasSearchHeader
    }

    /**
     * Forwards the wrapped adapter's notifications to the wrapper; setAdapter and swapAdapter
     * register it.
     */
    private val dataObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            wrapperAdapter?.notifyDataSetChanged()
            checkLoadMoreLayout()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            wrapperAdapter!!.notifyItemRangeChanged(positionStart, itemCount)
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // The footer row appears together with the first items of an empty list.
            val footerAdded =
                if (loadMoreLayoutEnabled && itemCount > 0 && originalAdapter?.itemCount == itemCount) 1 else 0
            wrapperAdapter!!.notifyItemRangeInserted(positionStart, itemCount + footerAdded)
            checkLoadMoreLayout()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            // Only a single move is notified, whatever itemCount is.
            wrapperAdapter?.notifyItemMoved(fromPosition, toPosition)
            checkLoadMoreLayout()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            wrapperAdapter?.run{
                // When the removal leaves only the headers, a full refresh replaces the range
                // notification.
                if (this.itemCount == headerCount) {
                    notifyDataSetChanged()
                } else {
                    notifyItemRangeRemoved(positionStart, itemCount)
                }
            }
            checkLoadMoreLayout()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            wrapperAdapter?.notifyItemRangeChanged(positionStart, itemCount, payload)
        }
    }

    fun setNotShowAllCompleteMsg(notShowAllCompleteMsg: Boolean) {
        this.notShowAllCompleteMsg = notShowAllCompleteMsg
    }

    private class PublishScheduleViewHolder(itemView: View) : ViewHolder(itemView)
    private class SearchHeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        companion object {
            private fun onSearchHeaderClick(view: View) {
                // Rapid repeated taps are ignored.
                if (RapidActionGuard.isRapidTap()) {
                    return
                }
                CommunityStaticsticsHelper.reportCommunityHomePageClick(104)
                FeedEventReporter.buildTipParams(1, "0")
                // The view's context must be an Activity, or the cast throws.
                CommunitySearchActivity.startSearchActivity(view.context as Activity, 0)
            }
        }

        init {
            // Runs for each created search header holder, so every one shows its bottom line and
            // opens search on click.
            this.itemView.findViewById<View>(R.id.search_bottom_line).visibility = View.VISIBLE
            this.itemView.setOnClickListener { view -> onSearchHeaderClick(view) }
        }
    }

}
