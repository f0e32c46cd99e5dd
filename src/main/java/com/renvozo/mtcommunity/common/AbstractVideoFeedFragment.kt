/*
 * Base for two-column feed screens that play videos automatically as the list scrolls. Once the
 * view exists it attaches a VideoAutoPlayScrollListener to the recycler view. Visibility changes,
 * pauses and animation resets then drive that listener. Hiding or pausing releases all holders and
 * the banner. Showing the screen again replays what is on screen after a 200 ms delay. Download
 * progress events from the event bus reach the ad holders on the main thread.
 */
package com.renvozo.mtcommunity.common

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import model.FeedEvent
import model.HomeBannerVideoEvent
import com.renvozo.mtcommunity.common.utils.VideoAutoPlayScrollListener
import download.DownloadProgressEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import display.DensityUtils

abstract class AbstractVideoFeedFragment : MultiFeedFragment() {
    override fun getSpanCount(): Int {
        return 2
    }

    override fun useTopSpacing(): Boolean {
        return true;
    }

    override fun getSpacing(): Int {
        return DensityUtils.dpToPx(8f);
    }

    /**
     * Stays null when there is no layout manager at view creation. Every use goes through a safe
     * call, so playback requests then do nothing.
     */
    private var scrollListener2: VideoAutoPlayScrollListener?=null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val gridLayoutManager = layoutManager
        if (gridLayoutManager != null) {
            scrollListener2 = VideoAutoPlayScrollListener(gridLayoutManager,this)
            recyclerView?.addOnScrollListener(scrollListener2!!)
        }
    }

    /**
     * Releases every holder before replaying, so visible videos are set up again from a released
     * state.
     */
    fun restartAutoPlay(){
        scrollListener2?.releaseAllHolders()
        playVisibleVideos()
    }

    /**
     * 播放屏幕内的视频
     */
    fun playVisibleVideos(){
        recyclerView?.let {
            scrollListener2?.playVisibleVideo(it)
        }
    }

    override fun onItemAnimationReset() {
        playVisibleVideos()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DownloadProgressEvent) {
        // Events without a URL are dropped before any ad holder sees them.
        if (TextUtils.isEmpty(event.url)) {
            return;
        }
        if (getAdsHolders() != null && getAdsHolders()!!.isNotEmpty()) {
            getAdsHolders()!!.forEach {
                it.onDownloadEvent(event);
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden=hidden;
        if (hidden) {
            pauseVideoPlayback()
        }else{
            // Resume is posted on the recycler view with a 200 ms delay rather than run at once.
            // If the recycler view is null, nothing resumes.
            recyclerView?.postDelayed({ resumeVideoPlayback() },200)
        }
    }


    /**
     * Mirrors the last value passed to onHiddenChanged and starts as false.
     */
    private var hidden = false
    /**
     * 继续播放视频
     */
    private fun resumeVideoPlayback() {
            playVisibleVideos()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHomeBannerVideoPlay(event: HomeBannerVideoEvent){
        if (!hidden) {
            // 未隐藏时总会抛出空指针异常
            if (scrollListener2!=null) throw NullPointerException()
            throw NullPointerException()
        }

    }

    /**
     * 暂停播放视频
     */
    private fun pauseVideoPlayback() {
        scrollListener2?.releaseAllHolders()
        scrollListener2?.releaseBanner()
    }

    override fun onPause() {
        super.onPause()
        pauseVideoPlayback()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FeedEvent) {
        // 总会抛出空指针异常
        throw NullPointerException()
    }
}
