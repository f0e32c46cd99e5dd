/*
 * Binds a recommended-topic card: the topic name, a formatted feed count, an optional description,
 * and up to three cover thumbnails with a video badge on each. The constructor looks up every view
 * once and sets each cover's height from the screen width, so the covers share one size. Because
 * holders are recycled, bind first clears all three cover slots and hides their badges, then fills
 * only as many slots as the bean has feeds. Finally it stores the bean on the item view's tag.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.net.params.NumberFormatter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.RecommendTopicBean
import com.renvozo.util.ImageThumbnailUtils
import com.renvozo.util.ViewAnimUtils
import frame.GlideRequestsFactory
import frame.ImageRequestOptions
import display.DensityUtils

class RecommendTopicViewHolder(itemView: View, glideOptions: ImageRequestOptions) :
        RecyclerView.ViewHolder(itemView) {

    private val topicNameView: TextView = itemView.findViewById(R.id.tv_topic_name)
    private val topicNumView: TextView = itemView.findViewById(R.id.tv_topic_num)
    private val topicCovers: Array<ImageView?>
    private val topicCoverVideos: Array<ImageView?>
    private val topicDescView: TextView = itemView.findViewById(R.id.tv_topic_dec)
    private val glideOptions: ImageRequestOptions = glideOptions

    init {
        topicCovers = arrayOf(
                itemView.findViewById(R.id.iv_topic_cover1),
                itemView.findViewById(R.id.iv_topic_cover2),
                itemView.findViewById(R.id.iv_topic_cover3)
        )
        topicCoverVideos = arrayOf(
                itemView.findViewById<ImageView>(R.id.iv_topic_cover1_video),
                itemView.findViewById<ImageView>(R.id.iv_topic_cover2_video),
                itemView.findViewById<ImageView>(R.id.iv_topic_cover3_video)
        )
        // One third of the screen width after 38dp is taken off, using integer division; e.g. a
        // 1080px screen at density 3 gives (1080 - 114) / 3 = 322px.
        val width = (DensityUtils.getScreenWidth() - DensityUtils.dpToPx(38f)) / 3
        // Only the height is set here; each cover gets the same value.
        for (cover in topicCovers) {
            ViewAnimUtils.setHeight(cover, width)
        }
    }

    fun bind(bean: RecommendTopicBean) {
        topicNameView.text = bean.topicName
        topicNumView.text = NumberFormatter.formatCount(bean.feedCount)
        if (TextUtils.isEmpty(bean.desc)) {
            topicDescView.visibility = View.GONE
        } else {
            topicDescView.text = bean.desc
            topicDescView.visibility = View.VISIBLE
        }
        // Clearing every slot first stops a recycled holder from showing the last topic's images
        // when the new bean has fewer feeds or an empty cover URL.
        for (index in topicCovers.indices) {
            // Cancels any Glide load still pending for this view, so a late result cannot land on
            // the new topic.
            topicCovers[index]?.let { GlideRequestsFactory.with(itemView.context).clear(it) }
            topicCovers[index]?.setImageDrawable(null)
            topicCoverVideos[index]?.visibility = View.GONE
        }
        val feeds = bean.feeds
        feeds?.let {
            if (it.isNotEmpty()) {
                // At most three slots are filled; e.g. 5 feeds fill slots 0 to 2, and 2 feeds
                // leave slot 2 blank from the clearing step.
                val size = it.size.coerceAtMost(3)
                for (index in 0 until size) {
                    val feed = it[index]
                    val cover = ImageThumbnailUtils.getMediumThumbnailUrl(feed.cover)
                    // An empty thumbnail URL leaves that slot blank, but its video badge is still
                    // set below.
                    if (!TextUtils.isEmpty(cover)) {
                        topicCovers[index]?.let { coverView ->
                            GlideRequestsFactory.with(itemView.context).load(cover).apply(glideOptions).into(coverView)
                        }
                    }
                    // type 2 is a video feed
                    if (feed.type == 2) {
                        topicCoverVideos[index]?.visibility = View.VISIBLE
                    } else {
                        topicCoverVideos[index]?.visibility = View.GONE
                    }
                }
            }
        }
        // Code that only has the view can read the bound bean back from the tag.
        itemView.tag = bean

    }

}
