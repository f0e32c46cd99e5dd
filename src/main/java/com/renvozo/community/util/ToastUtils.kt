/*
 * Shows a short toast centered on screen through ToastCompat with the application context. Each
 * helper goes through runOnMainThread, so it can be called from background threads. A resource id
 * of 0 or null text shows nothing.
 */
package com.renvozo.community.util

import android.view.Gravity
import android.widget.Toast
import androidx.annotation.StringRes
import com.renvozo.library.application.BaseApplication
import toast.ToastCompat

fun showToast(@StringRes strRes: Int) {
  runOnMainThread {
    // 0 is never a valid resource id, so it means there is no message.
    if (strRes != 0) {
      val mToast =
        ToastCompat.makeText(
          BaseApplication.getApplication(),
          strRes,
          Toast.LENGTH_SHORT
        )
      mToast.setGravity(Gravity.CENTER, 0, 0)
      mToast.show()
    }
  }
}

fun showFormattedToast(@StringRes strResId: Int, vararg formatArgs: Any) {
  runOnMainThread {
    if (strResId != 0) {
      val mToast = ToastCompat.makeText(
        BaseApplication.getApplication(),
        BaseApplication.getApplication().getString(strResId, *formatArgs),
        Toast.LENGTH_SHORT
      )
      mToast.setGravity(Gravity.CENTER, 0, 0)
      mToast.show()
    }
  }
}

fun showToastText(str: String?) {
  runOnMainThread {
    if (str != null) {
      val mToast =
        ToastCompat.makeText(
          BaseApplication.getApplication(),
          str,
          Toast.LENGTH_SHORT
        )
      mToast.setGravity(Gravity.CENTER, 0, 0)
      mToast.show()
    }
  }
}
