/*
 * Binds a FeedBean to the ImageDetailLayout that serves as this holder's item view, sizing the
 * detail container to the media's display height before the layout binds the feed. The constructor
 * sets the listeners and the dislike flag once, and bind runs for each item, returning early on a
 * null feed.
 */
package feed.detail

import android.text.TextUtils
import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import com.renvozo.mtplayer.MediaInfo

class ImageViewHolder(
    itemView: View,
    showDisLike: Boolean,
    detailLayoutListener: ImageDetailLayout.DetailLayoutListener?,
    preparedListener: MediaInfo.PlayerListener
) : RecyclerView.ViewHolder(itemView) {

    companion object {
        val layoutRes: Int
        get() = LAYOUT_RES
        @get:LayoutRes
        val singleLayoutRes: Int
            get() = SINGLE_LAYOUT_RES
        private val LAYOUT_RES = R.layout.community_detail_layout_item_image
        private val SINGLE_LAYOUT_RES = R.layout.community_single_detail_layout_item_image
    }

    /**
     * The cast throws ClassCastException unless the inflated root view is an ImageDetailLayout.
     */
    val imageDetailLayout: ImageDetailLayout = itemView as ImageDetailLayout

    init {
        imageDetailLayout.detailLayoutListener = detailLayoutListener
        imageDetailLayout.setPrepareListener(preparedListener)
        imageDetailLayout.setShowDisLike(showDisLike)
    }

    fun bind(feedBean: FeedBean?, position: Int, topicName: String?, hideDivider: Boolean) {
        if (feedBean == null) {
            return
        }
        val detailItemContainer = imageDetailLayout.getDetailItemContainer()
        val containerLayoutParams = detailItemContainer?.layoutParams
        val mediaInfo = feedBean.media
        val h = mediaInfo?.imageDisplayHeight
        // The height is written only when it is known and differs, so a stored 600 with a display
        // height of 600 leaves the params untouched.
        if (h != null && containerLayoutParams != null && containerLayoutParams.height != h) {
            containerLayoutParams.height = h
        }
        // A null or empty topic name leaves the layout's current topic as it is.
        if (!TextUtils.isEmpty(topicName)) {
            imageDetailLayout.setTopicName(topicName!!)
        }
        imageDetailLayout.bindFeed(feedBean, position)
        imageDetailLayout.setBottomDividerVisibility(!hideDivider)
    }
}
