/*
 * A process-wide singleton that listens for activity lifecycle callbacks once register is called,
 * and keeps a tracking flag. The flag is true only when the caller reports the foreground and the
 * last resumed activity was an ImageDetailActivity. Whenever tracking comes out true, startTime is
 * reset to the current time. Resume callbacks recompute the flag only when the kind of resumed
 * activity changes. All other lifecycle callbacks do nothing.
 */
package com.renvozo.mtcommunity.detail

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ForegroundTracker private constructor() : Application.ActivityLifecycleCallbacks {
    var suppressed: Boolean = false
    var tracking: Boolean = false
        private set
    var startTime: Long = 0
        private set
    private var application: Application? = null
    /**
     * Starts true, so a call of updateTracking(true) made before any resume counts as being on the
     * detail screen.
     */
    private var resumedOnDetail = true

    fun hasApplication(): Boolean {
        return application != null
    }

    fun updateTracking(foreground: Boolean) {
        tracking = foreground && resumedOnDetail
        if (tracking) {
            // Repeated calls that stay true restart the clock each time, while a false result
            // leaves the old startTime in place.
            startTime = System.currentTimeMillis()
        }
    }

    fun register(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        val onDetail = activity is ImageDetailActivity
        // Resuming a second activity of the same kind changes nothing and keeps startTime. Going
        // from a non-detail activity to ImageDetailActivity sets tracking and restarts the clock,
        // and the reverse clears tracking.
        if (onDetail != resumedOnDetail) {
            resumedOnDetail = onDetail
            // A resumed activity means the app is in the foreground.
            updateTracking(true)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    companion object {
        val instance: ForegroundTracker
            get() = InstanceHolder.instance
    }

    /**
     * The holder object is initialised on first access of instance, and the JVM's class
     * initialisation creates that single instance only once.
     */
    private object InstanceHolder {
        val instance = ForegroundTracker()
    }
}
