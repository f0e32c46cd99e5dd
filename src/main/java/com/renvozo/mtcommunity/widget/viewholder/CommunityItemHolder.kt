/*
 * Binds one grid cell that shows either a landmark or a tag: a type icon, a name, an optional
 * count line, a cover with rounded corners loaded through Glide, and a corner badge set by
 * AdsItemHolder.applyAdTag. The constructor looks up the child views once and reads the two count
 * format strings from resources. bindLandmark and bindTag then fill the same views, differing only
 * in the icon, the name and count fields, and the format they use. Both bind methods return before
 * touching any view when context or bean is null, so a recycled cell then keeps what it showed
 * before.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.util.ImageThumbnailUtils
import display.DensityUtils
import app.ads.download.FeedStyle
import app.net.params.NumberFormatter
import frame.GlideRequestsFactory

class CommunityItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        /**
         * 布局文件的ID
         */
        @get:LayoutRes
        val layoutId = R.layout.community_item_hot_tag
    }

    private val countText: TextView
    private var nameText: TextView
    private val coverImage: ImageView
    private val tagText: TextView
    private val typeIcon: ImageView

    /**
     * Filled from string resources in init and read with !! by the bind methods, so both must be
     * set before any bind runs.
     */
    private var feedCountFormat: String? = null
    private var unlockCountFormat: String? = null

    /**
     * Shared by both bind paths: the cover is center-cropped first, then its corners are rounded
     * with a 4dp radius converted to pixels.
     */
    private val imageTransform = MultiTransformation<Bitmap>(
            CenterCrop(),
            RoundedCorners(DensityUtils.dp2px(4f)))

    init {
        countText = itemView.findViewById(R.id.tv_count)
        nameText = itemView.findViewById(R.id.tv_name)
        coverImage = itemView.findViewById(R.id.iv_cover)
        tagText = itemView.findViewById(R.id.tv_tag)
        typeIcon = itemView.findViewById(R.id.iv_type)

        // Both fields are still null at this point in each new holder, so each format string is
        // loaded once per holder.
        if (TextUtils.isEmpty(feedCountFormat)) {
            feedCountFormat = countText.resources.getString(R.string.meitu_community_feed_count)
        }
        if (TextUtils.isEmpty(unlockCountFormat)) {
            unlockCountFormat = countText.resources.getString(R.string.meitu_community_unlock_user)
        }
    }


    /**
     * Fills the cell from a landmark, using the unlock count and the unlock format.
     */
    fun bindLandmark(context: Context?, bean: LandmarkBean?) {
        context ?: return
        bean ?: return

        typeIcon.setImageResource(R.drawable.community_icon_landmark_item_flag)
        nameText.text = bean.name
        // A count of 0 hides the line. Any other value is formatted, a space is appended, and the
        // result fills the format's placeholder.
        if (bean.unlock_count == 0) {
            countText.visibility = View.GONE
        } else {
            countText.visibility = View.VISIBLE
            val count = NumberFormatter.formatCount(bean.unlock_count)
            countText.text = String.format(unlockCountFormat!!, "$count ")
        }
        //封面图
        val url = ImageThumbnailUtils.getBaseThumbnailUrl(bean.cover_url)
        // The thumbnail URL is built from cover_url. The placeholder shows until Glide applies the
        // crop-and-round transform and cross-fades in the image.
        GlideRequestsFactory.with(context)
                .load(url)
                .placeholder(FeedStyle.getPlaceholderResId())
                .transform(imageTransform)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(coverImage)

        //封面角标

        AdsItemHolder.applyAdTag(tagText, bean.ad_type_txt, bean.corner_mark, bean.is_business_ad, false)
    }


    /**
     * Same steps as bindLandmark, but for a tag: it uses tagName, feedCount and the feed-count
     * format.
     */
    fun bindTag(context: Context?, bean: TagBean?) {
        context ?: return
        bean ?: return

        typeIcon.setImageResource(R.drawable.community_icon_tag_item_flag)
        nameText.text = bean.tagName
        // A feedCount of 0 hides the count line instead of showing a zero.
        if (bean.feedCount == 0) {
            countText.visibility = View.GONE
        } else {
            countText.visibility = View.VISIBLE
            val count = NumberFormatter.formatCount(bean.feedCount)
            countText.text = String.format(feedCountFormat!!, "$count ")
        }

        //封面图
        val url = ImageThumbnailUtils.getBaseThumbnailUrl(bean.cover_url)
        GlideRequestsFactory.with(context)
                .load(url)
                .placeholder(FeedStyle.getPlaceholderResId())
                .transform(imageTransform)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(coverImage)

        //封面角标
        AdsItemHolder.applyAdTag(tagText, bean.ad_type_txt, bean.corner_mark, bean.is_business_ad, false)
    }


}
