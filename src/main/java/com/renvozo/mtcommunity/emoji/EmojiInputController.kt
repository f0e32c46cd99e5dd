/*
 * Switches a comment input between the soft keyboard and an emoji board whose visibility and
 * height are handled by panelCallback, while subclasses supply the input view, expand button and
 * icons. The constructor wires the expand button, the input's touch listener and the keyboard
 * listener, and keyboard events then arrive through onHeightChanged, onSectionSelected,
 * onSectionChanged and onDismiss. Tapping the expand button opens the board through showPanel and
 * openPanel, then hides the soft keyboard 100 ms later, while hide() closes the board and raises
 * the keyboard. The keyboardShown flag links the two paths: openPanel sets it and onHeightChanged
 * or closePanel clears it, so onPanelOpened and onPanelClosed fire only for real open and close
 * transitions.
 */
package com.renvozo.mtcommunity.emoji

import android.content.Context
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import clickutil.RapidActionGuard
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.emoji.util.EmojiKeyboardPrefs
import com.renvozo.mtcommunity.emoji.widget.EmojiEditText
import com.renvozo.pug.core.PugLog
import display.DensityUtils
import keyboard.SoftKeyboardHandler

abstract class EmojiInputController(
    private val activity: FragmentActivity?,
    private val keyboardLayout: SoftKeyboardHandler?,
    private val panelCallback: CommentEmojiFragment.EmojiBoardController?
) : EmojiPanel {
    /**
     * Fallback height for when the stored keyboard height is unset. setupViews reads it from
     * EmojiKeyboardPrefs, or uses half the screen height when that value is 0 or less.
     */
    private var defaultKeyboardHeight: Int = 0
    /**
     * One-shot flag set through toggle(). The next onSectionChanged consumes it and returns
     * without clearing focus or calling onPanelClosed.
     */
    private var skipNextHide: Boolean = false
    private var panelOpened: Boolean = false
    private var panelHeight: Int = 0
    private var inputMethodManager: InputMethodManager? = null
    private var inputView: EmojiEditText? = null
    private var expandButton: ImageView? = null

    //是一次性的，每次另一个表情框被打开的时候切换到关闭
    private var keyboardShown: Boolean = false

    private var canToggle: Boolean = true

    private val handler: Handler = Handler()

    private val expandClickListener = View.OnClickListener { v ->
        if (RapidActionGuard.isRapidTapWithin(400)) {
            return@OnClickListener
        }
        // If the board is open, hide() switches back to the soft keyboard. Otherwise the board
        // opens, and onPanelOpened runs first only when isEnabled() is false, that is, when the
        // keyboard is not reported visible.
        if (isKeyboardShown()) {
            hide()
        } else {
            if (!isEnabled()) {
                onPanelOpened()
            }
            showPanel(v)
        }
    }

    private val touchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val action = event.action and MotionEvent.ACTION_MASK
            // A release within 500 ms of the press while the board is open switches to the
            // keyboard and consumes the event. The same short tap with the board closed also calls
            // hide(), but returns false so the EditText still receives it.
            if (action == MotionEvent.ACTION_UP && isKeyboardShown() && event.isShortPress()) {
                hide()
                return true
            }
            if (action == MotionEvent.ACTION_UP && !isKeyboardShown() && event.isShortPress()) {
                hide()
                return false
            }

            // Any other event (a down, a move, or a release after more than 500 ms) only focuses
            // the input. The listener is installed only after setupViews has a non-null inputView.
            val input = inputView
            input!!.requestFocus()
            return false
        }
    }

    init {
        setupViews()
    }

    /**
     * Runs 100 ms after showPanel through the handler. attachView hides the soft keyboard, then
     * the input regains focus and the expand button, which showPanel disabled, is enabled again.
     */
    private fun onPanelShown(v: View) {
        if (activity == null || activity.isFinishing) {
            return
        }
        attachView(v)
        val input = inputView
        input?.requestFocus()
        val expand = expandButton
        if (expand != null) {
            expand.isEnabled = true
        }
        canToggle = true
    }

    private fun showPanel(v: View?) {
        // The view must be attached to a window, because the delayed attachView uses its
        // windowToken to hide the keyboard.
        if (panelCallback == null || v?.windowToken == null || !isActivityAlive()) {
            return
        }
        val expand = expandButton
        if (expand != null) {
            expand.isEnabled = false
        }
        canToggle = false
        panelCallback.setPanelVisible(true)
        openPanel()
        // Keyboard hiding is deferred by getDelayMillis() (100 ms). release() removes this pending
        // callback.
        handler.postDelayed({ onPanelShown(v) }, getDelayMillis())
    }

    private fun setupViews() {
        // This runs from init, so subclass overrides of createInputView and createExpandButton
        // execute before the subclass's own properties are initialized. The elvis operator keeps
        // any view that is already set.
        inputView = inputView ?: createInputView()
        expandButton = expandButton ?: createExpandButton()

        val localInputView = inputView
        // Without an input view nothing is wired: no click, touch or keyboard listener, and no
        // height setup.
        if (localInputView == null) {
            return
        }
        expandButton?.setOnClickListener(expandClickListener)

        inputMethodManager = BaseApplication.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputView?.setOnTouchListener(touchListener)

        //监听键盘
        val keyboard = keyboardLayout
        keyboard?.setOnSoftKeyboardListener(this)
        // Seeds the panel with the last saved keyboard height. A value of 0 or less, such as -1
        // when nothing was stored, falls back to half the screen, for example 960 px on a 1920 px
        // screen.
        defaultKeyboardHeight = EmojiKeyboardPrefs.getKeyboardHeight()
        if (defaultKeyboardHeight <= 0) {
            defaultKeyboardHeight = DensityUtils.getScreenHeight() / 2
        }
        panelCallback?.setPanelHeight(defaultKeyboardHeight)
        panelHeight = DensityUtils.dp2px(BaseApplication.getApplication(), 135f)
    }

    abstract fun getCollapseIconRes(): Int

    abstract fun createInputView(): EmojiEditText?

    abstract fun createExpandButton(): ImageView?

    abstract fun getExpandIconRes(): Int

    fun openPanel() {
        if (!isActivityAlive() || panelCallback == null) {
            return
        }
        try {
            // Marks that the next keyboard event comes from switching to the board. While it is
            // set, onHeightChanged skips onPanelOpened and onDismiss skips onPanelClosed.
            keyboardShown = true
            if (!panelOpened) {
                panelOpened = true
            }
            val expand = expandButton
            if (expand != null) {
                expand.setImageResource(getExpandIconRes())
            }
            panelCallback.setPanelVisible(true)
        } catch (e: Exception) {
            PugLog.recordThrowable(TAG, e)
        }
    }

    fun isActivityAlive(): Boolean {
        return activity != null && !activity.isFinishing
    }

    //0.5秒 算短按
    private fun MotionEvent.isShortPress(): Boolean = (eventTime - downTime) <= 500

    /**
     * Skipped once after toggle(). Otherwise, focus is dropped when the board is not open, and
     * onPanelClosed fires when panelCallback reports the board hidden.
     */
    override fun onSectionChanged(section: Int) {
        if (skipNextHide) {
            skipNextHide = false
            return
        }
        if (panelCallback != null && keyboardLayout != null) {
            if (!isKeyboardShown()) {
                inputView!!.clearFocus()
            }
            if (!isShowing()) {
                onPanelClosed()
            }
        }
    }

    override fun onSectionSelected(height: Int) {
        // Heights of 0 or less are ignored. A new height is saved only when it differs from the
        // stored one, and the board is resized to match the keyboard.
        if (panelCallback == null || keyboardLayout == null || height <= 0) {
            return
        }
        val lastHeight = EmojiKeyboardPrefs.getKeyboardHeight()
        if (height != lastHeight) {
            EmojiKeyboardPrefs.setKeyboardHeight(height)
        }
        panelCallback.setPanelHeight(height)
    }

    override fun onDismiss() {
        // A dismissal caused by openPanel happens while keyboardShown is true. Only a dismissal
        // with that flag cleared counts as closing the input area.
        if (!keyboardShown) {
            onPanelClosed()
        }
    }

    override fun onHeightChanged(height: Int) {
        val lastHeight = EmojiKeyboardPrefs.getKeyboardHeight()
        if (height != lastHeight) {
            // Example: with -1 stored and a height of 0, defaultKeyboardHeight is saved instead of
            // 0, and any other differing height is saved as received. The board itself is resized
            // to the raw height.
            val newHeight = if (lastHeight == -1 && height <= 0) defaultKeyboardHeight else height
            EmojiKeyboardPrefs.setKeyboardHeight(newHeight)
        }
        panelCallback?.setPanelHeight(height)
        inputView!!.requestFocus()
        val expand = expandButton
        if (expand != null) {
            expand.setImageResource(getCollapseIconRes())
            expand.isEnabled = true
        }
        canToggle = true
        // keyboardShown is still true when the keyboard replaces an open board, so onPanelOpened
        // fires only when the keyboard opens from a closed state. The flag is then cleared for the
        // next cycle.
        if (!keyboardShown) {
            onPanelOpened()
        }
        keyboardShown = false
    }

    /**
     * show() closes the board by delegating to closePanel.
     */
    override fun show() {
        closePanel()
    }

    override fun hide() {
        // Switches from the board to the soft keyboard: the board is hidden, the input is made
        // focusable and refocused, and showSoftInput raises the keyboard.
        if (!isActivityAlive() || inputMethodManager == null || inputView == null) {
            return
        }
        panelCallback?.setPanelVisible(false)

        try {
            inputView?.apply {
                clearFocus()
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus()
            }
            inputMethodManager?.showSoftInput(inputView, 0)
            val lastHeight = EmojiKeyboardPrefs.getKeyboardHeight()
            // When a height is saved (-1 means none), onHeightChanged runs directly, so the icon,
            // focus and onPanelOpened bookkeeping happen without waiting for the keyboard
            // listener.
            if (lastHeight != -1) {
                onHeightChanged(lastHeight)
            }
        } catch (e: Exception) {
            PugLog.recordThrowable(TAG, e)
        }
    }

    override fun isShowing(): Boolean {
        // Uses !! on panelCallback. onSectionChanged calls this only after checking that
        // panelCallback is non-null.
        return panelCallback!!.isPanelShown()
    }

    override fun toggle() {
        setSkipNextHide(true)
    }

    override fun isEnabled(): Boolean {
        // True only when the board is not open and keyboardLayout reports the keyboard visible.
        return !isKeyboardShown() && keyboardLayout?.isKeyboardVisible() == true
    }

    override fun attachView(v: View) {
        if (inputMethodManager == null || v.windowToken == null || !isActivityAlive()) {
            return
        }
        // If the keyboard is up while the board is closed, onPanelClosed fires before the keyboard
        // is hidden.
        if (isEnabled()) {
            onPanelClosed()
        }
        inputMethodManager?.hideSoftInputFromWindow(v.windowToken, 0)
    }

    override fun release() {
        clearPendingCallbacks()
    }

    fun clearPendingCallbacks() {
        handler?.removeCallbacksAndMessages(null)
    }

    fun setSkipNextHide(skipNextHide: Boolean) {
        this.skipNextHide = skipNextHide
    }

    fun closePanel() {
        // Requires the input method manager, the input view and panelCallback. Clearing
        // keyboardShown makes later keyboard events count as fresh openings.
        if (inputMethodManager == null || inputView == null || panelCallback == null || !isActivityAlive()) {
            return
        }
        val expand = expandButton
        if (expand != null) {
            expand.setImageResource(getCollapseIconRes())
        }
        keyboardShown = false
        panelCallback.setPanelVisible(false)
        onPanelClosed()
    }

    /**
     * True only when openPanel has set keyboardShown and panelCallback also reports the board
     * shown. A null callback gives false.
     */
    fun isKeyboardShown() = keyboardShown && panelCallback?.isPanelShown() == true

    open fun onPanelClosed() {
    }

    open fun onPanelOpened() {
    }

    fun getDelayMillis(): Long {
        return 100L
    }

    companion object {
        private val TAG = EmojiPanelController::class.java.simpleName
    }
}
