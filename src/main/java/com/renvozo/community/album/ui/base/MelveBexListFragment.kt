/*
 * Base list fragment that wires a RecyclerView, an optional pull-to-refresh layout, and an
 * adapter's load-more footer and empty view, then merges loaded pages into the adapter. Refresh
 * calls loadData(true) and load more calls loadData(false). Subclasses deliver results through
 * setNewData, updateData or finishLoadMore. setupAdapter is expected to create the adapter and
 * hook it up through setupLoadMore. Views come from findCachedView, which is backed by a
 * per-instance map cleared in onDestroyView.
 */
package com.renvozo.community.album.ui.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.renvozo.community.album.R
import com.renvozo.community.album.widget.recyclerview.QuickAdapter
import com.renvozo.community.album.widget.recyclerview.RecyclerBaseHolder
import com.renvozo.mtcommunity.widget.MTSwipeRefreshLayout
import album.share.AlbumFacade
import album3.MelveBexLoadMoreView
import response.Identifiable

/**
 * 列表页通用基类，负责状态页、空页面和刷新逻辑。
 */
abstract class MelveBexListFragment : BaseAlbumFragment() {

    /** findViewById 查询缓存。 */
    private val viewCache = mutableMapOf<Int, View?>()

    @LayoutRes
    protected open fun getEmptyLayoutRes(): Int = R.layout.private_album_common_no_data_layout

    /**
     * A value of 0 means no text, and setTextOrClear then clears the empty-view title;
     * getEmptyMsgRes follows the same rule for the message.
     */
    @StringRes
    protected open fun getEmptyTitleRes(): Int = 0

    @StringRes
    protected open fun getEmptyMsgRes(): Int = 0

    /**
     * Fragment View 创建完成后绑定 RecyclerView、RefreshLayout，并初始化核心数据流。
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (findCachedView(R.id.melveBexRecyclerView) as RecyclerView).layoutManager = createLayoutManager()
        (findCachedView(R.id.melveBexRefreshLayout) as MTSwipeRefreshLayout?)?.setOnRefreshListener {
            loadData(true)
        }
        setupAdapter()
        // The bindings above run before super.onViewCreated. The layout must contain
        // melveBexRecyclerView as a RecyclerView because that cast is not null-safe. The
        // refresh layout is optional.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * 由子类创建并绑定列表适配器。
     */
    abstract fun setupAdapter()

    /**
     * 为 Adapter 注册加载更多监听，并安装自定义 Footer 与空态布局。
     */
    protected fun setupLoadMore(adapter: BaseQuickAdapter<*, *>) {
        adapter.setOnLoadMoreListener(
            {
                loadData(false)
                // Besides loading the next page, this reports to AlbumFacade, keyed by this
                // adapter's hashCode.
                AlbumFacade.refreshList(adapter.hashCode(), "1.0")
            },
            findCachedView(R.id.melveBexRecyclerView) as RecyclerView?
        )
        adapter.setLoadMoreView(MelveBexLoadMoreView())
        adapter.setEmptyView(getEmptyLayoutRes())
        // The empty layout stays hidden until setNewData or updateData turns it on, so an empty
        // adapter does not show the no-data page before the first result arrives.
        adapter.isUseEmpty(false)
        setTextOrClear(
            adapter.emptyView.findViewById(R.id.melveBexNoDataTitle),
            getEmptyTitleRes()
        )
        setTextOrClear(adapter.emptyView.findViewById(R.id.melveBexNoDataMsg), getEmptyMsgRes())
    }

    /**
     * 替换全部数据，并标记没有更多数据。
     */
    protected fun <BEAN : Identifiable> setNewData(
        adapter: QuickAdapter<BEAN, out RecyclerBaseHolder<BEAN>>,
        data: List<BEAN>
    ) {
        // Passes true to loadMoreEnd, unlike updateData and finishLoadMore, which call it without
        // arguments.
        adapter.isUseEmpty(true)
        adapter.replaceData(data)
        adapter.loadMoreEnd(true)
    }

    /**
     * 统一处理刷新/加载更多场景下的数据填充和结尾状态。
     */
    protected fun <BEAN : Identifiable> updateData(
        adapter: QuickAdapter<BEAN, out RecyclerBaseHolder<BEAN>>,
        data: List<BEAN>,
        isRefresh: Boolean,
        hasMoreData: Boolean
    ) {
        // When hasCachedData is false (in MelveBexQuickListFragment, when the adapter already
        // holds items), a late page can be dropped. Example: the list holds 20 items and the user
        // is pulling to refresh when a load-more page arrives with isRefresh false; that page is
        // dropped, while the refresh result with isRefresh true is applied.
        if (!hasCachedData()) {
            val isRefreshing =
                (findCachedView(R.id.melveBexRefreshLayout) as MTSwipeRefreshLayout?)?.isRefreshing == true
            // 列表已有数据且正在下拉刷新时，丢弃非刷新的结果。
            if (isRefreshing && !isRefresh) {
                return
            }
        }
        // Once the fragment is detached, the result is ignored entirely, including the load-more
        // state.
        if (!isDetached) {
            adapter.isUseEmpty(true)
            if (isRefresh) {
                adapter.replaceData(data)
            } else {
                adapter.addData(data)
            }
            if (hasMoreData) {
                adapter.loadMoreEnd()
            } else {
                adapter.loadMoreComplete()
            }
        }
    }

    /**
     * 结束加载更多。
     */
    protected fun <BEAN : Identifiable> finishLoadMore(adapter: QuickAdapter<out BEAN, out RecyclerBaseHolder<BEAN>>) {
        adapter.loadMoreEnd()
    }

    private fun setTextOrClear(view: TextView?, @StringRes textRes: Int) {
        // 0 is treated as no resource because setText(0) would fail to find a string resource.
        if (textRes != 0) {
            view?.setText(textRes)
        } else {
            view?.text = null
        }
    }

    /**
     * 子类可覆盖以返回自定义 LayoutManager。
     */
    protected open fun createLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(context)

    /** 先查缓存，未命中时从根视图查找并缓存。 */
    override fun findCachedView(id: Int): View? {
        // Only non-null hits are stored, so a miss is looked up again on the next call, and a null
        // root view returns null without caching.
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing after the view is destroyed keeps the next view hierarchy from receiving views
        // of the old one.
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache.clear()
    }
}
