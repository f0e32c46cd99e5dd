/*
 * Shows an EmojiBoardFragment inside panelContainer as an alternative to the soft keyboard, and
 * keeps that container sized to the keyboard's height. The container's visibility encodes the
 * state: GONE when nothing is shown, INVISIBLE when it only reserves the keyboard's height, and
 * VISIBLE when the board is displayed. The expand button and the input's touch listener call
 * showPanel or hide, while keyboard events arrive through onHeightChanged, onSectionSelected,
 * onSectionChanged and onDismiss. panelRequested is set by showPanelFragment and cleared by
 * resetPanel, show and onHeightChanged, and it decides whether onPanelOpened and onPanelClosed
 * fire.
 */
package com.renvozo.mtcommunity.emoji

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.text.SpannableString
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import clickutil.RapidActionGuard
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.emoji.util.EmojiKeyboardPrefs
import com.renvozo.mtcommunity.emoji.widget.EmojiEditText
import com.renvozo.pug.core.PugLog
import display.DensityUtils
import keyboard.SoftKeyboardHandler

abstract class EmojiPanelController(
    private val activity: FragmentActivity,
    private val fragmentManager: FragmentManager,
    private val keyboardLayout: SoftKeyboardHandler,
    private val panelContainer: ViewGroup
) : EmojiPanel {
    private var defaultKeyboardHeight: Int = 0
    private var skipNextHide: Boolean = false
    private var hasShownPanel: Boolean = false
    private var panelHeight: Int = 0
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Added to every container height set in this class, and never changed inside it.
     */
    private var extraHeight: Int = 0
    private var inputView: EmojiEditText? = null
    private var expandButton: ImageView? = null
    //动态表情对象
    private var panelFragment: EmojiBoardFragment? = null

    //是一次性的，每次另一个表情框被打开的时候切换到关闭
    private var panelRequested: Boolean = false

    private var canToggle = true

    private val handler: Handler = Handler()

    /**
     * A tap is dropped when isRapidTapWithin(400) reports true. If the board is showing, hide()
     * switches to the keyboard. Otherwise the board opens, and onPanelOpened is called first only
     * when the keyboard is not visible.
     */
    private val clickListener = View.OnClickListener { v ->
        if (RapidActionGuard.isRapidTapWithin(400)) {
            return@OnClickListener
        }
        if (isShowing()) {
            hide()
        } else {
            if (!isEnabled()) {
                onPanelOpened()
            }
            showPanel(v)
        }
    }

    init {
        setupViews()
    }

    /**
     * Posted 100 ms after showPanel. attachView hides the soft keyboard after the container is
     * already VISIBLE, then focus is restored and the expand button is enabled again.
     */
    private fun onPanelShown(v: View) {
        if (activity.isFinishing) {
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

    /**
     * Does nothing once the activity is finishing or destroyed. Otherwise it returns the container
     * to WRAP_CONTENT and GONE and removes the fragment. executePendingTransactions applies the
     * removal at once, so the next showPanelFragment builds a new fragment.
     */
    private fun resetPanel() {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        getContainerLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT
        panelRequested = false
        panelContainer.visibility = View.GONE
        val expand = expandButton
        if (expand != null) {
            expand.setImageResource(getCollapseIconRes())
        }
        val fragment = panelFragment
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            fragmentManager.executePendingTransactions()
        }
        panelFragment = null
    }

    /**
     * Every branch returns the container's own LayoutParams instance, so assigning a height
     * through it resizes the container directly. The change appears on the next layout pass.
     */
    private fun getContainerLayoutParams(): ViewGroup.LayoutParams {
        val src = panelContainer.layoutParams
        val params: ViewGroup.LayoutParams
        if (src is LinearLayout.LayoutParams) {
            params = src
        } else if (src is RelativeLayout.LayoutParams) {
            params = src
        } else {
            params = src
        }
        return params
    }

    private fun showPanel(v: View?) {
        // The view must be attached to a window, because the delayed attachView needs its
        // windowToken.
        if (v?.windowToken == null || !isActivityAlive()) {
            return
        }
        val expand = expandButton
        if (expand != null) {
            expand.isEnabled = false
        }
        canToggle = false
        panelContainer.visibility = View.VISIBLE
        showPanelFragment()
        handler.postDelayed({ onPanelShown(v) }, getDelayMillis())
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        inputView = inputView ?: createInputView()
        expandButton = expandButton ?: createExpandButton()

        val localInputView = inputView
        if (localInputView == null) {
            return
        }
        expandButton?.setOnClickListener(clickListener)

        inputMethodManager = BaseApplication.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // A release within 500 ms while the board shows switches to the keyboard and consumes the
        // event. With the board closed it still calls hide(), but lets the EditText handle the
        // tap. Other events only focus the input.
        inputView?.setOnTouchListener { _, event ->
            val action = event.action and MotionEvent.ACTION_MASK
            if (action == MotionEvent.ACTION_UP && isShowing() && !event.isLongPress()) {
                hide()
                return@setOnTouchListener true
            }

            if (action == MotionEvent.ACTION_UP && !isShowing() && !event.isLongPress()) {
                hide()
                return@setOnTouchListener false
            }

            inputView?.requestFocus()
            false
        }

        //监听键盘
        val keyboard = keyboardLayout
        keyboard.setOnSoftKeyboardListener(this)
        // A stored height of 0 or less, such as -1 when unset, falls back to half the screen
        // height, for example 960 px on a 1920 px screen.
        defaultKeyboardHeight = EmojiKeyboardPrefs.getKeyboardHeight()
        if (defaultKeyboardHeight <= 0) {
            defaultKeyboardHeight = DensityUtils.getScreenHeight() / 2
        }
        panelHeight = DensityUtils.dp2px(BaseApplication.getApplication(), 135f)
    }

    private fun MotionEvent.isLongPress(): Boolean = (eventTime - downTime) > 500

    open fun createInputView(): EmojiEditText? {
        return null
    }

    open fun createExpandButton(): ImageView? {
        return null
    }

    abstract fun getCollapseIconRes(): Int

    abstract fun getExpandIconRes(): Int

    open fun onPanelOpened() {
    }

    open fun onPanelClosed() {
    }

    /**
     * Checks only isFinishing. resetPanel also checks isDestroyed before it commits a transaction.
     */
    fun isActivityAlive(): Boolean {
        return !activity.isFinishing
    }

    fun setSkipNextHide(skipNextHide: Boolean) {
        this.skipNextHide = skipNextHide
    }

    /**
     * Sets panelRequested, switches to the expand icon and makes the container VISIBLE. A missing
     * fragment is created and wired up, while an existing one, kept by show(), is only shown
     * again.
     */
    fun showPanelFragment() {
        if (!isActivityAlive()) {
            return
        }
        try {
            panelRequested = true
            if (!hasShownPanel) {
                hasShownPanel = true
            }
            val expand = expandButton
            if (expand != null) {
                expand.setImageResource(getExpandIconRes())
            }
            panelContainer.visibility = View.VISIBLE
            val existingFragment = panelFragment
            if (existingFragment == null) {
                //newInstance
                panelFragment = EmojiBoardFragment.create()
                panelFragment?.apply {
                    // Delete presses reach the input as a delete key. Closing the board goes
                    // through onPanelHidden, which runs show().
                    setBoardListener(object : EmojiBoardFragment.EmojiBoardListener {
                        override fun onDelete() {
                            inputView?.sendDeleteKey()
                        }

                        override fun onClose() {
                            onPanelHidden()
                        }
                    })
                }
                // Emoji are sized to the input's text size, read once when the fragment is
                // created.
                inputView?.let { editText -> panelFragment?.setEmojiSize(editText.textSize) }
                panelFragment?.setSelectListener(object : EmojiBoardFragment.OnEmojiSelectedListener {
                    override fun onEmojiSelected(code: SpannableString) {
                        // The selected span is inserted at the cursor, or at 0 when the input is
                        // unavailable.
                        inputView?.editableText.let { editable ->
                            editable?.insert(inputView?.selectionStart ?: 0, code)
                        }
                    }
                })
                // replace places the fragment into panelContainer by its view id, so the container
                // needs an id.
                panelFragment?.let { emojiFragment ->
                    fragmentManager.beginTransaction()
                        ?.replace(panelContainer.id, emojiFragment)
                        ?.show(emojiFragment)
                        ?.commitAllowingStateLoss()
                }
            } else {
                fragmentManager.beginTransaction()
                    ?.show(existingFragment)
                    ?.commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            PugLog.recordThrowable(TAG, e)
        }
    }

    override fun onSectionChanged(section: Int) {
        // One-shot skip set by toggle(). Otherwise, a container that only reserved space
        // (INVISIBLE) or holds no visible board collapses to GONE and focus leaves the input.
        // onPanelClosed fires whenever the board is not showing.
        if (skipNextHide) {
            skipNextHide = false
            return
        }
        if (panelContainer == null || keyboardLayout == null) {
            return
        }
        if (panelContainer.visibility == View.INVISIBLE || !isShowing()) {
            panelContainer.visibility = View.GONE
            inputView?.clearFocus()
        }
        if (!isShowing()) {
            onPanelClosed()
        }
    }

    override fun onSectionSelected(height: Int) {
        // Heights of 0 or less are ignored. A differing height is saved, resetPanel tears down the
        // board, and the container is then set to height plus extraHeight, overriding the
        // WRAP_CONTENT that resetPanel set. The container is left INVISIBLE to keep that space.
        if (panelContainer == null || keyboardLayout == null || height <= 0) {
            return
        }
        val lastHeight = EmojiKeyboardPrefs.getKeyboardHeight()
        var newHeight = height
        if (height != lastHeight) {
            if (lastHeight == -1 && height <= 0) {
                newHeight = defaultKeyboardHeight
            }
            EmojiKeyboardPrefs.setKeyboardHeight(newHeight)
        }
        resetPanel()
        getContainerLayoutParams().height = newHeight + extraHeight
        panelContainer.visibility = View.INVISIBLE
    }

    override fun onDismiss() {
        // A dismissal caused by opening the board happens while panelRequested is set. Only other
        // dismissals count as closing.
        if (!panelRequested) {
            onPanelClosed()
        }
    }

    override fun onHeightChanged(height: Int) {
        val keyboard = keyboardLayout ?: return
        var newHeight = height
        val lastHeight = EmojiKeyboardPrefs.getKeyboardHeight()
        // Example: with -1 stored and a height of 0, defaultKeyboardHeight is saved and used
        // below. Any other differing height is saved as received.
        if (height != lastHeight) {
            if (lastHeight == -1 && height <= 0) {
                newHeight = defaultKeyboardHeight
            }
            EmojiKeyboardPrefs.setKeyboardHeight(newHeight)
        }
        // Captured before resetPanel can clear panelRequested, so it still tells whether the
        // keyboard replaced an open board.
        val wasRequested = panelRequested
        // Only a size mismatch rebuilds the container. Example: a container 0 px tall and an 800
        // px keyboard lead to resetPanel, a height of 800 plus extraHeight, and a posted
        // applyPanelHeight that requests layout on a later handler turn.
        if ((panelContainer.height == newHeight) == false) {
            resetPanel()
            panelContainer.visibility = View.INVISIBLE
            getContainerLayoutParams().height = (extraHeight + newHeight)
            handler.post {
                applyPanelHeight(this, newHeight)
            }
        }


        // The container always ends INVISIBLE here, holding the keyboard's height without drawing
        // the board.
        panelContainer.visibility = View.INVISIBLE
        val expand = expandButton
        if (expand != null) {
            expand.setImageResource(getCollapseIconRes())
            expand.isEnabled = true
        }
        canToggle = true
        // onPanelOpened fires only when the keyboard opened from a closed state. The request flag
        // is cleared in both cases.
        if (!wasRequested) {
            onPanelOpened()
        }
        panelRequested = false
    }

    /**
     * Sets the given controller's container height to extraHeight plus newHeight, then calls
     * requestLayout so the posted change is laid out.
     */
    private fun applyPanelHeight(emojiEditText: EmojiPanelController, newHeight: Int) {
        emojiEditText.getContainerLayoutParams().height = (emojiEditText.extraHeight + newHeight)
        emojiEditText.panelContainer.requestLayout()
    }

    /**
     * Closes the board: the container becomes GONE, and the fragment is hidden but kept for reuse
     * by showPanelFragment. panelRequested is cleared before onPanelClosed runs.
     */
    override fun show() {
        if (inputMethodManager == null || inputView == null || panelContainer == null || !isActivityAlive()) {
            return
        }
        val expand = expandButton
        if (expand != null) {
            expand.setImageResource(getCollapseIconRes())
        }
        panelRequested = false
        panelContainer.visibility = View.GONE
        panelFragment?.let { emojiFragment ->
            fragmentManager.beginTransaction()?.hide(emojiFragment)?.commit()
        }
        onPanelClosed()
    }

    /**
     * Called from the board's close callback. It only runs show().
     */
    fun onPanelHidden() {
        show()
    }

    override fun hide() {
        // Switches from the board to the keyboard. The container is sized to the saved keyboard
        // height (or defaultKeyboardHeight when that value is 0 or less) plus extraHeight, and
        // made INVISIBLE so the space stays taken. The input is then refocused and showSoftInput
        // raises the keyboard.
        if (!isActivityAlive() || inputMethodManager == null || inputView == null) {
            return
        }
        val lastHeight = EmojiKeyboardPrefs.getKeyboardHeight()
        val newHeight = if (lastHeight > 0) lastHeight else defaultKeyboardHeight
        getContainerLayoutParams().height = (newHeight + extraHeight)
        panelContainer.visibility = View.INVISIBLE
        try {
            inputView?.apply {
                clearFocus()
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus()
            }
            inputMethodManager?.showSoftInput(inputView, 0)
        } catch (e: Exception) {
            PugLog.recordThrowable(TAG, e)
        }
    }

    override fun isShowing(): Boolean {
        // Showing requires all three conditions: a request not yet cleared, a fragment added to
        // the manager, and a VISIBLE container. An INVISIBLE container counts as not showing.
        if (!panelRequested) {
            return false
        }
        val panel = panelFragment
        return panel != null && panel.isAdded && panelContainer.visibility == View.VISIBLE
    }

    override fun toggle() {
        setSkipNextHide(true)
    }

    override fun isEnabled(): Boolean {
        // True only when the board is not showing and keyboardLayout reports the keyboard visible.
        return !isShowing() && keyboardLayout.isKeyboardVisible()
    }

    override fun attachView(view: View) {
        // Only hides the soft keyboard through the view's window token. Nothing runs without a
        // token or once the activity is finishing.
        if (inputMethodManager == null || view.windowToken == null || !isActivityAlive()) {
            return
        }
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun release() {
        clearPendingCallbacks()
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending callback on the handler, including a
     * delayed onPanelShown and a posted applyPanelHeight.
     */
    fun clearPendingCallbacks() {
        handler?.removeCallbacksAndMessages(null)
    }

    fun getDelayMillis(): Long {
        return 100L
    }

    companion object {
        private val TAG = EmojiPanelController::class.java.simpleName
    }
}
