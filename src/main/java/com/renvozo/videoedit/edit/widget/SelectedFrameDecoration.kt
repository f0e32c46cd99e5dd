/*
 * Draws a gradient rounded outline around the selected range of a frame strip, and adds a gap
 * after items flagged as the end of a group. getItemOffsets reads the VideoFrameAdapter data to
 * decide the spacing. onDrawOver asks a VideoFrameRecyclerView parent for the selected bounds and
 * strokes them on top of the children. Setting enabled to false hides only the outline, not the
 * spacing.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.adapter.VideoFrameAdapter

class SelectedFrameDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val spacing = ContextUtils2.dpToPx(context, 2f).toInt()
    private val bounds = RectF()

    // 边框
    private val strokeWidth = ContextUtils2.dpToPx(context, 2f)
    private val halfStroke = strokeWidth / 2
    /**
     * Inner radius is the 4dp outer rounding minus the 2dp stroke, which gives 2dp.
     */
    private val cornerRadius = ContextUtils2.dpToPx(context, 4f) - strokeWidth

    // 边框颜色
    private val blurColor = ContextCompat.getColor(context, R.color.colorSelectedBlur)
    private val blurLightColor = ContextCompat.getColor(context, R.color.colorSelectedBlurLight)
    private val pinkColor = ContextCompat.getColor(context, R.color.colorSelectedPink)
    private val gradientColors = intArrayOf(blurColor, blurLightColor, pinkColor)
    private val gradientPositions = floatArrayOf(0f, 0.39f, 1f)
    var enabled = true

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = this@SelectedFrameDecoration.strokeWidth
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val index = parent.getChildAdapterPosition(view)
        val showSpacing = (parent.adapter as? VideoFrameAdapter)?.run {
            // The final adapter item never gets a gap, even if it is flagged, so no spacing trails
            // the strip.
            index >= 0 && index < data.size - 1 && data[index].isLastItem
        } ?: false
        if (showSpacing) {
            outRect.set(0, 0, spacing, 0)
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        if (!enabled) return
        (parent as? VideoFrameRecyclerView)?.fillSelectedBounds(bounds)
        // A zero width means nothing is selected, so no outline is drawn.
        if (bounds.width() == 0f) return
        // A stroke is centred on its path, so insetting by half the stroke keeps the whole stroke
        // inside the selected area.
        bounds.left += halfStroke
        bounds.right -= halfStroke
        bounds.top += halfStroke
        bounds.bottom -= halfStroke
        // The gradient runs diagonally from top-left to bottom-right, with colour stops at 0, 0.39
        // and 1. It is rebuilt on each draw because the bounds can change.
        strokePaint.shader = LinearGradient(
            bounds.left, bounds.top, bounds.right, bounds.bottom,
            gradientColors, gradientPositions, Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint)
    }
}
