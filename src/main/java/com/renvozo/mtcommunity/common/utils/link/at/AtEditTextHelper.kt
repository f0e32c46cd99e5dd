/*
 * Watches an EditText, tells a listener when a single '@' is typed while the field has focus, and
 * restyles the text so that @-mentions matching atPattern are coloured. attachTo installs the
 * watcher and focus listener, but the field is only remembered, through a weak reference, once it
 * gains focus; until then restyling and result insertion find no EditText. A friend-selection
 * result with request code 4098 inserts the chosen user's screen_name and a space at the cursor,
 * then an idle handler refocuses the field and shows the soft keyboard. Restyling calls setText
 * from inside onTextChanged, so a flag stops it from re-entering itself.
 */
package com.renvozo.mtcommunity.common.utils.link.at

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.UserBean
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder

class AtEditTextHelper(lifecycle: Lifecycle) : LifecycleObserver {
    /**
     * 是否正在输入
     */
    private var focused = false

    /**
     * 此helper 监听的特定editText
     */
    private var editTextRef: WeakReference<EditText>? = null

    /**
     * Cleared while refreshText rewrites the text, so the onTextChanged raised by its own setText
     * skips restyling.
     */
    private var textChangeEnabled = true
    /**
     * Set after the text was rebuilt with one plain black span because no mention was found, so
     * later mention-free keystrokes skip rebuilding; reset as soon as a mention is styled again.
     */
    private var highlightApplied = false

    private var inputMethodManager: InputMethodManager? = null

    private var inputListener: AtInputListener? = null

    init {
        // Registering here lets the lifecycle events below reset focused without callers doing
        // anything.
        lifecycle.addObserver(this)
    }

    fun getEditText(): EditText? {
        return editTextRef?.get()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (handleSelectFriendResult(requestCode, resultCode, data)) {
            // 展示软键盘
            Looper.myQueue()
                    .addIdleHandler {
                        val editText = getEditText()
                        if (editText != null) {
                            showKeyboard(editText)
                        }
                        // Returning false drops the idle handler after one run, so the keyboard is
                        // shown once, after the queued work has drained.
                        false
                    }
        }
    }

    fun attachTo(editText: EditText?) {
        if (editText != null) {
            // Removing first keeps repeated attachTo calls on one field from adding the same
            // watcher twice.
            editText.removeTextChangedListener(textWatcher)
            editText.addTextChangedListener(textWatcher)
            editText.onFocusChangeListener = focusChangeListener
        }
    }

    /**
     * 生命周期调用，无需调用
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    internal fun onPause() {
        // Both pause and resume clear focused, so '@' detection stays off until the field reports
        // gaining focus again.
        focused = false
    }

    /**
     * 生命周期调用，无需调用
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    internal fun onResume() {
        focused = false
    }

    /**
     * 处理startActivityForResult，可供外界调用
     */
    fun handleSelectFriendResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == 4098
                && resultCode == Activity.RESULT_OK && data != null) {
            val userBean = data.getParcelableExtra<UserBean>("RESULT_SELECT_FRIEND")
            if (userBean != null) {
                val editText = editTextRef?.get()
                if (editText != null) {
                    // For example, text "hi @" with the cursor at 4 and screen_name "Ann" becomes
                    // "hi @Ann ", which the watcher then restyles.
                    editText.text?.insert(editText.selectionStart, userBean.screen_name + " ")
                }
            }
            // Returns true for any OK result with data under this request code, even if the user
            // extra or the field is absent, so the keyboard is still scheduled.
            return true
        }

        return false
    }

    fun setInputListener(listener: AtInputListener) {
        this.inputListener = listener
    }

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                count: Int) {
            if (inputListener != null && focused && isAtTyped(s, start, before, count)) {
                inputListener!!.onAtInput()
            }
            // The identity check restyles only when the changing Editable is the bound field's own
            // text, ignoring other attached fields.
            getEditText()?.takeIf { it.text === s }?.apply {
                refreshText(this, s.toString())
            }
        }
    }

    /**
     * 展示软键盘
     */
    private fun showKeyboard(editText: EditText) {
        editText.clearFocus()
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        if (inputMethodManager == null) {
            inputMethodManager = BaseApplication.getApplication().
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        }
        inputMethodManager?.showSoftInput(editText, 0)
    }

    private val focusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            focused = true
            bindEditText(v as EditText) // 绑定到指定editText
        }
    }

    private fun bindEditText(editText: EditText) {
        editTextRef?.clear()
        editTextRef = WeakReference(editText)
    }

    private fun refreshText(editText: EditText, inputText: String) {
        if (textChangeEnabled) {
            textChangeEnabled = false
            val matcher = atPattern.matcher(inputText)
            val selection = editText.selectionStart
            // One match anywhere rebuilds the whole text with spanStyle, which colours every
            // mention.
            if (matcher.find()) {
                editText.setText(LinkTextBuilder.create(editText.context, inputText)
                        .addLink(spanStyle) // @ 样式定义
                        .setAutoLink(false)
                        .build()
                )
                // The selection is read before setText moves the cursor, and it is clamped to the
                // new length before being restored.
                editText.setSelection(Math.min(selection, inputText.length))
                highlightApplied = false
            } else if (!highlightApplied) {
                // A black span over the whole text replaces earlier mention colouring once the
                // last mention is gone.
                val atSpan = LinkSpan("")
                atSpan.setRange(LinkRange(0, inputText.length))
                atSpan.setTextColor(editText.context.resources.getColor(R.color.black))
                editText.setText(LinkTextBuilder.create(editText.context, inputText).addLink(atSpan).build())
                editText.setSelection(Math.min(selection, inputText.length))
                highlightApplied = true
            }
            textChangeEnabled = true
        }
    }

    companion object {
        private var atPattern = Pattern.compile("@([^\\s#:：@]+)")
        private var atFeedPattern = Pattern.compile("@([^\\t\\ \\f#:：@]+)")
        /**
         * One span instance is shared by every helper and returned by getSpanStyle.
         */
        private var spanStyle = LinkSpan(atPattern).apply {
            setTextColor(Color.parseColor("#FF6187C6"))
            setPressedTextColor(Color.parseColor("#FF6187C6"))
        }

        fun getAtPattern(): Pattern = atPattern
        fun getAtFeedPattern(): Pattern = atFeedPattern

        /**
         * 获取@ 默认高亮样式
         */
        fun getSpanStyle(): LinkSpan {
            return spanStyle
        }

        /**
         * 判断是否输入了@
         */
        fun isAtTyped(s: CharSequence, start: Int, before: Int, count: Int): Boolean {
            // True only for an insertion of exactly one character that replaced nothing; pasting
            // "@x" has count 2 and does not count.
            return s.isNotEmpty() && before == 0 && count == 1
                    && s[start] == '@'
        }

        /**
         * 判断是否输入了#
         */
        fun isSharpTyped(s: CharSequence, start: Int, before: Int, count: Int): Boolean {
            return s.isNotEmpty() && before == 0 && count == 1
                    && s[start] == '#'
        }
    }

    /**
     * Implemented by callers to react when '@' is typed, for example by opening friend selection.
     */
    interface AtInputListener {
        fun onAtInput()
    }

}
