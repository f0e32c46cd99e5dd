/*
 * Sets and reads a TextView's text unchanged through emoji-named accessors, without turning codes
 * into spans.
 */
package com.renvozo.mtcommunity.emoji.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class EmojTextView(context: Context, attr: AttributeSet?) : TextView(context, attr) {

    fun setEmojiText(codeText: CharSequence) {
        text = codeText
    }

    val emojText: String
        get() = text.toString()
}
