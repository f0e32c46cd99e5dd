/*
 * Lifecycle observer that calls the listener's onSceneResume when the page comes back from a pause
 * that happened during a scene change. It also forwards the destroy event. The constructor is
 * private, so instances come only from create, which registers the helper on the given lifecycle.
 */
package com.renvozo.community.ui.detail.video.helper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class PlaySceneChangeHelper private constructor(private val listener: PlaySceneListener) : LifecycleObserver {

    companion object {
        fun create(listener: PlaySceneListener, lifecycle: Lifecycle): PlaySceneChangeHelper {
            val helper = PlaySceneChangeHelper(listener)
            lifecycle.addObserver(helper)
            return helper
        }
    }

    private var resumeScenePending = false

    interface PlaySceneListener {
        fun onSceneResume()
        fun onSceneDestroy()
        fun isSceneChanging(): Boolean
    }

    // Remember on pause whether the scene has to be resumed when the page comes back
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Overwritten at every pause, so only the latest pause counts. For example, a pause during
        // a change stores true, and the next resume calls onSceneResume once.
        resumeScenePending = listener.isSceneChanging()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        if (resumeScenePending) {
            listener.onSceneResume()
            // Cleared after the callback, so a later resume without a new scene-changing pause
            // does nothing.
            resumeScenePending = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        listener.onSceneDestroy()
    }

}
