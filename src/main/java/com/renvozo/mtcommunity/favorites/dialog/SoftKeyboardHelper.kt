/*
 * Tracks soft keyboard visibility for an activity by measuring the decor view's visible frame on
 * every global layout. The keyboard height is the screen height minus the frame bottom. attach
 * must be called with a live activity before anything is reported. Listeners added through
 * addKeyboardVisibilityListener are told only on hidden and shown transitions. When the keyboard
 * opens on an EditText inside ImageDetailLayout and AccountLoginHelper does not allow skipping,
 * the keyboard is hidden and a login flow starts. A hidden keyboard clears focus from the focused
 * EditText.
 */
package com.renvozo.mtcommunity.favorites.dialog

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import display.DensityUtils

open class SoftKeyboardHelper {

    private var activity: Activity? = null
    private var inputMethodManager: InputMethodManager? = null
    private var keyboardShown = false
    private var keyboardListeners: MutableList<KeyboardVisibilityListener>? = null

    /**
     * Delay in milliseconds before re-measuring when a layout pass reports no keyboard height.
     */
    private val retryDelay = 150

    interface KeyboardVisibilityListener {
        fun onKeyboardShown(height: Int)
        fun onKeyboardHidden()
    }

    private class KeyboardLayoutListener(private val rootView: View,
                                         private val screenHeight: Int,
                                         private val helper: SoftKeyboardHelper) : ViewTreeObserver.OnGlobalLayoutListener {

        private var lastHeight = 0

        override fun onGlobalLayout() {
            val frame = Rect()
            rootView.getWindowVisibleDisplayFrame(frame)
            // For example, a 2000px screen with a frame bottom of 1200 gives 800px of keyboard,
            // and 0 or less means hidden.
            val newHeight = screenHeight - frame.bottom
            if (newHeight == 0 && lastHeight == 0) {
                // 高度仍为 0 时，延迟后再测量一次
                rootView.postDelayed({ updateKeyboardHeight(rootView, screenHeight) }, helper.retryDelay.toLong())
            } else {
                lastHeight = newHeight
                helper.onKeyboardHeightChanged(newHeight)
            }
        }

        private fun updateKeyboardHeight(view: View, screenHeight: Int) {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val newHeight = screenHeight - rect.bottom
            helper.onKeyboardHeightChanged(newHeight)
            lastHeight = newHeight
        }
    }

    private fun findFocusedEditText(): EditText? {
        val focus = activity?.currentFocus
        return if (focus is EditText) {
            focus
        } else null
    }

    private fun onKeyboardHeightChanged(height: Int) {
        if (height > 0) {
            // Only the first positive height after a hide is reported. Later height changes while
            // the keyboard stays open are ignored.
            if (keyboardShown) {
                return
            }
            keyboardShown = true
            // The login check runs before listeners hear of the keyboard, so it may hide the
            // keyboard first.
            onKeyboardShownInternal()
            keyboardListeners?.let {
                //小米8探索版上额外加上 35dp
                val actualHeight = height + (if (Build.MODEL == "MI 8 Explorer Edition") DensityUtils.dip2px(35f) else 0)
                for (listener in it) {
                    listener.onKeyboardShown(actualHeight)
                }
            }
        } else if (keyboardShown) {
            keyboardShown = false
            onKeyboardHiddenInternal()
            keyboardListeners?.let {
                for (listener in it) {
                    listener.onKeyboardHidden()
                }
            }
        }
    }

    private fun isActivityValid(): Boolean {
        return activity?.let {
            // Returns false when no activity is attached.
            !it.isFinishing && !it.isDestroyed
        } ?: false
    }

    private fun onKeyboardHiddenInternal() {
        clearEditTextFocus()
    }

    private fun onKeyboardShownInternal() {
        val activity = activity ?: return
        val et = findFocusedEditText() ?: return
        val parent = et.parent
        if (parent is ImageDetailLayout) {
            if (!AccountLoginHelper.isSkipAllowed()) {
                hideSoftKeyboard()
                AccountLoginHelper.loginWithDefaultTag(activity, 3)
            }
        }
    }

    private fun clearEditTextFocus() {
        val focus = activity?.currentFocus
        if (focus is EditText) {
            focus.clearFocus()
        }
    }

    fun addKeyboardVisibilityListener(listener: KeyboardVisibilityListener?) {
        if (listener == null) {
            return
        }
        if (keyboardListeners == null) {
            keyboardListeners = ArrayList()
        }
        keyboardListeners?.add(listener)
    }

    fun attach(activity: Activity?) {
        // A null or finishing activity is ignored, so no layout listener is installed and no
        // events arrive.
        if (activity == null || activity.isFinishing) {
            return
        }
        this.activity = activity
        inputMethodManager = BaseApplication.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val screenHeight = DensityUtils.getScreenHeight()
        val decorView = activity.window.decorView
        // screenHeight is captured once here, and every measurement is taken against it.
        decorView.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(decorView, screenHeight, this))

    }

    private fun hideSoftKeyboard(): Boolean {
        // Nothing happens unless the keyboard is tracked as shown. It returns true only when the
        // focused view is an EditText, even if the hide call was skipped because the window token
        // was gone or the activity was invalid. The fallback hides the keyboard from any other
        // focused view and returns false.
        if (keyboardShown) {
            findFocusedEditText()?.let {
                if (it.windowToken != null && isActivityValid()) {
                    inputMethodManager?.hideSoftInputFromWindow(it.windowToken, 0)
                }
                return true
            } ?: activity?.let {
                val focus = it.currentFocus
                if (focus != null){
                    inputMethodManager?.hideSoftInputFromWindow(focus.windowToken, 0)
                }
            }
        }
        return false
    }
}
