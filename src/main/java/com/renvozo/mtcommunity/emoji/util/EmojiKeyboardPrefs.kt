/*
 * Stores the last measured soft-keyboard height in a private shared-preferences file. Reads fall
 * back to 275dp converted to pixels until a height has been saved.
 */
package com.renvozo.mtcommunity.emoji.util

import android.content.Context
import com.renvozo.community.util.DeviceUtils2
import com.renvozo.library.application.BaseApplication

object EmojiKeyboardPrefs {

    private const val PREFS_NAME = "sp_emoji_keyboard"
    private const val KEY_KEYBOARD_HEIGHT = "SP_KEY_KEYBOARD_HEIGHT"
    private val DEFAULT_KEYBOARD_HEIGHT = DeviceUtils2.dp2px(275f)

    fun getKeyboardHeight(): Int {
        val sharedPreferences = BaseApplication.getApplication().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE)
        return sharedPreferences.getInt(KEY_KEYBOARD_HEIGHT, DEFAULT_KEYBOARD_HEIGHT)
    }

    fun setKeyboardHeight(keyboardHeight: Int) {
        // A height of 50 px or less is dropped, so a tiny reading never replaces the stored
        // height.
        if (keyboardHeight > 50) {
            val sharedPreferences = BaseApplication.getApplication().getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE)
            sharedPreferences.edit().putInt(KEY_KEYBOARD_HEIGHT, keyboardHeight).apply()
        }
    }
}
