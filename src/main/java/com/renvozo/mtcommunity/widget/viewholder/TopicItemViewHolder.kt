/*
 * Binds a topic tile: a browse-count label, a description, and a cover loaded with Glide that is
 * center-cropped with rounded corners. bind returns without changes when either the context or the
 * bean is null. The cover transformation is built once per holder and reused for each bind.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.FeedStyle
import app.net.params.NumberFormatter
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.util.ImageThumbnailUtils
import frame.GlideRequestsFactory
import display.DensityUtils

class TopicItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Center-crop runs first, so the 4dp corners are rounded on the cropped image that is actually
     * shown.
     */
    private val cornerTransform: MultiTransformation<Bitmap> = MultiTransformation(CenterCrop(), RoundedCorners(DensityUtils.dpToPx(4f)))
    private val countView: TextView = itemView.findViewById(R.id.tv_count)
    private val coverView: ImageView = itemView.findViewById(R.id.iv_cover)
    private val descView: TextView = itemView.findViewById(R.id.tv_desc)

    fun bind(context: Context?, bean: TopicBean?) {
        context ?: return
        bean ?: return

        // A zero count hides the label entirely, rather than showing zero.
        if (bean.display_view_count == 0) {
            countView.visibility = View.GONE
        } else {
            countView.visibility = View.VISIBLE
            // The formatted count is followed directly by the browse string resource, with no
            // space; that string is read through the application context.
            countView.text = String.format("%s%s", NumberFormatter.formatCount(bean.display_view_count), BaseApplication.getApplication().getString(R.string.community_browse))
        }

        descView.text = bean.desc

        // The placeholder shows while the thumbnail loads, and the result cross-fades in.
        val cover = ImageThumbnailUtils.getBaseThumbnailUrl(bean.cover_url)
        GlideRequestsFactory.with(context).load(cover).placeholder(FeedStyle.getPlaceholderResId())
                .transform(cornerTransform)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(coverView)
    }

}
