/*
 * Shows one square media thumbnail in a horizontal strip. The cell size is fixed when the holder
 * is created, and each bind loads the item's URL with a square-thumbnail suffix, center-cropped
 * and faded in. The cell width matches the load-more card so both fit three per screen.
 */
package app.community.attention

import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.util.ImageThumbnailUtils
import frame.GlideRequestsFactory
import recycler.BaseViewHolder2
import display.DensityUtils

class MediaCoverHolder private constructor(group: ViewGroup, @LayoutRes layoutRes: Int) : BaseViewHolder2<FeedMedia>(group, layoutRes) {

    /**
     * Built once per holder and reused on every bind.
     */
    private val transitionOptions = DrawableTransitionOptions.withCrossFade()

    /**
     * Rounded by ImageThumbnailUtils.roundToBucket, then passed with the URL to
     * appendSquareThumbSuffix to choose the requested thumbnail.
     */
    private val coverRadiusPx: Int = ImageThumbnailUtils.roundToBucket(DensityUtils.dp2pxInt(120f))

    init {
        itemView.findViewById<ImageView>(R.id.coverView).layoutParams.width = coverSize
        itemView.findViewById<ImageView>(R.id.coverView).layoutParams.height = coverSize
        // The layout params are changed in place, so a new layout pass is requested for the change
        // to take effect.
        itemView.findViewById<ImageView>(R.id.coverView).requestLayout()
    }


    override fun updateView() {
        GlideRequestsFactory.with(itemView.context)
                .load(ImageThumbnailUtils.appendSquareThumbSuffix(data?.url, coverRadiusPx))
                .centerCrop()
                .transition(transitionOptions)
                .into(itemView.findViewById<ImageView>(R.id.coverView))
    }

    class Creator {

        fun create(parent: ViewGroup): MediaCoverHolder {
            return MediaCoverHolder(parent, R.layout.community_item_attention_recommend_internal)
        }
    }

    companion object {

        /**
         * Three cells per screen width after subtracting 24 dp, which is the same formula
         * LoadMoreHolder uses.
         */
        private val coverSize = (DensityUtils.getScreenWidth() - DensityUtils.dp2px(24f)) / 3

        val FACTORY = Creator()
    }
}
