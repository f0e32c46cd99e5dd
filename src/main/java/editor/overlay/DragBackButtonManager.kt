/*
 * Overlays a back button on community screens opened after an entry activity, and closes them all
 * when it is tapped. install remembers the entry activity's class name and registers the lifecycle
 * callbacks, which track each activity they let live and attach the button layout to matching
 * ones. A tap sets exitRequested, finishes every tracked activity, and logs an event. While the
 * flag stays set, any newly created activity other than the entry one is finished as soon as it is
 * created. topMargin is the button's vertical position, shared by all activities and applied on
 * pause and resume.
 */
package editor.overlay

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.communitypop.DragBackButtonLayout
import display.DensityUtils

object DragBackButtonManager {
    private val lifecycleCallbacks = DragBackLifecycleCallbacks()

    /**
     * Set only by the button click and cleared only by install, so it stays true across activities
     * until the next install.
     */
    private var exitRequested = false

    /**
     * Added to in onActivityCreated, unless the activity is finished there, and removed from in
     * onActivityDestroyed. uninstall empties it.
     */
    private val activities = mutableListOf<Activity>()

    private var entryActivityName = ""

    private val clickListener = View.OnClickListener {
        // The flag is raised before finishing, so activities created during the teardown are
        // closed on creation instead of being tracked.
        exitRequested = true
        activities.forEach { activity ->
            activity.finish()
            activity.overridePendingTransition(0, 0)
        }
        PageTracker.getInstance().trackEventWithId(1, 9999, "back_edit_button_click", 0, 1, ArrayList())
    }

    /**
     * Defaults to 60% of screen height, for example 1200 px on a 2000 px screen. It is public and
     * is reset in install.
     */
    var topMargin = (DensityUtils.getScreenHeight() * 0.6f).toInt()

    private class DragBackLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            activity.runOnUiThread {
                // Exempting the entry activity lets the user land back on the screen that called
                // install.
                if (exitRequested && activity::class.java.name != entryActivityName) {
                    activity.finish()
                    activity.overridePendingTransition(0, 0)
                } else {
                    activities += activity

                    val activityName = activity::class.java.name
                    // 社区页面（发布页除外）添加返回编辑的按钮
                    if (Regex("""com\.renvozo\.mtcommunity\.(?!publish.)""").containsMatchIn(activityName)) {
                        val content = activity.findViewById<FrameLayout>(android.R.id.content)
                        val layout = DragBackButtonLayout(activity)
                        // The layout fills the content frame and is added last, so it draws above
                        // the screen's own views.
                        content.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                        val button = layout.findViewById<TextView>(R.id.dragBackButton)
                        button.setOnClickListener(clickListener)
                    }
                }
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            activity.runOnUiThread {
                activities -= activity
            }
        }

        override fun onActivityPaused(activity: Activity) {
            activity.runOnUiThread {
                val button = activity.findViewById<View>(R.id.dragBackButton)
                button?.let {
                    // Only the field is written here. The layout params are not reassigned, so no
                    // relayout is requested and the value takes effect on the next layout pass.
                    val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.topMargin = topMargin
                }
            }
        }

        override fun onActivityResumed(activity: Activity) {
            activity.runOnUiThread {
                val button = activity.findViewById<View>(R.id.dragBackButton)
                if (button != null) {
                    // A height of 0 means the button has not been laid out yet, and the margin is
                    // left alone. The exposure event is logged on every resume where the button
                    // exists, whatever its height.
                    if (button.height > 0) {
                        val layoutParams = button.layoutParams as ViewGroup.MarginLayoutParams
                        layoutParams.topMargin = topMargin
                        button.layoutParams = layoutParams
                    }
                    PageTracker.getInstance().trackEventWithId(3, 9999, "back_edit_button_exp", 0, 1, ArrayList())
                }
            }
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        }

    }


    fun install(activity: Activity) {
        exitRequested = false
        // Each install starts fresh: exit cleared, margin back to its default, and the new entry
        // activity recorded.
        topMargin = (DensityUtils.getScreenHeight() * 0.6f).toInt()
        entryActivityName = activity::class.java.name

        BaseApplication.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    fun uninstall() {
        BaseApplication.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        // Tracked activities are only forgotten here, not finished.
        activities.clear()
    }
}
