/*
 * Draws text with an outline by running TextView's drawing twice: first with the paint set to
 * stroke and TextView's own current colour set to strokeColor, then with fill and the stored text
 * colour. The colour is swapped by writing the superclass field mCurTextColor through reflection.
 * If that field is not found, both passes use TextView's normal colour.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView
import java.lang.reflect.Field

/**
 * 描边效果的textView
 */
class StrokeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    TextView(context, attrs, defStyle) {
    var strokeWidth = 1f
    var strokeColor = Color.BLACK
    /**
     * Fill colour for the second pass, kept up to date by setTextColor.
     */
    private var currentTextColor: Int? = Color.WHITE
    private var curTextColorField: Field? = null

    init {
        currentTextColor = textColors?.getColorForState(drawableState, Color.WHITE) ?: currentTextColor
        try {
            curTextColorField =
                StrokeTextView::class.java.superclass?.getDeclaredField("mCurTextColor")
            curTextColorField?.isAccessible = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDraw(canvas: Canvas) {
        paint.run {
            style = Paint.Style.STROKE
            strokeWidth = this@StrokeTextView.strokeWidth
            // Inside run, strokeWidth refers to the paint, so the view's value needs an explicit
            // label.
            curTextColorField?.set(this@StrokeTextView, strokeColor)
        }
        super.onDraw(canvas)
        paint.style = Paint.Style.FILL
        curTextColorField?.set(this, currentTextColor)
        super.onDraw(canvas)
    }

    override fun setTextColor(colors: ColorStateList?) {
        currentTextColor = colors?.getColorForState(drawableState, currentTextColor ?: Color.WHITE)
        super.setTextColor(colors)
    }
}
