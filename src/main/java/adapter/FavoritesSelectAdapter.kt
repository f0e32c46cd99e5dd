/*
 * Keeps its own list of favorites folders. setData replaces that list and redraws every row.
 * onBindViewHolder fills each row from the list and hooks the row's tap to the listener saved by
 * setOnItemClickListener. Because the listener is read only when a tap happens, it can be set
 * before or after the data.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FavoritesBean

/**
 * The favorites folders to pick from in the select dialog: each cell shows the folder's first
 * thumb and its name, in light or dark colours; a tap hands the folder to the click listener.
 */
class FavoritesSelectAdapter(private val context: Context, private val blackMode: Boolean) :
    RecyclerView.Adapter<FavoritesSelectAdapter.Holder>() {

    /**
     * This holds a separate list, so later changes to the list passed to setData do not reach the
     * rows until setData is called again.
     */
    private val items = ArrayList<FavoritesBean>()
    private var onItemClick: ((FavoritesBean?) -> Unit)? = null

    fun setData(data: MutableList<FavoritesBean>?) {
        items.clear()
        // A null list leaves the adapter empty.
        data?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (FavoritesBean?) -> Unit) {
        onItemClick = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.community_item_favorites_select, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = items[position]
        holder.nameView.text = bean.name
        holder.nameView.setTextColor(ContextCompat.getColor(context, if (blackMode) R.color.color_a2a7ae else R.color.color444648))
        // Only the first thumb is used. A null or empty thumbs list goes to the else branch.
        val thumb = bean.thumbs?.firstOrNull()
        if (thumb != null) {
            Glide.with(holder.coverView).load(thumb).into(holder.coverView)
        } else {
            // Clearing the image stops a reused row from still showing the previous folder's
            // cover.
            holder.coverView.setImageDrawable(null)
        }
        // The position is read when the tap happens, not when the row is bound, so a moved row
        // reports its current folder. If the row is no longer in the adapter (position -1),
        // getOrNull gives null and the listener receives null.
        holder.itemView.setOnClickListener { onItemClick?.invoke(items.getOrNull(holder.adapterPosition)) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val coverView: ImageView = view.findViewById(R.id.iv_cover)
        val nameView: TextView = view.findViewById(R.id.tv_name)
    }
}
