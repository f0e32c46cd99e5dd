/*
 * Guards work against an activity that is finishing or destroyed: getSafeActivity turns such an
 * activity into null, and withActivity runs its callback only when that check lets the activity
 * through.
 */
package com.renvozo.community.album.base.extension

import androidx.fragment.app.FragmentActivity

/**
 * Activity 扩展
 */
object ActivityExtension {

    /**
     * [FragmentActivity] 被已经不可用时，无法对其进行操作
     * finishing状态
     */
    fun getSafeActivity(activity: FragmentActivity): FragmentActivity? {
        return if (activity.isFinishing || activity.isDestroyed) null else activity
    }

    /**
     * 安全操作[FragmentActivity] 的扩展方法，当原先的 [FragmentActivity] 被回收，将不会触发此方法
     */
    fun withActivity(activity: FragmentActivity, action: (FragmentActivity) -> Unit) {
        getSafeActivity(activity)?.let { action.invoke(it) }
    }

}
