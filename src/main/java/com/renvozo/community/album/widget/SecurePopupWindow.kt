/*
 * Wraps PopupWindow so that it shows only when the owning Activity is alive, the call is on the
 * main thread and the anchor is attached to a window. On an AppCompatActivity, each show registers
 * the popup as a lifecycle observer, so ON_DESTROY closes it and unregisters it. update catches
 * its own exceptions by dismissing, and dismiss and onDestroy catch theirs by printing the trace,
 * so none of them throw to the caller.
 */
package com.renvozo.community.album.widget

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/*
 * @Description 生命周期绑定页面
 */

open class SecurePopupWindow : PopupWindow, LifecycleObserver {

    /**
     * Context given at construction; the show and dismiss paths treat it as the owning Activity.
     */
    private var activityContext: Context? = null

    constructor(context: Context) : super(context) {
        bindContext(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        bindContext(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        bindContext(context)
    }

    constructor(contentView: View, width: Int, height: Int) : super(contentView, width, height) {
        bindContext(contentView.context)
    }

    private fun bindContext(context: Context) {
        activityContext = context
        // Every constructor makes the popup focusable.
        isFocusable = true
    }

    /** 注册监听前检测页面状态 **/
    private fun checkActivityAndRegisterObserver(): Boolean {
        try {
            val activity = activityContext as? Activity
            // Refuses when the context is not an Activity, the Activity is finishing or destroyed,
            // or the current thread is not the main looper's thread.
            if (activity == null || activity.isFinishing || activity.isDestroyed || Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()) {
                return false
            } else if (activity is AppCompatActivity) {
                activity.lifecycle.addObserver(this)
                return true
            }
        } catch (t: Throwable) {
            return false
        }
        // A live Activity that is not an AppCompatActivity still allows showing, but without a
        // lifecycle observer.
        return true
    }

    override fun showAsDropDown(anchor: View) {
        // A null window token means the anchor is not attached to a window, so showing is skipped.
        if (checkActivityAndRegisterObserver() && anchor.windowToken != null) {
            super.showAsDropDown(anchor)
        }
    }

    override fun showAsDropDown(anchor: View, xoff: Int, yoff: Int) {
        if (checkActivityAndRegisterObserver() && anchor.windowToken != null) {
            super.showAsDropDown(anchor, xoff, yoff)
        }
    }

    override fun showAsDropDown(anchor: View, xoff: Int, yoff: Int, gravity: Int) {
        if (checkActivityAndRegisterObserver() && anchor.windowToken != null) {
            super.showAsDropDown(anchor, xoff, yoff, gravity)
        }
    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        if (checkActivityAndRegisterObserver() && parent.windowToken != null) {
            super.showAtLocation(parent, gravity, x, y)
        }
    }

    /**
     * Any exception during update closes the popup instead of propagating.
     */
    override fun update(x: Int, y: Int, width: Int, height: Int, force: Boolean) {
        try {
            super.update(x, y, width, height, force)
        } catch (t: Throwable) {
            dismiss()
        }
    }

    override fun dismiss() {
        try {
            val activity = activityContext as Activity? ?: return
            // Once an AppCompatActivity is finishing, this returns before dismissing or removing the
            // observer; onDestroy covers that case.
            if ((activity.isFinishing || activity.isDestroyed) && activity is AppCompatActivity) {
                return
            }
            // Only a popup that is showing is dismissed at the PopupWindow level.
            if (isShowing) {
                super.dismiss()
            }
            if (activity is AppCompatActivity) {
                activity.lifecycle.run {
                    // runOnUiThread makes removeObserver run on the main thread.
                    activity.runOnUiThread { removeObserver(this@SecurePopupWindow) }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun onDestroy() {
        try {
            if (isShowing) {
                super.dismiss()
            }
            (activityContext as Activity)?.let {
                if (it is AppCompatActivity) it.lifecycle.removeObserver(this)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
