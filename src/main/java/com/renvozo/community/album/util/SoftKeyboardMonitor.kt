/*
 * Reports soft keyboard show and hide for an activity. It watches global layout on the decor root
 * view and compares the visible frame's bottom with the first bottom it saw. attach must run
 * before showKeyboard or hideKeyboard, since both use the lateinit inputMethodManager. The
 * callback and root view are held through weak references. detach removes the layout listener.
 * lastKeyboardHeight is shared by all instances.
 */
package com.renvozo.community.album.util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.lang.ref.WeakReference

/**
 * 软键盘监听工具
 */
class SoftKeyboardMonitor {

    /**
     * Zero means no baseline yet. It is set from the first layout pass and never reset afterwards.
     */
    private var initialBottom = 0
    private lateinit var rootView: View
    private lateinit var inputMethodManager: InputMethodManager

    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var keyboardVisible = false

    val isKeyboardVisible: Boolean
        get() = keyboardVisible

    /**
     * 移除键盘监听
     */
    fun detach(activity: Activity) {
        globalLayoutListener?.let {
            activity.window?.decorView?.rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(it)
        }
    }

    /**
     * 绑定键盘回调
     * @param activity 使用该工具的页面
     * @param callback 键盘展示、收起回调
     */
    fun attach(activity: Activity, callback: KeyboardListener) {
        inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Throws NullPointerException if the activity has no window.
        rootView = activity.window?.decorView?.rootView!!

        val callbackWrf = WeakReference(callback)
        val rootViewWrf = WeakReference(rootView)

        globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            rootViewWrf.get()?.getWindowVisibleDisplayFrame(r)
            if (initialBottom == 0) {
                // 备注：第一次记录高度为初始高度
                initialBottom = r.bottom
            }
            // Example: with a baseline bottom of 2340 and a current bottom of 1500, the height is
            // 840. If the navigation bar is 126, the threshold is 252, so the keyboard counts as
            // visible.
            val keyboardHeight = initialBottom - r.bottom
            val visible = keyboardHeight > DeviceUtils.getNavigationBarHeight() * 2

            // Callbacks fire only on a change of state, so repeated layout passes with the
            // keyboard open call onKeyboardShown just once.
            if (keyboardVisible xor visible) { // 前后键盘可见性不同时触发回调
                keyboardVisible = visible
                if (visible) {
                    lastKeyboardHeight = keyboardHeight
                    callbackWrf.get()?.onKeyboardShown(keyboardHeight)
                } else {
                    lastKeyboardHeight = 0
                    callbackWrf.get()?.onKeyboardHidden()
                }
            }
        }

        rootView.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)

    }

    /**
     * 唤起键盘
     */
    fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    /**
     * 隐藏键盘
     */
    fun hideKeyboard(editText: EditText) {
        // Does nothing unless this monitor has seen the keyboard open.
        if (keyboardVisible) {
            editText.clearFocus()
            inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }

    companion object {

        var lastKeyboardHeight: Int = 0
            private set
    }

}
