package com.renvozo.community.util

/**
 * 虚拟键盘监听, 回调
 */
interface KeyboardListener {

  /**
   * 键盘弹出时回调
   * [keyboardHeight] 虚拟键盘高度
   */
  fun onKeyboardShown(keyboardHeight: Int) {}

  /**
   * 键盘隐藏时回调
   */
  fun onKeyboardHidden() {}
}
