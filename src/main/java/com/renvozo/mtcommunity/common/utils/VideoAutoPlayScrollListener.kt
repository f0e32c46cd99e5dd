/*
 * Plays feed videos automatically in a staggered RecyclerView. When scrolling stops, it picks one
 * video holder, stops the others and shows or hides a web banner. During scrolling it resets
 * holders whose thumbnail has left the visible area. playingHolders, keyed by adapter position,
 * tracks what is playing. The listener also observes the host activity's lifecycle so it can
 * replay videos after resume and stop replaying after destroy.
 */
package com.renvozo.mtcommunity.common.utils

import android.graphics.Rect
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.renvozo.mtcommunity.widget.viewholder.AdsItemHolder
import com.renvozo.mtcommunity.widget.viewholder.BaseVideoHolder
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import com.renvozo.mtcommunity.widget.viewholder.WebBannerHolder
import app.community.hot.HotFeedFragment
import app.community.hot.HotFragment
import java.lang.ref.WeakReference

/**
 * 视频滚动列表监听
 * @param mLayoutManager 必须是StaggeredGridLayoutManager
 */
class VideoAutoPlayScrollListener(mLayoutManager: StaggeredGridLayoutManager,
                                  fragment: Fragment? = null) : RecyclerView.OnScrollListener(), LifecycleObserver {

    private val layoutManager: StaggeredGridLayoutManager = mLayoutManager
    /**
     * The fragment is held weakly, so this listener does not keep a destroyed fragment alive.
     */
    private val hostFragmentRef: WeakReference<Fragment>? = if (fragment == null) null else WeakReference(fragment)

    private var autoPlayDisabled = false
    private var recyclerView: RecyclerView? = null
    /**
     * Ensures the recycler is captured and observers are registered only on the first call,
     * whichever entry point reaches it first.
     */
    private var listenerAttached = false

    /**
     * Casts the view's context to AppCompatActivity to observe its lifecycle. The attach-state
     * listener removes the observer on detach and adds it again on reattach, so resume events only
     * arrive while the list is attached.
     */
    private fun attachRecyclerView(recyclerView: RecyclerView) {
        if (!listenerAttached) {
            listenerAttached = true
            this.recyclerView = recyclerView
            recyclerView.post {
                (recyclerView.context as AppCompatActivity).lifecycle.addObserver(this)
            }
            this.recyclerView!!.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewDetachedFromWindow(v: View) {
                    (v.context as AppCompatActivity).lifecycle.removeObserver(this@VideoAutoPlayScrollListener)
                }

                override fun onViewAttachedToWindow(v: View) {
                    (v.context as AppCompatActivity).lifecycle.addObserver(this@VideoAutoPlayScrollListener)
                }
            })
        }
    }

    /**
     * 视频holder列表，key是holder在adapter中位置
     */
    private val playingHolders = SparseArray<BaseVideoHolder>()

    fun playVisibleVideo(recyclerView: RecyclerView) {
        if (autoPlayDisabled) return
        attachRecyclerView(recyclerView)
        // Choosing a video only happens once scrolling stops; calls made mid-scroll return after
        // capturing the recycler.
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) return
        val fr = IntArray(2)
        layoutManager.findFirstVisibleItemPositions(fr)
        // Reads the first two spans. For example, first positions [4, 5] and last positions [9, 8]
        // scan positions 4 through 9.
        val frMin = Math.min(fr[0], fr[1])
        val lr = IntArray(2)
        layoutManager.findLastVisibleItemPositions(lr)
        val lrMax = Math.max(lr[0], lr[1])
        var topViewHolder: BaseVideoHolder? = null
        var maxCompletenessViewPos = 0
        var bannerHolder: WebBannerHolder? = null
        for (index in frMin..lrMax) {
            val holder = recyclerView.findViewHolderForAdapterPosition(index)
            when (holder) {
                is BaseVideoHolder -> {
                    val location = IntArray(2)
                    recyclerView.getLocationOnScreen(location)
                    // An ad holder that is playable and visible wins at once and ends the scan.
                    // Otherwise the first playable, visible video is kept, but a later top-view ad
                    // replaces it even when that ad is not playable or visible.
                    if (holder.isAutoPlayable() && holder.isVisibleInRecycler(recyclerView)) {
                        // 找到了，不再继续遍历
                        if (holder is AdsItemHolder) {
                            topViewHolder = holder
                            maxCompletenessViewPos = index
                            break
                        }
                        if (topViewHolder == null) {
                            topViewHolder = holder
                            maxCompletenessViewPos = index
                        }
                    } else if (holder is AdsItemHolder && holder.isTopviewVideo) {
                        maxCompletenessViewPos = index
                        topViewHolder = holder
                    }
                }
                is WebBannerHolder -> {
                    bannerHolder = holder
                }
            }
        }
        // Other holders are stopped before the chosen one is recorded and bound. Any exception
        // from binding is printed and not rethrown.
        if (topViewHolder != null) {
            try {
                pauseOtherHolders(maxCompletenessViewPos)
                playingHolders.put(maxCompletenessViewPos, topViewHolder)
                topViewHolder.onBind()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            releaseAllHolders()
        }
        if (bannerHolder != null) {
            setBannerHolder(bannerHolder)
        } else {
            releaseBanner()
        }
    }

    /**
     * Keeps resetting and removing the first entry until none are left.
     */
    fun releaseAllHolders() {
        while (playingHolders.size() > 0) {
            playingHolders.valueAt(0).reset()
            playingHolders.removeAt(0)
        }
    }

    private var bannerHolder: WebBannerHolder? = null

    /**
     * Switching to a different banner hides the old one first. The same banner just receives
     * onWebViewShown again.
     */
    private fun setBannerHolder(holder: WebBannerHolder?) {
        holder?.let {
            if (bannerHolder !== it) bannerHolder?.onWebViewHidden()
            it.onWebViewShown()
            bannerHolder = it
        }
    }

    fun releaseBanner() {
        bannerHolder?.let {
            it.onWebViewHidden()
            bannerHolder = null
        }
    }

    /**
     * After removeAt, i is decremented so the entry that shifts into slot i is not skipped.
     */
    private fun pauseOtherHolders(exceptIndex: Int) {
        var i = 0
        while (i < playingHolders.size()) {
            if (playingHolders.keyAt(i) != exceptIndex) {
                playingHolders.valueAt(i).onPlayStateChange(3)
                playingHolders.valueAt(i).reset()
                playingHolders.removeAt(i)
                i--
            }
            i++
        }
    }

    /**
     * A holder is reset when its thumbnail has no visible rectangle on screen or its cover does
     * not overlap the recycler's visible area.
     */
    private fun pauseInvisibleHolders() {
        var i = 0
        while (i < playingHolders.size()) {
            val shouldCheck = playingHolders.valueAt(i).getThumbnail()
            if (!shouldCheck.getGlobalVisibleRect(Rect()) || !isViewInRecyclerView(shouldCheck)) {
                playingHolders.valueAt(i).reset()
                playingHolders.removeAt(i)
                i--
            }
            i++
        }
    }

    /**
     * Returns false until a recycler has been captured by attachRecyclerView.
     */
    private fun isViewInRecyclerView(view: ImageView): Boolean {
        if (recyclerView == null) {
            return false
        }
        val revVisRect = SquareFeedHolder.getRecyclerVisibleRect(recyclerView!!)
        val rect = SquareFeedHolder.getCoverRect(view)
        if (rect.left == 0) {
            //看不见的封面
            return false
        }
        return revVisRect.intersect(rect)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        attachRecyclerView(recyclerView)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            playVisibleVideo(recyclerView)
        }
    }

    /**
     * Runs on every scroll callback, so holders scrolled out of view stop before the list becomes
     * idle.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        pauseInvisibleHolders()
    }

    private var destroyed = false

    /**
     * Blocks the delayed replay scheduled in onResume once the activity is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        destroyed = true
    }

    /**
     * With a host fragment, the replay is skipped when the fragment is gone, not user-visible, or
     * not ready. Without a fragment, the replay always runs. The replay waits 300 ms and only
     * happens if a recycler was captured.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        hostFragmentRef?.let {
            if (hostFragmentRef.get() == null || !hostFragmentRef.get()!!.userVisibleHint) {
                return
            }
            if (!isFragmentReady(hostFragmentRef.get()!!)) {
                return
            }
        }
        recyclerView?.let {
            it.postDelayed({
                if (!destroyed) {
                    playVisibleVideo(recyclerView!!)
                }
            }, 300)
        }
    }

    /**
     * Only the two hot-feed fragment types add a readiness check; any other fragment counts as
     * ready.
     */
    private fun isFragmentReady(fragment: Fragment): Boolean {
        return when (fragment) {
            is HotFeedFragment -> fragment.isVisibleToUser
            is HotFragment -> fragment.canLoadMore()
            else -> true
        }
    }
}
