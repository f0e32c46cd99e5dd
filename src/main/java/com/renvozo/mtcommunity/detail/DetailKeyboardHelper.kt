/*
 * Watches the soft keyboard on the detail screen and keeps the focused comment input in view.
 * attach() registers three listeners: a scroll listener, a global layout listener on the window's
 * decor view and an attach-state listener on the RecyclerView. The layout listener infers whether
 * the keyboard is showing from how much of the screen the visible window frame leaves uncovered.
 * On each show it scrolls the focused input above the keyboard, and on each hide it stores the
 * unsent text on the item's FeedBean. The keyboard-visible flag lives in the companion object, so
 * every instance reads and writes the same value.
 */
package com.renvozo.mtcommunity.detail

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import com.renvozo.mtxx.global.config.AppConfig
import display.DensityUtils
import app.launch.HomeStyleHelper
import app.camera.settings.CameraSettings

class DetailKeyboardHelper {

    private var fragment: DetailViewPagerFragment? = null

    private var recyclerView: RecyclerView? = null

    private var activity: Activity? = null

    private var inputMethodManager: InputMethodManager? = null

    /**
     * While true, onGlobalLayout returns at once, so show and hide transitions are not tracked and
     * the shared visible flag keeps its last value.
     */
    private var layoutPaused = false

    private var scrollListener: RecyclerView.OnScrollListener? = null

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var attachStateListener: View.OnAttachStateChangeListener? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Adapter position of the item holding the focused input, or -1 when none has been recorded.
     * It can also hold RecyclerView.NO_POSITION if the item is not bound to an adapter position.
     */
    private var focusedPosition = -1

    fun getFocusedPosition() = focusedPosition

    /**
     * Second gate on onGlobalLayout. When false, the keyboard state is not tracked, the same as
     * when layout is paused.
     */
    private var autoHideEnabled = true

    fun setAutoHideEnabled(isAutoHide: Boolean) {
        autoHideEnabled = isAutoHide
    }

    /**
     * Returns false when no activity has been attached yet.
     */
    fun isActivityAlive() = activity?.run {
        !isFinishing
                && !isDestroyed
    } ?: false

    fun isLayoutPaused() = layoutPaused

    fun setLayoutPaused(isPaused: Boolean) {
        layoutPaused = isPaused
    }

    /**
     * Restarts the 3-second countdown: removing the callback first means repeated calls leave only
     * one pending run.
     */
    fun postHideKeyboard() {
        handler.removeCallbacks(hideKeyboardTask)
        handler.postDelayed(hideKeyboardTask, 3000)
    }

    fun attach(activity: Activity, fragment: DetailViewPagerFragment, recyclerView: RecyclerView) {
        // Must run before the fields are overwritten, so the listeners are removed from the
        // previous RecyclerView and decor view.
        removeListeners()
        keyboardVisible = false
        this.activity = activity
        this.fragment = fragment
        // Chooses 0 or 72dp in pixels and stores it in the shared companion field.
        toolbarOffset = if (HomeStyleHelper.shouldUseNewHomePage() || shouldSkipOffset()) {
            0
        } else {
            DensityUtils.dp2px(72f)
        }
        this.recyclerView = recyclerView

        inputMethodManager =
            BaseApplication.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    // Hides the keyboard as soon as the user starts dragging the list, and cancels
                    // any pending delayed task.
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        hideKeyboard()
                        cancelHideKeyboard()
                    }
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                    }
                    // Once scrolling stops, the delayed task runs again 3 seconds later.
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        handler.removeCallbacks(hideKeyboardTask)
                        handler.postDelayed(hideKeyboardTask, 3000)
                    }
                }
            }
        }
        this.recyclerView!!.addOnScrollListener(scrollListener!!)
        val decorView = activity.window.decorView
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            // Threshold that separates a keyboard from smaller insets such as the navigation bar.
            private val KEYBOARD_MIN_HEIGHT = DensityUtils.dp2px(100f)
            override fun onGlobalLayout() {
                if (isLayoutPaused()) {
                    return
                }
                if (!autoHideEnabled) {
                    return
                }
                val rect = Rect()
                try {
                    decorView.getWindowVisibleDisplayFrame(rect)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Keyboard height is the screen's long side minus the bottom of the visible frame.
                // For example, 2400 − 1500 = 900px, which counts as shown if it exceeds 100dp
                // (300px at density 3). If the frame call throws, rect stays all zero, so
                // keyboardH equals the whole long side.
                val screenH = ScreenInfo.getInstance().longSide
                val keyboardH = screenH - rect.bottom
                if (keyboardH > KEYBOARD_MIN_HEIGHT) {
                    // Acting only on transitions means the scroll runs once per keyboard show, not
                    // on every layout pass.
                    if (isKeyboardVisible()) {
                        return
                    }
                    setKeyboardVisible(true)
                    scrollFocusedInputAbove(keyboardH)
                } else {
                    if (isKeyboardVisible()) {
                        setKeyboardVisible(false)
                        onKeyboardHidden()
                    }
                }
            }
        }
        this.layoutListener = layoutListener
        decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        val attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removing before adding keeps the listener from being registered twice when the
                // view is attached again.
                decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            }

            override fun onViewDetachedFromWindow(v: View) {
                decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            }
        }
        attachStateListener = attachListener
        recyclerView.addOnAttachStateChangeListener(attachListener)
    }

    private fun removeListeners() {
        scrollListener?.let { recyclerView?.removeOnScrollListener(it) }
        attachStateListener?.let { recyclerView?.removeOnAttachStateChangeListener(it) }
        layoutListener?.let { activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
    }

    private fun shouldSkipOffset(): Boolean {
        return AppConfig.isGoogleChannel()
                && AppConfig.isTestingEnabled()
                && HomeStyleHelper.isInMainLandFlag()
                && !CameraSettings.resumeToHomePage.getBoolean()
    }

    fun cancelHideKeyboard() {
        handler.removeCallbacks(hideKeyboardTask)
    }

    private fun onKeyboardHidden() {
        // Reads activity!!, so this must not run before attach().
        cacheFocusedComment()
    }

    /**
     * Despite its name, this runs only fragment?.refreshBar(). Nothing happens if no fragment is
     * attached.
     */
    private val hideKeyboardTask = Runnable { fragment?.refreshBar() }

    protected fun cacheFocusedComment() {
        val editText = activity!!.currentFocus
        // Only non-empty text in a focused EditText whose direct parent is an ImageDetailLayout is
        // saved. Focus is cleared in every EditText case.
        if (editText != null && editText is EditText) {
            editText.clearFocus()
            val content = editText.text
            if (content.isNotEmpty()) {
                val feedId = editText.text.toString()
                val parent = editText.parent
                if (parent is ImageDetailLayout) {
                    val feedBean: FeedBean? = parent.feedBean
                    feedBean?.cacheComment = feedId
                }
            }
        }
    }

    private fun getFocusedEditText(): EditText? {
        val focusedEditText = activity!!.currentFocus
        return if (focusedEditText != null && focusedEditText is EditText) {
            focusedEditText
        } else null
    }

    private fun updateFocusedPosition(editText: EditText?) {
        editText?.let {
            findImageDetailLayout(it)?.let { layout ->
                recyclerView?.let { recyclerView ->
                    focusedPosition = recyclerView.getChildAdapterPosition(layout)
                }
            }
        }
    }

    /**
     * Walks up the parent chain and returns the nearest ImageDetailLayout ancestor. It returns
     * null when it reaches a parent that is not a View.
     */
    private fun findImageDetailLayout(child: View): ImageDetailLayout? {
        val parent: ViewParent = child.parent ?: return null
        if (parent is ImageDetailLayout) {
            return parent
        }
        return if (parent is View) {
            findImageDetailLayout(parent)
        } else null
    }

    /**
     * Returns true only when the shared flag says the keyboard is visible and an EditText has
     * focus. This holds even if the window token is null or the activity is finishing and nothing
     * is hidden. For a focused non-EditText view it still asks the input manager to hide the
     * keyboard but returns false.
     */
    fun hideKeyboard(): Boolean {
        if (keyboardVisible) {
            getFocusedEditText().let {
                if (it != null) {
                    if (it.windowToken != null && isActivityAlive()) {
                        inputMethodManager!!.hideSoftInputFromWindow(it.windowToken, 0)
                    }
                    return true
                } else {
                    activity!!.currentFocus?.run {
                        inputMethodManager!!.hideSoftInputFromWindow(windowToken, 0)
                    }
                }
            }
        }
        return false
    }

    fun resetFocusedPosition() {
        focusedPosition = -1
    }

    private fun scrollFocusedInputAbove(keyboardHeight: Int) {
        getFocusedEditText()?.let { editText ->
            if (editText.parent == null || editText.parent !is ImageDetailLayout) {
                return
            }
            updateFocusedPosition(editText)
            val location = IntArray(2)
            editText.getLocationOnScreen(location)
            val y = location[1]
            // Scroll so that the input sits just above the top edge of the keyboard
            val focusLineH = ScreenInfo.getInstance().longSide - keyboardHeight
            // Moves the input's bottom to 3px above the keyboard top. For example: long side 2400,
            // keyboard 900, so the focus line is at 1500. With a 100px-tall input at y=1800, the
            // offset is 1800 − (1500 − 103) = 403. A positive dy moves the content up.
            var offset = y - (focusLineH - (editText.height + 3))
            recyclerView!!.scrollBy(0, offset)

            // When skipping login is not allowed, the keyboard is closed right after scrolling and
            // the login flow starts.
            if (!AccountLoginHelper.isSkipAllowed()) {
                hideKeyboard()
                AccountLoginHelper.loginWithDefaultTag(activity, 3)
            }
        }
    }

    companion object {

        /**
         * Companion state is shared by all helper instances. attach() resets it to false.
         */
        private var keyboardVisible = false

        private var toolbarOffset = 0

        fun isKeyboardVisible() = keyboardVisible

        fun setKeyboardVisible(shown: Boolean) {
            keyboardVisible = shown
        }
    }
}
