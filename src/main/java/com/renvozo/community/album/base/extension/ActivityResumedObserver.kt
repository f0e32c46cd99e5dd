/*
 * Runs an action once, on the first ON_RESUME it receives, and then unregisters itself; the
 * removal targets the given activity's lifecycle, so the observer must be added to that same
 * lifecycle to detach.
 */
package com.renvozo.community.album.base.extension

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * 在 Activity 进入 onResume 时执行一次 action，随后移除自身
 */
class ActivityResumedObserver(
    private val action: () -> Unit,
    private val activity: FragmentActivity
) : GenericLifecycleObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (Lifecycle.Event.ON_RESUME == event) {
            action()
            activity.lifecycle.removeObserver(this)
        }
    }
}
