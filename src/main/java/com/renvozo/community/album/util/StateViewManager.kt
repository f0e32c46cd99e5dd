/*
 * Shows and hides a loading spinner and a no-network view inside a parent the caller supplies.
 * Each view is created on its first show and reused after that. A later show makes it visible and
 * re-adds it if a hide removed it. When the parent has the melveBexStateViewContainer id, the
 * parent is shown or hidden along with the view. A null parent is ignored.
 */
package com.renvozo.community.album.util

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.renvozo.community.album.R

/**
 * 用于管理loading和无网状态视图
 */
class StateViewManager {

    private var loadingView: ProgressBar? = null
    private var noNetView: View? = null

    /**
     * 移除加载视图，如果父容器的id为R.id.melveBexStateViewContainer则隐藏父容器
     */
    fun hideLoading(parent: ViewGroup?) {
        parent ?: return
        loadingView?.run {
            // removeView does nothing if the spinner is not a child of this parent.
            parent.removeView(this)
        }
        // The container is hidden even when the no-network view is still inside it, so hiding one
        // state view hides both.
        if (parent.id == R.id.melveBexStateViewContainer) {
            parent.visibility = View.GONE
        }
    }

    /**
     * 显示加载视图，如果父容器的id为R.id.melveBexStateViewContainer则显示父容器
     */
    fun showLoading(parent: ViewGroup?) {
        parent ?: return
        // The first call adds a centered progress bar; later calls make the existing one
        // visible and add it back if hideLoading detached it.
        if (loadingView == null) {
            loadingView = ProgressBar(parent.context).also {
                parent.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
        } else {
            loadingView?.visibility = View.VISIBLE
            // A view that is still attached to another parent is only made visible again and stays
            // where it is.
            if (loadingView?.parent == null) {
                parent.addView(loadingView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
        }
        if (parent.id == R.id.melveBexStateViewContainer) {
            parent.visibility = View.VISIBLE
            parent.requestLayout()
        }
    }

    /**
     * 移除无网视图
     */
    fun hideNoNet(parent: ViewGroup?) {
        parent ?: return
        noNetView?.run {
            parent.removeView(this)
        }
        // As in hideLoading, this hides the container even if the spinner is still in it.
        if (parent.id == R.id.melveBexStateViewContainer) {
            parent.visibility = View.GONE
        }
    }

    /**
     * 显示无网视图
     */
    fun showNoNet(parent: ViewGroup?) {
        parent ?: return
        if (noNetView == null) {
            // The view is inflated against parent without attaching it, so it takes that parent's
            // layout params before addView.
            noNetView = LayoutInflater.from(parent.context).inflate(R.layout.private_album_common_no_net_layout, parent, false).also {
                parent.addView(it)
            }
        } else {
            noNetView?.visibility = View.VISIBLE
            if (noNetView?.parent == null) {
                parent.addView(noNetView)
            }
        }
        if (parent.id == R.id.melveBexStateViewContainer) {
            parent.visibility = View.VISIBLE
            parent.requestLayout()
        }
    }
}
