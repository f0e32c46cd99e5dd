/*
 * Binds a FeedBean to an ImageDetailLayout item view that hosts a player, sizing both the detail
 * container and the player layout to the media's display height unless the feed type is 33, and
 * then letting the layout bind the feed. The constructor sets the listeners and the dislike flag
 * once, and the three layout ids cover the normal, black and single-item variants.
 */
package feed.detail

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import com.renvozo.mtplayer.MediaInfo

class VideoViewHolder(itemView: View, showDisLike: Boolean, detailLayoutListener: ImageDetailLayout.DetailLayoutListener, preparedListener: MediaInfo.PlayerListener)
    : RecyclerView.ViewHolder(itemView) {

    companion object {
        val videoLayoutRes: Int
            get() = VIDEO_LAYOUT_RES
        val blackVideoLayoutRes: Int
            get() = BLACK_VIDEO_LAYOUT_RES
        @get:LayoutRes
        val singleVideoLayoutRes: Int
            get() = SINGLE_VIDEO_LAYOUT_RES

        private val VIDEO_LAYOUT_RES = R.layout.community_detail_layout_item_video
        private val BLACK_VIDEO_LAYOUT_RES = R.layout.community_detail_layout_item_video_black
        private val SINGLE_VIDEO_LAYOUT_RES = R.layout.community_single_detail_layout_item_video
    }

    val imageDetailLayout: ImageDetailLayout = itemView as ImageDetailLayout

    init {
        imageDetailLayout.detailLayoutListener = detailLayoutListener
        imageDetailLayout.setPrepareListener(preparedListener)
        imageDetailLayout.setShowDisLike(showDisLike)
    }

    fun bind(feedBean: FeedBean, position: Int, topicName: String?, hideDivider: Boolean) {
        val detailItemContainer = imageDetailLayout.getDetailItemContainer()
        val containerLayoutParams: ViewGroup.LayoutParams ?= detailItemContainer?.layoutParams

        val type = feedBean.type
        // For type 33, the container and the player keep their current heights. For any other
        // type, the layout must have a player layout, and the feed needs a media display height
        // wherever params exist, or the !! assertions throw.
        if (type != 33) {
            val playerLayout = imageDetailLayout.getPlayerLayout()
            val playerLayoutParams: ViewGroup.LayoutParams ?= playerLayout!!.layoutParams
            val mediaInfo = feedBean.media
            val h = mediaInfo?.imageDisplayHeight
            // Each height is written only when it differs, so rebinding with an equal height
            // leaves the params as they are; for example, a stored 480 and an h of 720 sets both
            // to 720.
            if (containerLayoutParams != null && containerLayoutParams.height != h) {
                containerLayoutParams.height = h!!
            }
            if (playerLayoutParams != null && playerLayoutParams.height != h) {
                playerLayoutParams.height = h!!
            }
        }
        if (!TextUtils.isEmpty(topicName)) {
            imageDetailLayout.setTopicName(topicName!!)
        }
        imageDetailLayout.bindFeed(feedBean, position)
        imageDetailLayout.setBottomDividerVisibility(!hideDivider)
    }
}
