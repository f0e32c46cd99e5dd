/*
 * Gives every RecyclerView item equal left and right insets and a top gap above every item but
 * adapter position 0.
 */
package decor

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.community.album.util.DeviceUtils

class FirstItemDecoration : RecyclerView.ItemDecoration() {
    private val topSpacing: Int
    private val sideSpacing: Int

    init {
        topSpacing = DeviceUtils.dpToPx(8f)
        sideSpacing = DeviceUtils.dpToPx(16f)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position, reported as -1, still gets the top gap.
        outRect.top = if (position == 0) 0 else topSpacing
        outRect.right = sideSpacing
        outRect.left = sideSpacing
    }
}
