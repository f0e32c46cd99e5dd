/*
 * Fills its full bounds with a single paint. The rectangle is rebuilt on every size change, and
 * onDraw draws it.
 */
package com.renvozo.mtcommunity.homepager.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class TabBackground : View {
    private var paint: Paint? = null
    private var rect: Rect? = null

    private var color = 0

    /**
     * Only the AttributeSet constructors exist, so the view has to be created from layout
     * inflation.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initPaint()
    }

    private fun initPaint() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint!!.color = color
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(rect!!, paint!!)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // onDraw unwraps this with !!, so it must be set by a size change before the first draw.
        rect = Rect(0, 0, w, h)
    }
}
