package com.renvozo.community.util

import android.widget.EditText

/**
 * 键盘操作控制器
 */
interface KeyboardController {
    /**
     * 隐藏键盘, 如果键盘是显示状态
     * [editText] 根据EditText参数获取输入法
     * [clearFocus] 是否同时清除EditText焦点,默认清除
     */
    fun hideKeyboard(editText: EditText, clearFocus: Boolean = true)

}
