/*
 * Three overloads show a short, centered toast through ToastCompat using the application context.
 * Each overload wraps its work in runOnMainThread, so callers on any thread can use them,
 * including download callbacks and saveToAlbum.
 */
package com.renvozo.community.album.base.util

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.annotation.StringRes
import toast.ToastCompat

fun toast(context: Context, str: String?) {
    runOnMainThread {
        // A null string shows nothing.
        if (str != null) {
            val toast = ToastCompat.makeText(context.applicationContext, str, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }
}

fun toast(context: Context, @StringRes strResId: Int) {
    runOnMainThread {
        // A resource id of 0 is treated as "no message" and shows nothing.
        if (strResId != 0) {
            val toast = ToastCompat.makeText(context.applicationContext, strResId, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }
}

fun toast(context: Context, @StringRes strResId: Int, vararg formatArgs: Any) {
    runOnMainThread {
        if (strResId != 0) {
            // The text is formatted with formatArgs when the block runs on the main thread, using
            // the passed context's resources.
            val toast = ToastCompat.makeText(
                context.applicationContext,
                context.getString(strResId, *formatArgs),
                Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }
}
