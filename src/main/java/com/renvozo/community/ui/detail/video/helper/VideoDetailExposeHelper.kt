/*
 * Measures how long the current feed of a video detail page stays on screen and reports it as a
 * feed-view event. The constructor registers the helper on the lifecycle. Each resume then
 * snapshots the current feed with its tracking spm and a start time, and each pause reports that
 * snapshot. The view supplies the feed, page name, source id and view count.
 */
package com.renvozo.community.ui.detail.video.helper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.community.ui.detail.video.VideoDetailView
import com.renvozo.mtcommunity.common.bean.FeedStreamNewBean

class VideoDetailExposeHelper(private val view: VideoDetailView, private val lifecycle: Lifecycle) :
    LifecycleObserver {

    private var currentFeedStream: FeedStreamNewBean? = null
    private var resumeTime: Long = 0

    init {
        lifecycle.addObserver(this);
    }

    fun startExposure() {
        // Start of the visible interval, which reportExposure subtracts from the pause time.
        resumeTime = System.currentTimeMillis()
        val currentFeed = view.getCurrentFeed()
        currentFeedStream = null
        if (currentFeed != null) {
            currentFeedStream = FeedStreamNewBean(currentFeed)
            currentFeedStream!!.apply {
                curSpm = PageTracker.getInstance().getSpm(view.getPageName(), view.getSourceId())
            }
        }
    }

    fun reportExposure() {
        // currentFeedStream is cleared at each resume. If getCurrentFeed() then returns null,
        // nothing is reported at the next pause.
        val feedNew = currentFeedStream?.apply {
            // The bean's stayTime is measured from its own startTime, while the duration passed to
            // reportFeedView is measured from resumeTime.
            stayTime = System.currentTimeMillis() - startTime
            // toInt keeps only the low 32 bits of the Long count when it exceeds the Int range.
            feed_view_cnt = view.getViewCount().toInt()
        }
        if (feedNew != null) {
            // For example, a resume at 1000 ms and a pause at 6000 ms report a stay time of 5000
            // ms.
            val stayTime = System.currentTimeMillis() - resumeTime
            FeedEventReporter.reportFeedView(stayTime, listOf(feedNew))
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        reportExposure()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        startExposure()
    }

}
