/*
 * Draws a vertical column of strings, one per equal-height slot stacked from the top, and maps
 * touches on the column to a slot index. Slot height is the view height divided by the number of
 * strings, capped at 20dp. onDraw and onTouchEvent compute it the same way, so touches line up
 * with what is drawn. The listener hears of a string each time a move or up event lands in a
 * different slot. Nothing is drawn or handled until setLetterList supplies the list.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.renvozo.mtcommunity.R
import kotlin.math.min
import display.DensityUtils

/**
 * 侧边字母栏
 */
class SideBar : View {
    private var letterChangedListener: OnLetterChangedListener? = null
    private var letters: List<String>? = null
    private var paint: Paint? = null

    private var currentIndex = -1

    /**
     * Cap on the slot height; with few strings the column stays packed at the top instead of
     * spreading over the whole view.
     */
    private val maxLetterHeight = DensityUtils.dp2px(20f).toFloat()

    interface OnLetterChangedListener {
        fun onLetterChanged(letter: String)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        val color = context.resources.getColor(R.color.color_b4b5b6)
        // Converts the 10dp size to pixels with rounding, e.g. density 2.75 gives 27.5 + 0.5 = 28.
        val textSizeValue = (context.resources.displayMetrics.density * textSizeDp + 0.5f).toInt()
        setPaint(color, textSizeValue)
    }

    private fun setPaint(color: Int, textSizeValue: Int) {
        paint = Paint(Paint.FAKE_BOLD_TEXT_FLAG).apply {
            this.color = color
            typeface = Typeface.DEFAULT
            isAntiAlias = true
            textSize = textSizeValue.toFloat()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (letters != null) {
            val viewWidth = width
            val viewHeight = height.toFloat()
            // For example, a height of 600 px with 26 strings gives 23.08 per slot unless the cap
            // is smaller. An empty list divides by zero into infinity, so the cap is used and the
            // loop draws nothing.
            val availableSpace = min(viewHeight / letters!!.size, maxLetterHeight)
            for (i in letters!!.indices) {
                val currentLetter = letters!![i]
                val lettersWidth = paint!!.measureText(currentLetter)
                val xPos = (viewWidth - lettersWidth) / 2
                // The baseline is the slot's bottom raised by half the string's measured width:
                // slot 2 at 23 px with width 12 gives 69 - 6 = 63.
                val yPos = (i * availableSpace + availableSpace - lettersWidth / 2)
                canvas.drawText(currentLetter, xPos, yPos, paint!!)
            }
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (letters == null) {
            return super.onTouchEvent(ev)
        }

        val actionCode = ev.action
        val viewHeight = height.toFloat()
        val availableSpace = min(viewHeight / letters!!.size, maxLetterHeight)

        when (actionCode) {
            // A down event only clears the selection, so the first string is reported on the next
            // move or up, even for a tap that does not move.
            MotionEvent.ACTION_DOWN -> currentIndex = -1
            MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                // Touches at or above the top edge are ignored; e.g. y 100 with 23.08 px slots
                // selects index 4.
                if (ev.y > 0) {
                    var location = (ev.y / availableSpace).toInt()
                    // Below the last slot the event is still consumed, but nothing is selected.
                    if (location >= letters!!.size) {
                        return true
                    }

                    // Moving within the same slot reports nothing more.
                    if (currentIndex != location) {
                        currentIndex = location
                        letterChangedListener?.onLetterChanged(letters!![currentIndex])
                    }
                }
            }
        }
        // Consuming every event, including the down, keeps the rest of the gesture coming to this
        // view.
        return true
    }

    fun setLetterList(letterList: List<String>) {
        letters = letterList
        // Cleared so the first touch on the new list is always reported.
        currentIndex = -1
        invalidate()
    }

    fun setOnTouchingLetterChangedListener(onTouchingLetterChangedListener: OnLetterChangedListener) {
        this.letterChangedListener = onTouchingLetterChangedListener
    }

    companion object {
        private const val textSizeDp = 10f
    }
}
