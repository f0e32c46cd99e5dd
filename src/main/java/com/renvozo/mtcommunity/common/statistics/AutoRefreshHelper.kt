/*
 * Refreshes the feed trace id once for each lifecycle creation. ON_CREATE arms a flag, and the
 * next ON_RESUME calls FeedEventReporter.refreshFeedTraceId with the source and "3.0", then
 * disarms it. Later resumes without a new create do nothing.
 */
package com.renvozo.mtcommunity.common.statistics

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.renvozo.analyticswrapper.FeedEventReporter

/**
 * The constructor is private; create always passes a non-null lifecycle, so the observer is always
 * registered.
 */
class AutoRefreshHelper private constructor(private val source: Int, lifecycle: Lifecycle?) :
    LifecycleObserver {

    private var needsRefresh = false
    /**
     * Holds the value returned by the most recent refresh.
     */
    private var versionResult: String? = null

    init {
        if (lifecycle != null) {
            lifecycle.addObserver(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    internal fun onCreate() {
        needsRefresh = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    internal fun onResume() {
        if (needsRefresh) {
            versionResult = FeedEventReporter.refreshFeedTraceId(
                source,
                "3.0"
            )
            // Clearing the flag limits the refresh to the first resume after ON_CREATE.
            needsRefresh = false
        }
    }

    companion object {

        fun create(source: Int, lifecycle: Lifecycle): AutoRefreshHelper {
            return AutoRefreshHelper(source, lifecycle)
        }
    }
}
