/*
 * getItemOffsets reserves space below each row that qualifies, and onDraw paints a light gray bar
 * into that space. Both ask hasDivider, so the reserved space and the drawing always agree.
 */
package common

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A thin divider under each row of a message or user list, none under the adapter's last row.
 */
class ReceiveItemDecoration(private val adapter: RecyclerView.Adapter<*>) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = Color.parseColor("#FFEEEEEE") }

    /**
     * Half a density-independent pixel, rounded down, but never under one pixel: density 3.0 gives
     * 1.5, so 1, and density 1.0 gives 0, raised to 1.
     */
    private fun dividerHeight(view: View): Int = maxOf(1, (view.resources.displayMetrics.density * 0.5f).toInt())

    private fun hasDivider(parent: RecyclerView, view: View): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // A view without an adapter position gets no divider; with 5 items, positions 0 to 3 get
        // one and position 4 does not.
        return position != RecyclerView.NO_POSITION && position < adapter.itemCount - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (hasDivider(parent, view)) dividerHeight(view) else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (hasDivider(parent, child)) {
                val top = child.bottom.toFloat()
                // The bar spans the list's width inside its horizontal padding, from the child's
                // bottom edge down by the divider height.
                c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), top + dividerHeight(child), paint)
            }
        }
    }
}
