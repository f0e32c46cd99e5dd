/*
 * Fills a FlexboxLayout with one image view for each tag flag on a feed item, loading each image
 * with Glide. It also checks whether a feed item has source info with both a description and an
 * icon.
 */
package app.community.util

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.flexbox.FlexboxLayout
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import frame.GlideRequestsFactory
import frame.ImageRequest
import display.DensityUtils

fun FlexboxLayout.setTagIcons(bean: FeedBean?, iconMarginRule: (Int) -> Int) {
    // The container is hidden when the bean or its tag list is null or empty. Old children are
    // always removed, so binding the same layout again does not stack icons.
    visibility = if (bean?.tagFlags.isNullOrEmpty()) View.GONE else View.VISIBLE
    if (childCount > 0) removeAllViews()
    if (bean == null || bean.tagFlags == null) return
    bean.tagFlags?.forEachIndexed { index, tagFlag ->
        val tagWidth = if (tagFlag.width > 0) DensityUtils.dp2px(tagFlag.width * 1f) else 0
        val tagHeight = if (tagFlag.height > 0) DensityUtils.dp2px(tagFlag.height * 1f) else 0
        val view = ImageView(context)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        val request: ImageRequest<Drawable?> = GlideRequestsFactory.with(view.context)
                .load(tagFlag.url)
                .placeholder(R.color.cool_grey)
        // The decode size is forced only when both sides are known. Otherwise the image loads at
        // its own size.
        if (tagWidth > 0 && tagHeight > 0) {
            request.override(tagWidth, tagHeight)
        }
        request.into(view)

        // 设置 Layout Params
        val lp = if (tagWidth > 0 && tagHeight > 0) {
            FlexboxLayout.LayoutParams(tagWidth, tagHeight)
        } else {
            FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // The caller chooses each icon's start margin by its index. For example, a rule returning
        // 0 for index 0 and 4 otherwise leaves gaps only between icons.
        lp.marginStart = iconMarginRule.invoke(index)
        view.layoutParams = lp
        addView(view)
    }
}

fun FeedBean.hasSourceInfo() = this.source_info != null && !TextUtils.isEmpty(this.source_info.desc) && !TextUtils.isEmpty(this.source_info.icon)
