/*
 * Lifecycle-aware helpers for a Fragment: activity access goes through getSafeActivity, which
 * withActivity and finishActivity build on, while runOnResume and runOnDestroy attach one-shot
 * observers to the fragment's own lifecycle that remove themselves after firing.
 */
package com.renvozo.community.album.base.extension

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

object FragmentExtension {

    /**
     * [Fragment] 被已经不可用时，无法对其进行操作
     */
    fun Fragment.getSafeActivity(): FragmentActivity? {
        // 此处getActivity可能为null
        return this.activity?.takeIf { !it.isFinishing && !it.isDestroyed }
    }

    /**
     * 安全操作[Fragment.getActivity] 的扩展方法，当原先的 [Activity] 被回收，将不会触发此方法
     */
    fun Fragment.withActivity(action: (FragmentActivity) -> Unit) {
        this.getSafeActivity()?.let { action.invoke(it) }
    }

    fun Fragment.finishActivity() {
        withActivity { it.finish() }
    }

    /**
     * 代替onResume生命周期
     */
    @SuppressLint("RestrictedApi")
    fun Fragment.runOnResume(action: () -> Unit) {
        // If the fragment is already resumed, the action runs at once; otherwise a call made in
        // onViewCreated, for example, runs once after the fragment's next onResume.
        if (isResumed) {
            action.invoke()
        } else {
            lifecycle.addObserver(object : GenericLifecycleObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (Lifecycle.Event.ON_RESUME == event) {
                        action.invoke()
                        lifecycle.removeObserver(this)
                    }
                }
            })
        }
    }

    /**
     * 代替onDestroy生命周期
     */
    @SuppressLint("RestrictedApi")
    fun Fragment.runOnDestroy(action: () -> Unit) {
        // If the lifecycle is already DESTROYED when this observer is added, no ON_DESTROY event
        // is delivered, so the action does not run.
        lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (Lifecycle.Event.ON_DESTROY == event) {
                    action.invoke()
                    lifecycle.removeObserver(this)
                }
            }
        })
    }
}
