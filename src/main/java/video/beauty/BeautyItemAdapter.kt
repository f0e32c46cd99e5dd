/*
 * Shows a fixed list of VideoEditBeautyEntity items as icon-text rows. Each icon is colored by the
 * entity's isSelect flag, and a dot shows when isEdit is set. A tap recolors the tapped icon at
 * once and hands its position and entity to the optional listener. The adapter itself never
 * changes isSelect, so other rows change color only when they are rebound with updated data.
 */
package video.beauty

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.library.uxkit.widget.icon.IconTextView
import com.renvozo.meitupic.meltenor.core.entities.VideoEditBeautyEntity
import com.renvozo.videoedit.R

/**
 * 美颜适配器
 */
class BeautyItemAdapter(
    private val mContext: Context?,
    private val itemDataList: List<VideoEditBeautyEntity>,
    private val listener: OnBeautyClickListener?
) : androidx.recyclerview.widget.RecyclerView.Adapter<BeautyItemAdapter.BeautyViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        // A single constant view type, so every row shares one holder layout.
        return 1
    }

    override fun getItemCount(): Int {
        return itemDataList.size
    }

    override fun onBindViewHolder(holder: BeautyViewHolder, position: Int) {
        val entity = itemDataList[position]
        holder.textView.text = entity.beautyName
        holder.textView.setIconText(entity.beautyIcon)
        if (entity.isSelect) {
            holder.textView.setIconColor(mContext?.resources?.getColorStateList(R.color.video_edit_point_color))
        } else {
            holder.textView.setIconColor(mContext?.resources?.getColorStateList(R.color.sb__text_color))
        }
        // Each bind replaces the previous click listener, so a recycled row keeps only one
        // handler.
        holder.textView.setOnClickListener { handleItemClick(holder, position, it) }
        if (itemDataList[position].isEdit) {
            holder.pointView.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the dot's space, so the text does not shift when
            // the edit flag changes.
            holder.pointView.visibility = View.INVISIBLE
        }
    }

    private fun handleItemClick(holder: BeautyViewHolder, position: Int, view: View) {
        holder.textView.setIconColor(mContext?.resources?.getColorStateList(R.color.video_edit_point_color))
        listener?.onItemClick(position, itemDataList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeautyViewHolder {
        val itemView: View = LayoutInflater.from(mContext).inflate(R.layout.item_video_beauty, parent, false)
        return BeautyViewHolder(itemView)
    }

    interface OnBeautyClickListener {
        fun onItemClick(position: Int, entity: VideoEditBeautyEntity)
    }

    inner class BeautyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: IconTextView = itemView.findViewById(R.id.tv_beauty)
        val pointView: View = itemView.findViewById(R.id.v_point_cancas)
    }

}
