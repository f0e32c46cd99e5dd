/*
 * A swipe-refresh layout that keeps the spinner visible for at least MIN_REFRESH_DURATION. The
 * start time is stored through the parent's mStartRefreshTime whether refreshing starts from a
 * pull (the wrapped listener) or from code (showRefreshing). setRefreshing(false) then either
 * hides at once or posts hideRunnable for the remaining time. A new refresh or a detach cancels
 * any pending hide.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet

class PullToRefreshLayout : MTSwipeRefreshLayout {
    companion object {
        /**
         * In milliseconds; it is compared with System.currentTimeMillis differences.
         */
        private const val MIN_REFRESH_DURATION = 1000  //至少刷新的时长
    }

    private var onPullToRefresh: OnPullToRefreshListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun isRefreshState(): Boolean {
        return super.isRefreshState()
    }

    /**
     * Drops a pending delayed hide so it cannot run after the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(hideRunnable)
        super.onDetachedFromWindow()
    }

    fun setOnPullToRefresh(onPullToRefresh: OnPullToRefreshListener) {
        this.onPullToRefresh = onPullToRefresh
        // Wraps the caller's listener so the start time is recorded before the caller's onRefresh
        // runs.
        this.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                setMStartRefreshTime(System.currentTimeMillis())
                this@PullToRefreshLayout.onPullToRefresh?.onRefresh()
            }
        })
    }

    /**
     * 下拉刷新时视图偷偷保持在顶部一段时间
     */
    private val hideRunnable = Runnable { super.setRefreshing(false) }

    override fun setRefreshing(isRefreshing: Boolean) {
        if (isRefreshing) {
            showRefreshing()
        } else {
            //不足刷新的最小时长，延迟关闭
            val elapsedTime = System.currentTimeMillis() - getMStartRefreshTime()
            // Example: stopping 400 ms after the start posts the hide with a 600 ms delay. At
            // exactly 1000 ms the hide is still posted, with a 0 ms delay.
            if (elapsedTime > MIN_REFRESH_DURATION) {
                super.setRefreshing(isRefreshing)
            } else {
                // Removes any earlier pending hide first, so only one delayed hide is queued at a
                // time.
                removeCallbacks(hideRunnable)
                postDelayed(hideRunnable, MIN_REFRESH_DURATION - elapsedTime)
            }
        }

        // Refreshing started from code also notifies the listener here; a pull gesture reaches it
        // through the wrapper set in setOnPullToRefresh.
        if (isRefreshing) {
            onPullToRefresh?.onRefresh()
        }
    }

    override fun showRefreshing() {
        removeCallbacks(hideRunnable)
        setMStartRefreshTime(System.currentTimeMillis())
        super.setRefreshing(true)
    }

    fun interface OnPullToRefreshListener {
        fun onRefresh()
    }
}
