/*
 * Helpers on Context: one walks wrapper chains up to a FragmentActivity, and two show short
 * centred toasts, each built from the application context inside MainThreadUtils.runOnMainThread.
 */
package com.renvozo.community.album.base.extension

import android.content.Context
import android.content.ContextWrapper
import android.view.Gravity
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import videoedit.core.MainThreadUtils

object ContextExtension {
    /**
     * 找到 [FragmentActivity]
     */
    fun Context.findFragmentActivity(): FragmentActivity? {
        // Unwraps ContextWrapper layers one baseContext at a time; a context that is neither a
        // FragmentActivity nor a wrapper ends the recursion with null.
        return when (this) {
            is FragmentActivity -> this
            is ContextWrapper -> baseContext.findFragmentActivity()
            else -> null
        }
    }

    fun Context.showToastResId(strResId: Int) {
        MainThreadUtils.runOnMainThread {
            // A resource id of 0 shows nothing.
            if (strResId != 0) {
                val applicationContext = applicationContext
                val toast = Toast.makeText(
                    applicationContext,
                    strResId,
                    Toast.LENGTH_SHORT
                )
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }

    fun Context.showToast(text: String?) {
        MainThreadUtils.runOnMainThread {
            // A null text shows nothing.
            if (null != text) {
                val applicationContext = applicationContext
                val toast = Toast.makeText(
                    applicationContext,
                    text,
                    Toast.LENGTH_SHORT
                )
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }

}
