/*
 * Keyboard show and hide callbacks; both default to doing nothing.
 */
package com.renvozo.community.album.util

interface KeyboardListener {

    fun onKeyboardShown(keyboardHeight: Int) {}

    fun onKeyboardHidden() {}

}
