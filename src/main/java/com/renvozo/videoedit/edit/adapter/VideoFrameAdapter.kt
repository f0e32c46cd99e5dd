/*
 * Lays out one timeline cell per VideoFrameData, each as wide as its frameWidth. A RoundRectMask
 * over the image rounds the corners selected by the item's first and last flags. The gravity of
 * the mask and the image flips between a first cell and the other cells. Video and GIF cells show
 * the frame at frameClipTime, with the clip's file loaded as a thumbnail meanwhile; other clips
 * show their file.
 */
package com.renvozo.videoedit.edit.adapter

import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.renvozo.videoedit.R
import com.renvozo.view.RoundRectMask
import app.video.timeline.VideoFrameData
import frame.FrameDataModel
import frame.GlideRequestsFactory
import gifframe.GifFrameDataModel

class VideoFrameAdapter(data: MutableList<VideoFrameData>, private val defaultWidth: Int) : BaseQuickAdapter<VideoFrameData, BaseViewHolder>(R.layout.item_video_frame, data) {
    override fun convert(helper: BaseViewHolder, item: VideoFrameData) {
        val ivFrame = helper.getView<ImageView>(R.id.iv)
        // The layout params are edited in place, so the cell width follows frameWidth on every
        // bind.
        helper.itemView.layoutParams.width = item.frameWidth
        val ivMask = helper.getView<RoundRectMask>(R.id.mask)
        ivMask.setCornerRadiusDp(4f)
        ivMask.setRoundCorners(item.isFirstItem, item.isLastItem, item.isFirstItem, item.isLastItem)
        val layoutParamsMask = ivMask.layoutParams as FrameLayout.LayoutParams
        val layoutParamsFrame = ivFrame.layoutParams as FrameLayout.LayoutParams
        // First cells pin the mask left and the image right; every other cell does the reverse.
        layoutParamsMask.gravity = if (item.isFirstItem) Gravity.LEFT else Gravity.RIGHT
        layoutParamsFrame.gravity = if (item.isFirstItem) Gravity.RIGHT else Gravity.LEFT

        // A cell that is both first and last spans its mask across the whole cell and shifts the
        // image left by offsetX. For example, offsetX 30 gives marginStart -30.
        if (item.isFirstItem && item.isLastItem) {
            layoutParamsMask.width = item.frameWidth
            layoutParamsFrame.gravity = Gravity.LEFT
            layoutParamsFrame.marginStart = -item.offsetX
        } else {
            // Other cells reset the margin, so a recycled holder does not keep a shift from an
            // earlier bind.
            layoutParamsMask.width = defaultWidth
            layoutParamsFrame.marginStart = 0
        }

        if (item.videoClip.isGif) {
            ivFrame.setBackgroundColor(Color.WHITE)
        }else{
            ivFrame.setBackgroundColor(Color.BLACK)
        }
        if (item.videoClip.isVideoFile) {
            // The thumbnail shows the file decoded as a bitmap while the exact frame at
            // frameClipTime loads.
            Glide.with(ivFrame).asBitmap().load(FrameDataModel(item.videoClip.originalFilePath, item.frameClipTime))
                .thumbnail(GlideRequestsFactory.with(ivFrame).asBitmap().load(item.videoClip.originalFilePath))
                .into(ivFrame)
        } else if (item.videoClip.isGif) {
            Glide.with(ivFrame).asBitmap().load(GifFrameDataModel(item.videoClip.originalFilePath, item.frameClipTime))
                .thumbnail(GlideRequestsFactory.with(ivFrame).asBitmap().load(item.videoClip.originalFilePath))
                .into(ivFrame)
        } else {
            GlideRequestsFactory.with(ivFrame.context).load(item.videoClip.originalFilePath).into(ivFrame)
        }
    }
}
