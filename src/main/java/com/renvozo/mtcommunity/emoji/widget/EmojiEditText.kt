/*
 * Extends EditText so callers can simulate the delete key and most IME actions are forced to Done.
 * When a selection that is exactly one bracket overlaps image spans, those spans are deleted whole
 * along with their text. After a paste, the field's content is set again as a plain string, which
 * drops its spans, and the cursor moves to the end.
 */
package com.renvozo.mtcommunity.emoji.widget

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import logging.Logger2

class EmojiEditText(context: Context, attr: AttributeSet?) : EditText(context, attr) {
    private val deviceId = 0
    private val DELETE_KEY_CODE = KeyEvent.KEYCODE_DEL
    /**
     * Created once and reused by sendDeleteKey, which creates it again if it is null.
     */
    private var deleteKeyEvent: KeyEvent? = KeyEvent(deviceId, DELETE_KEY_CODE)

    companion object {
        private const val TAG = "EmojiEditText"
    }

    /**
     * Calls this view's own onKeyDown directly rather than going through the input system, so the
     * span handling below applies.
     */
    fun sendDeleteKey() {
        if (deleteKeyEvent == null) {
            deleteKeyEvent = KeyEvent(deviceId, DELETE_KEY_CODE)
        }
        deleteKeyEvent?.let { onKeyDown(KeyEvent.KEYCODE_DEL, it) }
    }

    fun setCodeText(codeText: String) {
            setText(codeText)
    }

    fun getEmojText(): String {
        return text.toString()
    }

    fun setEmojText(codeText: String) {
            setText(codeText)
    }


    val textLength: Int
        get() = text.length

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        val conn = super.onCreateInputConnection(outAttrs)
        // Keeps only the action bits of imeOptions.
        val imeActions = outAttrs.imeOptions and EditorInfo.IME_MASK_ACTION
        if (imeActions != EditorInfo.IME_ACTION_SEND && imeActions and EditorInfo.IME_ACTION_DONE != 0) {// 除 IME_ACTION_SEND 外，将输入法动作替换为 IME_ACTION_DONE
            // xor clears the current action bits and or then sets DONE. SEARCH (3) masked with
            // DONE (6) gives 2, which is non-zero, so it is replaced; NONE (1) and unspecified (0)
            // give 0 and stay as they are.
            outAttrs.imeOptions = outAttrs.imeOptions xor imeActions or EditorInfo.IME_ACTION_DONE
        }
        return conn
    }

    /**
     * Only a non-empty selection that contains ImageSpans and whose text is exactly "[" or "]"
     * gets special handling. Each such span is removed together with its text, and the key is
     * consumed. Every other case falls through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DEL -> {
                val editable: Editable = editableText
                        ?: return super.onKeyDown(keyCode, event)
                val start = selectionStart
                val end = selectionEnd
                if (start == end) {
                    return super.onKeyDown(keyCode, event)
                }
                val imageSpans = editable.getSpans(start, end, ImageSpan::class.java)
                        ?: return super.onKeyDown(keyCode, event)
                Logger2.log(TAG, "imageSpans length is ${imageSpans.size}")
                if (imageSpans.isEmpty()) {
                    return super.onKeyDown(keyCode, event)
                }
                val beforeDeletion = editable.subSequence(start, end).toString()
                Logger2.log(TAG, "beforeDelete->$beforeDeletion")
                if (beforeDeletion == "[" || beforeDeletion == "]") {
                    imageSpans.forEach {
                        val spanStart = editable.getSpanStart(it)
                        val spanEnd = editable.getSpanEnd(it)
                        editable.removeSpan(it)
                        // A span whose start equals its end covers no text, so only the span
                        // itself is removed.
                        if (spanStart != spanEnd) {
                            editable.delete(spanStart, spanEnd)
                        }
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * An IndexOutOfBoundsException from the base context-menu handling is printed and reported as
     * not consumed.
     */
    override fun onTextContextMenuItem(id: Int): Boolean {
        var consumed: Boolean
        try {
            consumed = super.onTextContextMenuItem(id)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            return false
        }

        // This step runs after a successful paste into non-empty text.
        if (consumed && id == android.R.id.paste && !TextUtils.isEmpty(text)) {
            setCodeText(text.toString())
            setSelection(textLength)
        }
        return consumed
    }

}
