/*
 * Shows liked feeds through BaseQuickAdapter, using the same cell layout, thumbnail loading and
 * badge rules as UserFeedAdapter's feed cells. Each cell's height is a third of the screen width
 * less 2dp.
 */
package com.renvozo.mtcommunity.usermain.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.util.ImageThumbnailUtils
import display.DensityUtils
import app.ads.download.FeedStyle
import frame.GlideRequestsFactory

class UserLikesAdapter : BaseQuickAdapter<FeedBean, BaseViewHolder> {

    private val itemWidth: Float = (DensityUtils.screenWidth() - DensityUtils.dpToPx(2f)) / 3f;

    constructor() : super(R.layout.community_item_user_feed)

    override fun convert(helper: BaseViewHolder, item: FeedBean) {
        val cover: ImageView = helper.getView(R.id.cover)
        val videoLabel: ImageView = helper.getView(R.id.video_label)
        val url = ImageThumbnailUtils.getBaseThumbnailUrl(item.displayUrl)
        GlideRequestsFactory.with(mContext)
                .asBitmap()
                .load(url)
                .placeholder(FeedStyle.getPlaceholderResId())
                .transition(BitmapTransitionOptions.withCrossFade())
                .into(cover)

        // media is read null-safely here, so a feed without media falls through to the music and
        // hidden cases.
        val videoType = item.media?.type == 2
        if (videoType){
            videoLabel.setImageResource(R.drawable.community_user_main_feed_video_icon)
            videoLabel.visibility = View.VISIBLE
        } else if (item.musicID > 0){
            videoLabel.setImageResource(R.drawable.meitu_community_icon_feed_music)
            videoLabel.visibility = View.VISIBLE
        } else {
            videoLabel.visibility = View.GONE
        }
    }

    fun isValidPosition(position: Int): Boolean {
        // With zero items the range 0..-1 is empty, so every position is invalid.
        return position in 0..getItemCount() - 1
    }


    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val vh = super.onCreateDefViewHolder(parent, viewType)
        // Fixing the height when the holder is created keeps cells square with the three-column
        // grid width.
        vh.itemView.layoutParams.height = itemWidth.toInt()
        return vh
    }
}
