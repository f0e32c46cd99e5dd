package span

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * Marks runs of a TextView's current text: each added option marks its text's first matchCount
 * occurrences, coloured, with the pressed colour behind while touched, a tap going to its click
 * listener and a long press to its long-click listener.
 */
class SpanBuilder private constructor(private val textView: TextView) {

    private var matchCount = 1
    private val options = ArrayList<SpanOptions>()

    fun matchCount(count: Int) = apply { matchCount = count }

    fun addSpans(spans: List<SpanOptions>) = apply { options.addAll(spans) }

    fun addSpan(span: SpanOptions) = apply { options.add(span) }

    fun build() {
        val text = SpannableString(textView.text)
        val plain = text.toString()
        for (option in options) {
            val target = option.text
            if (target.isNullOrEmpty()) continue
            var from = 0
            var found = 0
            while (found < matchCount) {
                val start = plain.indexOf(target, from)
                if (start < 0) break
                text.setSpan(TouchSpan(option, target), start, start + target.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                from = start + target.length
                found++
            }
        }
        textView.text = text
        textView.movementMethod = TouchMovementMethod
    }

    private class TouchSpan(val option: SpanOptions, val text: String) : ClickableSpan() {
        var pressed = false
        var longPressed = false

        override fun onClick(widget: View) {
            option.clickListener?.onClick(text)
        }

        override fun updateDrawState(paint: TextPaint) {
            paint.color = option.textColor
            paint.bgColor = if (pressed) option.pressedColor else 0
            paint.isUnderlineText = false
        }
    }

    /** Taps and long presses on the marked runs; the tap is skipped after a long press. */
    private object TouchMovementMethod : LinkMovementMethod() {
        private var touched: TouchSpan? = null
        private var longPress: Runnable? = null

        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            val span = spanAt(widget, buffer, event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    release(widget)
                    if (span == null) return false
                    touched = span
                    span.pressed = true
                    span.longPressed = false
                    longPress = Runnable {
                        span.longPressed = true
                        span.option.longClickListener?.onLongClick(span.text)
                    }.also { widget.postDelayed(it, ViewConfiguration.getLongPressTimeout().toLong()) }
                    widget.invalidate()
                    return true
                }
                MotionEvent.ACTION_MOVE -> if (span !== touched) release(widget)
                MotionEvent.ACTION_UP -> {
                    val pressed = touched
                    release(widget)
                    if (pressed != null && pressed === span && !pressed.longPressed) pressed.onClick(widget)
                    return pressed != null
                }
                MotionEvent.ACTION_CANCEL -> release(widget)
            }
            return touched != null
        }

        private fun release(widget: TextView) {
            longPress?.let { widget.removeCallbacks(it) }
            longPress = null
            touched?.pressed = false
            touched = null
            widget.invalidate()
        }

        private fun spanAt(widget: TextView, buffer: Spannable, event: MotionEvent): TouchSpan? {
            val layout = widget.layout ?: return null
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val line = layout.getLineForVertical(y)
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())
            return buffer.getSpans(offset, offset, TouchSpan::class.java).firstOrNull()
        }
    }

    companion object {
        fun from(textView: TextView) = SpanBuilder(textView)
    }
}
