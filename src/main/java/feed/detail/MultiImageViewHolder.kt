/*
 * Binds a FeedBean to an ImageDetailLayout item view that holds a multi-image pager, setting the
 * pager's height from the feed's measured media height before the layout binds the feed. The
 * constructor sets the listeners and the dislike flag once, and bind runs for each item and needs
 * a non-null feed.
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

class MultiImageViewHolder(itemView: View, showDisLike:Boolean, detailLayoutListener: ImageDetailLayout.DetailLayoutListener?, preparedListener: MediaInfo.PlayerListener)
    : RecyclerView.ViewHolder(itemView) {

    companion object {
        val layoutRes: Int
            get() = LAYOUT_RES
        @get:LayoutRes
        val singleLayoutRes: Int
            get() = SINGLE_LAYOUT_RES

        private val LAYOUT_RES = R.layout.community_detail_layout_item_multi_image
        private val SINGLE_LAYOUT_RES = R.layout.community_single_detail_layout_item_multi_image
    }

    /**
     * The cast throws ClassCastException if the root view isn't an ImageDetailLayout.
     */
    val imageDetailLayout: ImageDetailLayout = itemView as ImageDetailLayout

    init {
        imageDetailLayout.detailLayoutListener = detailLayoutListener
        imageDetailLayout.setPrepareListener(preparedListener)
        imageDetailLayout.setShowDisLike(showDisLike)
    }

    fun bind(feedBean: FeedBean, position: Int, topicName: String?, hideDivider: Boolean) {
        if (!TextUtils.isEmpty(topicName)) {
            imageDetailLayout.setTopicName(topicName!!)
        }
        // The measured height is applied without any check on its value, and if the layout has no
        // pager, nothing is resized.
        val h = feedBean.mediaMeasureHeight
        val multiImgViewPager = imageDetailLayout.getMultiImgViewPager()
        val layoutParams: ViewGroup.LayoutParams ?= multiImgViewPager?.layoutParams
        if (layoutParams != null && layoutParams.height != h) {
            layoutParams.height = h
        }
        imageDetailLayout.bindFeed(feedBean, position)
        imageDetailLayout.setBottomDividerVisibility(!hideDivider)
    }
}
