/*
 * Binds one media cell in a three-column grid. It loads a thumbnail sized to one column into the
 * square image view with a cross-fade, and shows the video mark only when the media type is 2. The
 * column size is worked out once, in the companion, from the shorter screen side, and every holder
 * shares it.
 */
package com.renvozo.community.album.ui.detail.viewholder

import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.renvozo.community.album.R
import com.renvozo.community.album.base.util.ImageUtils
import com.renvozo.community.album.ui.detail.ThreeColumnMediaWrapper
import com.renvozo.community.album.util.DeviceUtils
import com.renvozo.mtcommunity.widget.SquareImageView
import com.renvozo.community.album.widget.recyclerview.RecyclerBaseHolder
import math.MathUtils2

/**
 * Media show which column is three in detail feed list.
 */
open class DetailFeedThreeMediaViewHolder(view: View) : RecyclerBaseHolder<ThreeColumnMediaWrapper>(view) {

    companion object {

        private val imageDividerSize = DeviceUtils.getDimenPixelSize(R.dimen.private_album_detail_item_image_divider_size)
        /**
         * One cell's width: the shorter screen side minus two dividers, split three ways. For
         * example, 1080 px with 3 px dividers gives 1074 / 3 - 0.5 = 357.5 before rounding.
         */
        private val itemSize = MathUtils2.roundToInt((DeviceUtils.getMinScreenSize() - imageDividerSize * 2).toFloat() / 3 - 0.5F)
    }

    /**
     * A single cross-fade options object is reused on every bind of this holder.
     */
    private val crossFadeOptions = DrawableTransitionOptions.withCrossFade()

    override fun onBindData() {
        // Binding a wrapper whose media or cover URL is null throws here.
        val media = bean.media!!
        Glide.with(itemView)
            .load(ImageUtils.appendThumbSuffix(media.getCoverUrl()!!, itemSize))
            .transition(crossFadeOptions)
            .into(itemView.findViewById<SquareImageView>(R.id.melveBexDetailThreeMainIv))
        // Type 2 is a video.
        itemView.findViewById<ImageView>(R.id.melveBexDetailThreeVideoMarkIv).isVisible = media.type == 2
    }
}
