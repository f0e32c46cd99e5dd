/*
 * Binds clip covers as square cells for a drag-to-sort and drag-to-delete list, acting as the
 * SortDeleteListener that the drag callback drives. Starting a drag shows dragItemView, which is
 * filled by binding the dragged clip into dragHolder. Moves and deletions change data with
 * item-level notifications. Clearing the drag hides the copy and rebinds every cell, so the index
 * labels follow the new order. Each cover loads a frame at the clip's start time when one is set,
 * and otherwise loads the file itself.
 */
package com.renvozo.videoedit.edit.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.datepicker.DateTimeUtils
import app.font.TypefaceLoader
import com.bumptech.glide.load.DecodeFormat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ContextUtils
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.listener.SortDeleteDragCallback.SortDeleteListener
import frame.FrameDataModel
import frame.GlideRequestsFactory
import gifframe.GifFrameDataModel

open class SortDeleteCoverAdapter(context: Context, data: MutableList<VideoClip>, private val dragItemView: View) : BaseQuickAdapter<VideoClip, BaseViewHolder>(R.layout.item_video_cover_sort, data), SortDeleteListener {

    private val typeface = TypefaceLoader.getTypefaceOrDefault("invite_font/DINAlternate-Bold.ttf")
    /**
     * Holder for the floating copy. It is not attached to the RecyclerView, so its typefaces are
     * set once here.
     */
    private val dragHolder = BaseViewHolder(dragItemView).apply {
        (this.itemView.findViewById<TextView>(R.id.tv_index)).typeface = typeface
        (this.itemView.findViewById<TextView>(R.id.tv_time)).typeface = typeface
    }
    /**
     * Five cells span the screen width less 64dp. For example, 1080px wide at density 3 gives
     * (1080 - 192) / 5 = 177px per side, with the integer division dropping the remainder.
     */
    private val coverSize = (ContextUtils.getScreenWidth(context) - ContextUtils.dpToPx(context, 64f)).toInt() / 5


    override fun setSortMode(sortMode: Boolean) {

    }

    override fun setDeleteAreaActive(active: Boolean) {

    }

    override fun swapItems(fromPosition: Int, toPosition: Int) {
        // Removing and then inserting shifts the items in between. For example, [A, B, C] moved
        // from 0 to 2 becomes [B, C, A].
        data.removeAt(fromPosition).also { data.add(toPosition, it) }
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onDragStarted(holder: RecyclerView.ViewHolder) {
        PugLog.recordLevel1Format("Kim", "onItemSelected : ${holder.adapterPosition}")
        dragItemView.isVisible = true
        // dragHolder is not attached to a RecyclerView, so its adapterPosition is NO_POSITION and
        // convert would label it 0. The next line replaces that label with the dragged cell's
        // 1-based position.
        this.data.getOrNull(holder.adapterPosition)?.let { convert(dragHolder, it) }
        dragHolder.setText(R.id.tv_index, (holder.adapterPosition + 1).toString())
    }

    override fun deleteItem(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onDragCleared(holder: RecyclerView.ViewHolder) {
        PugLog.recordLevel1Format("Kim", "onItemClearSelected : ${holder.adapterPosition}")
        dragItemView.isVisible = false
        if (holder is BaseViewHolder) {
            // Notifying while the RecyclerView computes layout throws IllegalStateException, so
            // the refresh is posted to run after the current pass.
            if (recyclerView.isComputingLayout) {
                recyclerView.post { notifyDataSetChanged() }
            } else {
                // A full rebind is needed because notifyItemMoved and notifyItemRemoved do not
                // rebind the cells whose tv_index labels are now stale.
                notifyDataSetChanged()
            }
        }
    }

    override fun canDeleteItem(position: Int): Boolean {
        // At least one clip must remain, so a list of one clip cannot be emptied, and positions
        // outside the list are rejected.
        return getData().size > 1 && position >= 0 && position < getData().size
    }

    override fun canMoveItem(position: Int): Boolean {
        return position in 0 until itemCount
    }

    override fun convert(helper: BaseViewHolder, item: VideoClip) {
        helper.itemView.isVisible = true
        helper.setText(R.id.tv_index, (helper.adapterPosition + 1).toString())
            .setText(R.id.tv_time, DateTimeUtils.formatDurationRounded(item.durationMs, false, true))
        val ivPreview = helper.getView<ImageView>(R.id.iv)
        // A clip starting at 0 ms, or one that is neither a video nor a GIF, takes the plain load
        // path below.
        if ((item.isVideoFile || item.isGif) && item.startAtMs > 0) {
            val model = if (item.isVideoFile) {
                FrameDataModel(item.originalFilePath, item.startAtMs)
            } else {
                GifFrameDataModel(item.originalFilePath, item.startAtMs)
            }
            // override(coverSize) decodes the frame at cell size.
            GlideRequestsFactory.with(ivPreview)
                .load(model)
                .placeholder(R.drawable.shape_video_edit_filter_place_bg)
                .override(coverSize)
                .into(ivPreview)
        } else {
            // The plain path decodes a bitmap in RGB_565, which uses two bytes per pixel and no
            // alpha, at cell size.
            GlideRequestsFactory.with(ivPreview.context)
                .asBitmap()
                .load(item.originalFilePath)
                .format(DecodeFormat.PREFER_RGB_565)
                .placeholder(R.drawable.shape_video_edit_filter_place_bg)
                .override(coverSize)
                .into(ivPreview)
        }
        // GIF covers get a white backing and all other covers black.
        if (item.isGif) {
            ivPreview.setBackgroundColor(Color.WHITE)
        } else {
            ivPreview.setBackgroundColor(Color.BLACK)
        }
    }

    /**
     * Cells are forced square at coverSize, and the typefaces are set once per holder instead of
     * on every bind.
     */
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder = super.onCreateDefViewHolder(parent, viewType)
        val layoutParams = holder.itemView.layoutParams
        layoutParams.width = coverSize
        layoutParams.height = coverSize
        holder.itemView.layoutParams = layoutParams
        holder.itemView.findViewById<TextView>(R.id.tv_index).typeface = typeface
        holder.itemView.findViewById<TextView>(R.id.tv_time).typeface = typeface
        return holder
    }

}
