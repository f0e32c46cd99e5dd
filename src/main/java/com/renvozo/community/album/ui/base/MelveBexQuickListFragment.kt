/*
 * List fragment that owns a single QuickAdapter. setupAdapter creates it with createAdapter,
 * attaches it to melveBexRecyclerView and enables load more. The public data methods report
 * success or failure first and then forward to the generic helpers of MelveBexListFragment with
 * that adapter.
 */
package com.renvozo.community.album.ui.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.community.album.R
import com.renvozo.community.album.widget.recyclerview.QuickAdapter
import com.renvozo.community.album.widget.recyclerview.RecyclerBaseHolder
import response.Identifiable

/**
 * 持有 QuickAdapter 的列表 Fragment，负责创建并绑定适配器。
 */
abstract class MelveBexQuickListFragment<BEAN : Identifiable> : MelveBexListFragment() {

    /**
     * Set only in setupAdapter during onViewCreated. setNewData, updateData and
     * finishLoadMoreWithMessage throw UninitializedPropertyAccessException if called earlier,
     * while hasCachedData and isContentEmpty check isInitialized first.
     */
    protected lateinit var adapter: QuickAdapter<BEAN, out RecyclerBaseHolder<BEAN>>

    /** findViewById 查询缓存。 */
    private val viewCache = mutableMapOf<Int, View?>()

    abstract fun createAdapter(): QuickAdapter<BEAN, out RecyclerBaseHolder<BEAN>>

    override fun setupAdapter() {
        adapter = createAdapter()
        // 将具体的 QuickAdapter 绑定到布局中预置的 RecyclerView。
        (findCachedView(R.id.melveBexRecyclerView) as RecyclerView).adapter = adapter
        setupLoadMore(adapter)
    }

    /**
     * 适配器未初始化或列表没有数据时返回 true。
     */
    override fun hasCachedData(): Boolean = !::adapter.isInitialized || adapter.data.isEmpty()

    /**
     * 适配器已初始化且存在空态视图时返回 true。
     */
    override fun isContentEmpty(): Boolean = ::adapter.isInitialized && adapter.emptyViewCount != 0

    open fun setNewData(data: List<BEAN>) {
        onLoadSuccess()
        // super selects the protected generic overload in MelveBexListFragment, not this method.
        super.setNewData(adapter, data)
    }

    open fun updateData(data: List<BEAN>, isRefresh: Boolean, hasMoreData: Boolean) {
        onLoadSuccess()
        // Calls onLoadSuccess before the merge, so it runs even when updateData drops the page
        // during a refresh.
        super.updateData(adapter, data, isRefresh, hasMoreData)
    }

    open fun finishLoadMoreWithMessage(message: String?) {
        onLoadFailed(message)
        // Ends load more after reporting the failure message through onLoadFailed.
        super.finishLoadMore(adapter)
    }

    /** 先查缓存，未命中时从根视图查找并缓存。 */
    override fun findCachedView(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache.clear()
    }
}
