/*
 * Detects the soft keyboard by watching global layouts of the activity's root view. It compares
 * the bottom of the visible frame with the bottom seen at the first layout. Callbacks fire only
 * when the shown or hidden state changes. register must run before showKeyboard, because it sets
 * the lateinit InputMethodManager. unregister removes the listener, and calling it before register
 * does nothing. The last shown height is kept in the companion, shared by all instances.
 */
package com.renvozo.community.util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.lang.ref.WeakReference

class SoftKeyboardHelper : KeyboardController {
  companion object {
    private var keyboardHeight = 0
  }

  /**
   * 判断键盘显示隐藏逻辑
   * [baseBottom] 键盘隐藏时的rect.bottom值
   */
  private var baseBottom = 0

  /**
   * 实现判定键盘高度并抽象出键盘展示隐藏状态,反馈上抛
   * [KeyboardListener]  键盘回调监听
   */
  private lateinit var listener: ViewTreeObserver.OnGlobalLayoutListener

  /**
   * 当前键盘显示状态标识
   */
  private var keyboardVisible = false

  private lateinit var inputMethodManager: InputMethodManager

  private lateinit var rootView: View

  override fun hideKeyboard(editText: EditText, clearFocus: Boolean) {
    // keyboardVisible changes only in the layout listener, so without register this always returns
    // early.
    if (!keyboardVisible) {
      return
    }
    if (clearFocus) {
      editText.clearFocus()
    }
    val binder = editText.windowToken
    inputMethodManager.hideSoftInputFromWindow(binder, 0)
  }

  fun unregister(activity: Activity) {
    if (::listener.isInitialized) {
      activity.window?.decorView?.rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(
        listener
      )
    }
  }

  fun register(activity: Activity, callback: KeyboardListener) {
    inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    // Throws if the activity has no window or decor view yet.
    rootView = activity.window?.decorView?.rootView!!
    // If the callback has been collected, the state still updates but no one is notified.
    val callbackWrf = WeakReference(callback)
    val rootViewWrf = WeakReference(rootView)
    listener = ViewTreeObserver.OnGlobalLayoutListener {
      val rect = Rect()
      rootViewWrf.get()?.getWindowVisibleDisplayFrame(rect)
      // The frame bottom at the first layout becomes the hidden-keyboard baseline for the life of
      // this instance.
      if (baseBottom == 0) {
        baseBottom = rect.bottom
      }
      // For example, a baseline of 2340 and a current bottom of 1500 give 840.
      val keyboardHeight = baseBottom - rect.bottom
      var visible = false
      // With a 132 px navigation bar, the gap must exceed 264 px; smaller shifts count as hidden.
      if (keyboardHeight > DeviceUtils2.getNavigationBarHeight() * 2) {
        visible = true
      }
      //如果键盘展示状态改变
      if (keyboardVisible xor visible) {
        keyboardVisible = visible
        if (visible) {
          SoftKeyboardHelper.keyboardHeight = keyboardHeight
          callbackWrf.get()?.onKeyboardShown(keyboardHeight)
        } else {
          SoftKeyboardHelper.keyboardHeight = 0
          callbackWrf.get()?.onKeyboardHidden()
        }
      }
    }
    rootView.viewTreeObserver?.addOnGlobalLayoutListener(listener)
  }

  /**
   * 显示键盘
   * [inputMethodManager] 输入法管理器, 用于显示或者关闭键盘
   * [editText] 根据EditText参数获取输入法
   */
  fun showKeyboard(editText: EditText) {
    if (keyboardVisible) {
      return
    }
    editText.requestFocus()
    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
  }

}
