/*
 * A grid adapter that shows each emoji string of one page as a TextView cell. It sizes the cell
 * height from the parent grid when the grid has been measured, and otherwise from itemHeight.
 */
package community.emoji

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.renvozo.mtcommunity.R
import model.pair.EmojiPageBean

class KeyboardGridAdapter(private val context: Context, private val data: EmojiPageBean?, private var itemHeight: Int) : BaseAdapter() {

    /**
     * Changing the height triggers a redraw so the visible cells take the new size.
     */
    fun setItemHeight(height: Int) {
        this.itemHeight = height
        notifyDataSetChanged()
    }

    override fun getCount(): Int = if (data?.emojis == null) 0 else data?.emojis?.size ?: 0

    /**
     * Returns the position, not the emoji string; callers must look up the text from the page data
     * themselves.
     */
    override fun getItem(position: Int): Any = position

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.community_keyboard_grid_item, parent, false)
        // Once the grid is measured, four rows fill its height; for example, 600 gives 150 per
        // cell. Before that, the fallback height is used.
        if (parent.height > 0) {
            view.layoutParams.height = parent.height / 4
        } else {
            view.layoutParams.height = itemHeight
        }
        (view as TextView).text = data?.emojis?.get(position) ?: ""
        return view
    }
}
