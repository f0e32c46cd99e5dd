/*
 * View and EditText helpers for reaching the host activity or the application context, hiding the
 * soft keyboard and reading dimension resources as pixels.
 */
package com.renvozo.community.album.base.extension

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.DimenRes

object ViewExtension {

    /**
     * 获取当前Activity，如果Activity被销毁，该方法返回null
     */
    fun View.findActivity(): Activity? {
        // Only the view's direct context is checked, so a view whose context wraps the activity,
        // such as a ContextThemeWrapper, yields null here.
        return (context as? Activity)?.takeIf { !it.isDestroyed && !it.isFinishing }
    }

    /**
     * 获取全局的context
     * @return Context
     */
    fun View.getAppContext(): Context {
        return context.applicationContext
    }

    /**
     * 隐藏键盘
     */
    fun EditText.hideKeyboard() {
        (context?.applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
            windowToken,
            0
        )
    }

    /**
     * 获取dimenResId
     */
    fun View.getDimenPixelSize(@DimenRes dimenResId: Int): Int {
        return resources.getDimensionPixelSize(dimenResId)
    }

}
