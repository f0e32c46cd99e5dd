/*
 * Shows TimelineSegment items as tags, either as an image or as text, and uses each segment's
 * index as its view type. onCreateViewHolder inflates the image layout for type 2 and the text
 * layout for every other type, then registers the adapter itself as the click listener on each
 * item view. onClick forwards the tapped view to whatever listener setOnItemClickListener stored.
 * setSelectedItem only records a segment, and onBindViewHolder compares each row against it by
 * identity to show or hide the selection marker.
 */
package videoedit.clip.select

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.renvozo.library.glide.MyAppGlideModule
import com.renvozo.videoedit.R
import com.renvozo.view.RoundImageView
import com.renvozo.view.RoundTextView
import app.video.timeline.TimelineSegment
import storage.StorageUtil

class TagAdapter(private val context: Context, private val data: List<TimelineSegment>) :
    RecyclerView.Adapter<BaseViewHolder>(), View.OnClickListener {
    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        // The type comes straight from the data, for example a segment with index 2 gets the image
        // layout.
        return data[position].index
    }

    private var itemClickListener: View.OnClickListener? = null
    /**
     * Compared by reference, so an equal but different segment object stays unmarked.
     */
    private var selectedItem: TimelineSegment? = null

    fun setOnItemClickListener(onItemClickListener: View.OnClickListener?) {
        this.itemClickListener = onItemClickListener
    }

    /**
     * No rows are refreshed here, so the marker changes only when rows are next rebound.
     */
    fun setSelectedItem(item: TimelineSegment?) {
        this.selectedItem = item
    }

    override fun onClick(v: View?) {
        if (v == null) return
        // The listener receives the item view itself, not a position or segment, so it must work
        // out which item was tapped.
        itemClickListener?.onClick(v)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = data[position]
        holder.itemView.findViewById<View>(R.id.selectView)
            .setVisibility(if (selectedItem === item) View.VISIBLE else View.GONE)
        // View type 2 shows an image, every other type shows text.
        if (getItemViewType(position) == 2) {
            val view: RoundImageView? =
                holder.itemView.findViewById<RoundImageView>(R.id.iv)
            if (view != null) {
                view.setBackgroundColor(item.color)
                var uri: String? = null
                // Network URLs and paths under external storage are loaded as they are. Any other
                // string, for example "tags/a.png", is passed through withAssetPrefix first.
                if (URLUtil.isNetworkUrl(item.content)) {
                    uri = item.content
                } else if (!item.content.startsWith(StorageUtil.getExternalStorageDirectory())) {
                    // Local paths outside external storage get the Glide module's prefix.
                    uri = MyAppGlideModule.withAssetPrefix(item.content)
                } else {
                    uri = item.content
                }
                Glide.with(view).load(uri).into(view)
            }
        } else {
            val view: RoundTextView? =
                holder.itemView.findViewById<RoundTextView>(R.id.tv)
            if (view != null) {
                view.setBackgroundColor(item.color)
                // Text tags display the raw content string on the segment's color.
                view.setText(item.content)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val resId = if (viewType == 2) R.layout.item_tag_img else R.layout.item_tag_text
        val itemView = LayoutInflater.from(context).inflate(resId, parent, false)
        // The same adapter instance handles clicks for every row.
        itemView.setOnClickListener(this)
        return BaseViewHolder(itemView)
    }
}
