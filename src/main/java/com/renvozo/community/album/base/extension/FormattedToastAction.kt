/*
 * Bundles a string resource id, a context and format arguments into a () -> Unit, so that invoking
 * it later formats the string and shows a short centred toast through ToastCompat.
 */
package com.renvozo.community.album.base.extension

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import toast.ToastCompat

internal class FormattedToastAction(
    private val strResId: Int,
    private val context: Context,
    private val formatArgs: Array<Any>
) : () -> Unit {

    override fun invoke() {
        // Id 0 skips both the formatting and the toast.
        if (strResId != 0) {
            val applicationContext = context.applicationContext
            val result = context.getString(strResId, *formatArgs)
            val toast =
                ToastCompat.makeText(applicationContext, result, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }
}
