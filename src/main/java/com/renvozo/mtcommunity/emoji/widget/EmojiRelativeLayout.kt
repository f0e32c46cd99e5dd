/*
 * Infers the soft-keyboard height from the activity window's visible frame on each global layout
 * pass and reports changes to registered EmojiPanelCallback listeners. The first pass with a
 * usable frame records the window bottom as the baseline with no keyboard shown. Later passes take
 * the baseline minus the current visible bottom as the height, and a negative height or one equal
 * to the navigation bar height counts as 0. onSizeChanged and the layout listener share
 * navBarChanged and adjustedBottom, so a navigation bar that appears or hides moves the baseline
 * instead of being reported as a keyboard. The layout also consumes every touch that reaches it,
 * refuses focus, and lets an InterceptListener claim gestures on ACTION_DOWN.
 */
package com.renvozo.mtcommunity.emoji.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.renvozo.library.uxkit.util.codingUtil.DeviceConfig
import com.renvozo.mtcommunity.emoji.EmojiPanelCallback
import com.renvozo.util.ActivityUtils
import keyboard.SoftKeyboardHandler

/**
 * 处理弹起键盘的布局
 *
 */
open class EmojiRelativeLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs),
    SoftKeyboardHandler {

    /**
     * Null until the first registration; setOnSoftKeyboardListener ignores a listener already in
     * the list.
     */
    private var softKeyboardListeners: ArrayList<EmojiPanelCallback>? = null

    companion object {
        /**
         * Shared by all instances and set on each first layout pass, so a new layout's baseline
         * is its own current window bottom.
         */
        private var maxWindowBottom = -1
    }

    /**
     * Stays true, so the baseline is read again on each pass, until a pass measures a visible
     * frame of at least 300 px. That pass sends onDismiss to the listeners and clears the flag.
     */
    private var firstLayout = true

    private val layoutTrackingEnabled = true
    private var isChangedOutside = false

    private var activityContext: Context? = null

    /**
     * Largest baseline recorded by updateKeyboardBounds; 0 means not yet set.
     */
    private var maxBottom = 0

    /**
     * Smallest baseline recorded by updateKeyboardBounds; 0 means not yet set.
     */
    private var minBottom = 0

    private var navigationBarHeight = 0

    /**
     * Window bottom with no keyboard shown; the keyboard height is this value minus the current
     * visible bottom.
     */
    private var adjustedBottom = 0

    private var keyboardHeight = 0

    /**
     * Height from the previous pass; listeners are notified only when the new height differs.
     */
    private var lastKeyboardHeight = 0

    /**
     * Visible-frame bottom from the previous pass, used to spot a jump of one navigation bar
     * height.
     */
    private var lastBottom = 0

    private var keyboardShowing = false

    private var interceptListener: InterceptListener? = null

    private var interceptedTouch = false

    /**
     * Set by onSizeChanged when the height changes by one bar height. The next layout pass that
     * moves the bottom by at most a bar only records the bottom and clears the flag.
     */
    private var navBarChanged = false

    interface InterceptListener {
        fun onIntercept(ev: MotionEvent): Boolean
    }
    /**
     * Last height reported while the keyboard was shown, or -1 before any report. A later, larger
     * height goes to onSectionSelected instead of onHeightChanged.
     */
    private var pendingHeight = -1
    private var windowHeight = -1


    /*Handle keyboard popup cases*/
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (!layoutTrackingEnabled || visibility != View.VISIBLE || !isEnabled) {
                return
            }
            val current = Rect()
            this@EmojiRelativeLayout.navigationBarHeight = getNavigationBarHeight()
            (this@EmojiRelativeLayout.activityContext as Activity).window.decorView.getWindowVisibleDisplayFrame(current)

            // After onSizeChanged has seen the navigation bar toggle, a bottom change of at most
            // one bar height is taken as that toggle, and no keyboard height is computed.
            if (this@EmojiRelativeLayout.navBarChanged && Math.abs(current.bottom - this@EmojiRelativeLayout.lastBottom) <= this@EmojiRelativeLayout.navigationBarHeight) {
                this@EmojiRelativeLayout.navBarChanged = false
                this@EmojiRelativeLayout.lastBottom = current.bottom
                return
            }

            // A bottom that grows by exactly one bar height resets the baseline to maxBottom and
            // returns before lastBottom is updated.
            if (Math.abs(current.bottom - this@EmojiRelativeLayout.lastBottom) == this@EmojiRelativeLayout.navigationBarHeight && current.bottom > this@EmojiRelativeLayout.lastBottom) {
                this@EmojiRelativeLayout.adjustedBottom = this@EmojiRelativeLayout.maxBottom
                return
            }

            this@EmojiRelativeLayout.lastBottom = current.bottom

            if (this@EmojiRelativeLayout.firstLayout) {
                if (maxWindowBottom != current.bottom) {
                    maxWindowBottom = current.bottom
                }
                this@EmojiRelativeLayout.adjustedBottom = maxWindowBottom
                if (this@EmojiRelativeLayout.maxBottom == 0 || this@EmojiRelativeLayout.minBottom == 0) {
                    this@EmojiRelativeLayout.maxBottom = this@EmojiRelativeLayout.adjustedBottom
                    this@EmojiRelativeLayout.minBottom = this@EmojiRelativeLayout.adjustedBottom
                }

                this@EmojiRelativeLayout.updateKeyboardBounds(this@EmojiRelativeLayout.adjustedBottom)
                this@EmojiRelativeLayout.windowHeight = current.bottom - current.top
                // A frame under 300 px is not trusted as a baseline; the pass returns with
                // firstLayout still true, so the next pass tries again.
                if (this@EmojiRelativeLayout.windowHeight < 300) {
                    return
                }
                this@EmojiRelativeLayout.softKeyboardListeners?.forEach{ callback ->
                    callback.onDismiss()
                }
                this@EmojiRelativeLayout.firstLayout = false
            }

            // E.g. a baseline of 2340 and a visible bottom of 1500 give 840.
            this@EmojiRelativeLayout.keyboardHeight = this@EmojiRelativeLayout.adjustedBottom - current.bottom
            // The bar height here comes from DeviceConfig, while the checks above use the system
            // dimen resource.
            if (ActivityUtils.getActivity(this@EmojiRelativeLayout) != null
                    && this@EmojiRelativeLayout.keyboardHeight == DeviceConfig.getInstance().getNavigationBarHeight(ActivityUtils.getActivity(this@EmojiRelativeLayout))) {
                this@EmojiRelativeLayout.keyboardHeight = 0
            }
            if (this@EmojiRelativeLayout.keyboardHeight < 0) {
                this@EmojiRelativeLayout.keyboardHeight = 0
            }

            if (this@EmojiRelativeLayout.lastKeyboardHeight != -1 && this@EmojiRelativeLayout.keyboardHeight != this@EmojiRelativeLayout.lastKeyboardHeight) {
                if (this@EmojiRelativeLayout.keyboardHeight > 0) {
                    this@EmojiRelativeLayout.keyboardShowing = true
                    // Once a height has been reported, a larger one goes through onSectionSelected
                    // and is stored as both the pending and the last height, and the pass ends
                    // early. E.g. 840 followed by 900 calls onSectionSelected(900) instead of
                    // onHeightChanged.
                    if (this@EmojiRelativeLayout.pendingHeight != -1 && this@EmojiRelativeLayout.pendingHeight < this@EmojiRelativeLayout.keyboardHeight) {
                        if (this@EmojiRelativeLayout.softKeyboardListeners != null) {
                            // only the first listener is told about the grown height
                            for (callback in this@EmojiRelativeLayout.softKeyboardListeners!!) {
                                callback.onSectionSelected(this@EmojiRelativeLayout.keyboardHeight)
                                this@EmojiRelativeLayout.pendingHeight = this@EmojiRelativeLayout.keyboardHeight
                                this@EmojiRelativeLayout.lastKeyboardHeight = this@EmojiRelativeLayout.pendingHeight
                                return
                            }
                        }
                    }
                    this@EmojiRelativeLayout.softKeyboardListeners?.forEach{ callback ->
                        callback.onHeightChanged(this@EmojiRelativeLayout.keyboardHeight)
                    }
                    this@EmojiRelativeLayout.pendingHeight = this@EmojiRelativeLayout.keyboardHeight
                } else {
                    // A height of 0 after a non-zero one is reported to every listener as
                    // onSectionChanged(0).
                    this@EmojiRelativeLayout.keyboardShowing = false

                    this@EmojiRelativeLayout.softKeyboardListeners?.forEach{ callback ->
                        callback.onSectionChanged(this@EmojiRelativeLayout.keyboardHeight)
                    }
                }
            }
            this@EmojiRelativeLayout.lastKeyboardHeight = this@EmojiRelativeLayout.keyboardHeight
        }
    }

    /**
     * Widens the range [minBottom, maxBottom] to include bottom, seeding both ends with it while
     * either is 0; e.g. a range of 2200..2340 with bottom 2250 stays the same.
     */
    private fun updateKeyboardBounds(bottom: Int) {
        if (this.maxBottom == 0 || this.minBottom == 0) {
            this.maxBottom = bottom
            this.minBottom = this.maxBottom
        }
        if (bottom > this.maxBottom) {
            this.maxBottom = bottom
        }
        if (bottom < this.minBottom) {
            this.minBottom = bottom
        }
    }

    /**
     * Gets the navigation bar height from the system dimension resource. Returns 0 without a context
     *
     * @return navigation bar height
     */
    private fun getNavigationBarHeight(): Int {
        (activityContext?.resources)?.also {
            val resourceId = it.getIdentifier("navigation_bar_height", "dimen", "android")
            return it.getDimensionPixelSize(resourceId)
        }
        return 0
    }

    /**
     * Reflects the last layout pass that changed the height.
     */
    override fun isKeyboardVisible(): Boolean {
        return keyboardShowing
    }

    init {
        init(context)
    }

    /**
     * Stores the context whose window is measured on each pass and registers the layout listener;
     * the view is made focusable, though requestFocus below returns false.
     */
    fun init(context: Context) {
        activityContext = context
        isFocusable = true
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes layout callbacks when the view joins a window, keeping a single registration.
        viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregisters the listener so a detached view stops measuring the window.
        viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * The listener is asked only on ACTION_DOWN. A true answer makes this layout intercept the
     * gesture, so its children get ACTION_CANCEL and the later events come to onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (this.interceptListener?.onIntercept(ev) == true) {
                this.interceptedTouch = true
                return true
            }
            this.interceptedTouch = false
        }
        return super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Claims every touch that reaches the layout, so none goes on to its parent or to views
        // beneath it.
        return true
    }

    /**
     * Refuses focus from any direction, whatever isFocusable says.
     */
    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean = false

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val navigationBarHeight = getNavigationBarHeight()
        // A height change of exactly one bar height is treated as the bar toggling. Growth sets
        // the baseline to maxBottom and shrinkage to maxBottom minus the bar, e.g. 2340 - 126 =
        // 2214. navBarChanged then tells the next layout pass not to measure the keyboard.
        if (Math.abs(h - oldh) == navigationBarHeight) {
            if (h > oldh) {
                this.adjustedBottom = this.maxBottom
            } else {
                this.adjustedBottom = this.maxBottom - navigationBarHeight
            }
            updateKeyboardBounds(this.adjustedBottom)
            this.navBarChanged = true
        }
    }

    fun setInterceptListener(interceptListener: InterceptListener) {
        this.interceptListener = interceptListener
    }

    open fun setIsChangedOutside(changedOutside: Boolean) {
        this.isChangedOutside = changedOutside
    }

    /**
     * Listeners are kept in registration order and notified in that order.
     */
    override fun setOnSoftKeyboardListener(listener: EmojiPanelCallback) {
        if (softKeyboardListeners == null) {
            softKeyboardListeners = arrayListOf()
        }
        if (softKeyboardListeners!!.contains(listener)) {
            return
        }
        softKeyboardListeners?.add(listener)
    }
}
