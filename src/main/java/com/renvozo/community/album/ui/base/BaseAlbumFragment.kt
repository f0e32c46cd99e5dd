/*
 * Base for album fragments that runs a load cycle. Once the view exists it wires swipe-to-refresh,
 * may show a loading state, and calls the subclass's loadData. Subclasses then report back through
 * onLoadSuccess or onLoadFailed, which set the empty, loading and refresh indicators. Views looked
 * up by id are kept in viewCache3 and dropped in onDestroyView, so lookups only reach the current
 * view hierarchy.
 */
package com.renvozo.community.album.ui.base

import com.renvozo.community.util.showToastText
import android.os.Bundle
import android.view.View
import album.share.AlbumFacade
import com.renvozo.community.album.R
import com.renvozo.mtcommunity.widget.MTSwipeRefreshLayout

/**
 *
 * 相册相关Fragment基类
 */
abstract class BaseAlbumFragment : MelveBexBaseFragment() {

    val viewCache3 = mutableMapOf<Int, View>()

    private var loadOnStart = true

    abstract fun isContentEmpty(): Boolean

    abstract fun hasCachedData(): Boolean

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.melveBexRefreshLayout) as MTSwipeRefreshLayout?)?.setOnRefreshListener {
            onSwipeRefresh()
        }
        // Loading is shown only when loadOnStart is set and the subclass reports cached data;
        // loadData(true) runs either way.
        if (loadOnStart && hasCachedData()) {
            showLoading()
        }
        loadData(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing here keeps cached views from outliving the destroyed hierarchy.
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache3.clear()
    }

    abstract fun loadData(showLoading: Boolean)

    protected fun onLoadSuccess() {
        hideEmpty()
        hideLoading()
        (findCachedView(R.id.melveBexRefreshLayout) as MTSwipeRefreshLayout?)?.isRefreshing = false
    }

    protected fun onLoadFailed(error: String?) {
        showToastText(error)
        hideEmpty()
        // With cached data but no content, the empty state is shown and loading is left as it is;
        // otherwise only loading is hidden.
        if (hasCachedData() && isContentEmpty()) {
            showEmpty()
        } else {
            hideLoading()
        }
        (findCachedView(R.id.melveBexRefreshLayout) as MTSwipeRefreshLayout?)?.isRefreshing = false
    }

    private fun onSwipeRefresh() {
        // The refresh call is keyed by this fragment's hash code.
        AlbumFacade.refreshList(this@BaseAlbumFragment.hashCode(), "0.0")
        loadData(true)
    }

    // 缓存 findViewById 的结果，视图销毁时清空
    open fun findCachedView(viewResId: Int): View? {
        var child = viewCache3[viewResId]
        // On a miss the current view is searched; a null result (no view yet or no such id) is not
        // stored, so the next call tries again.
        if (child == null) {
            val v = view
            child = v?.findViewById(viewResId)
            if (child != null) {
                viewCache3[viewResId] = child
            }
        }
        return child
    }

    /**
     * This only affects the initial loading state if it is set before onViewCreated runs.
     */
    protected fun setLoadOnStart(loadOnStart: Boolean) {
        this.loadOnStart = loadOnStart
    }

}
