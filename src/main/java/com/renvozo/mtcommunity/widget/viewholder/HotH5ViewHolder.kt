/*
 * Binds a promoted H5 item into a card half the screen wide. bind first sizes the cover from its
 * own aspect ratio, then loads it through Glide with the caller's transformation, and finally sets
 * the ad tag.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.FeedStyle
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.HotH5Bean
import com.renvozo.util.ImageThumbnailUtils
import frame.GlideRequestsFactory
import display.DensityUtils

class HotH5ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var coverView: ImageView = itemView.findViewById(R.id.iv_cover)
    private val tagView: TextView = itemView.findViewById(R.id.tv_h5_tag)

    // Scales the cover to the item width, limited to between 16:9 and 9:16
    private fun clampHeight(height: Int, width: Float): Float {
        val itemWidth = getItemWidth()
        val maxHeight = itemWidth / 9.0f * 16
        val minHeight = itemWidth / 16.0f * 9
        // Example: with an item width of 504px and a cover 1000 wide by 500 high, calc = 500 /
        // 1000 * 504 = 252. That is below the minimum 504 / 16 * 9 = 283.5, so the method returns
        // 283.5.
        val calc = height / width * itemWidth
        return when {
            calc > maxHeight -> maxHeight
            calc < minHeight -> minHeight
            else -> calc
        }
    }

    private fun getItemWidth(): Float {
        // Half of the screen width minus 24dp, e.g. (1080 - 72) / 2 = 504px at a density of 3.
        return ((DensityUtils.getScreenWidth() - DensityUtils.dpToPx(24f)) / 2).toFloat()
    }

    private fun updateCoverHeight(height: Int, width: Int): Float {
        // A zero width or height falls back to a square of item width, which also avoids dividing
        // by zero.
        val realHeight = if (height == 0 || width == 0) {
            getItemWidth()
        } else {
            clampHeight(height, width.toFloat())
        }
        coverView.layoutParams.height = realHeight.toInt()
        return realHeight
    }

    fun bind(multiTransformation: MultiTransformation<Bitmap>, hotH5Bean: HotH5Bean) {

        // The height is set before the load starts, so the placeholder already fills the final
        // height.
        updateCoverHeight(hotH5Bean.cover_height, hotH5Bean.cover_width)
        val url = ImageThumbnailUtils.getBaseThumbnailUrl(hotH5Bean.cover_url)
        GlideRequestsFactory.with(itemView.context)
                .load(url)
                .transform(multiTransformation)
                .placeholder(FeedStyle.getPlaceholderResId())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(coverView)
        AdsItemHolder.applyAdTag(tagView, hotH5Bean.ad_type_txt, hotH5Bean.corner_mark, hotH5Bean.is_business_ad, false)
    }
}
