package dorroria

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts [horizontal] pixels before and [vertical] pixels above every item but the first, so a list
 * gets even gaps between its items and none at its start.
 */
class ItemSpacingDecoration @JvmOverloads constructor(
    private val horizontal: Int = 0,
    private val vertical: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.set(horizontal, vertical, 0, 0)
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }
}
