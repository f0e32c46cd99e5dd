/*
 * Binds each clip's 1-based index, rounded duration and cover image into a list cell. A video or
 * GIF clip with a positive start time shows its frame at that time. Any other clip loads its file
 * path as a bitmap. Typefaces are set once when a holder is created.
 */
package com.renvozo.videoedit.edit.adapter

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.datepicker.DateTimeUtils
import app.font.TypefaceLoader
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoClip
import frame.FrameDataModel
import frame.GlideRequestsFactory
import gifframe.GifFrameDataModel

class VideoCoverAdapter(private val context: Context, data: MutableList<VideoClip>) : BaseQuickAdapter<VideoClip, BaseViewHolder>(R.layout.item_video_cover, data) {
    private val typeface = TypefaceLoader.getTypefaceOrDefault("invite_font/DINAlternate-Bold.ttf")

    override fun convert(helper: BaseViewHolder, item: VideoClip) {
        // The index comes from the holder's adapter position, so it reflects the order as of the
        // last bind.
        helper.setText(R.id.tv_index, (helper.adapterPosition + 1).toString())
            .setText(R.id.tv_time, DateTimeUtils.formatDurationRounded(item.durationMs, false, true))
        val ivCover = helper.getView<ImageView>(R.id.iv)
        // Clips starting at 0 ms, and clips that are neither video nor GIF, load the file path
        // directly.
        if ((item.isVideoFile || item.isGif) && item.startAtMs > 0) {
            val model = if (item.isVideoFile) {
                FrameDataModel(item.originalFilePath, item.startAtMs)
            } else {
                GifFrameDataModel(item.originalFilePath, item.startAtMs)
            }
            GlideRequestsFactory.with(ivCover)
                .load(model)
                .placeholder(R.drawable.shape_video_edit_filter_place_bg)
                .into(ivCover)

        } else {
            GlideRequestsFactory.with(ivCover)
                .asBitmap()
                .load(item.originalFilePath)
                .placeholder(R.drawable.shape_video_edit_filter_place_bg)
                .into(ivCover)
        }
        // Behind the image, GIF cells get white and all other cells black.
        if (item.isGif) {
            ivCover.setBackgroundColor(Color.WHITE)
        } else {
            ivCover.setBackgroundColor(Color.BLACK)
        }
    }

    /**
     * Setting the typeface here rather than in convert runs it once per holder instead of on every
     * rebind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        val tvIndex = holder.itemView.findViewById<TextView>(R.id.tv_index)
        tvIndex.typeface = typeface
        val tvTime = holder.itemView.findViewById<TextView>(R.id.tv_time)
        tvTime.typeface = typeface
        return holder
    }
}
