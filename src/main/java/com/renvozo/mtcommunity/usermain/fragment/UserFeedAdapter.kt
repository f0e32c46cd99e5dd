/*
 * Lays out a user's feeds in one flat list made of time headers (type 1), a pin header (type 3)
 * and feed cells (any other type). The pinned section sits at the top, followed by groups ordered
 * by create time. getSpanSize gives type-2 items one span and every other item three, so feeds
 * form three columns while headers fill a row. handlePinEvent moves a feed between the pinned
 * section and its time group, adding or removing headers, with insertFeedIntoGroups placing
 * unpinned feeds. The list is changed in place: appendItems notifies a range, most other changes
 * call notifyDataSetChanged, and updateLikeState notifies nothing.
 */
package com.renvozo.mtcommunity.usermain.fragment

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import clickutil.RapidActionGuard
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.util.ImageThumbnailUtils
import display.DensityUtils
import app.ads.download.FeedStyle
import frame.GlideRequestsFactory
import feed.timeline.FeedTimeItem

class UserFeedAdapter(
    private val context: Context,
    private val listener: OnItemClickListener?,
    private var items: ArrayList<FeedTimeItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The width of one cell is the screen width minus 2dp of gaps, split three ways. For example,
     * a 1080px screen at 3x density gives (1080 - 6) / 3 = 358px.
     */
    private val itemWidth: Float = (DensityUtils.screenWidth() - DensityUtils.dpToPx(2f)) / 3f;

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun getItemCount(): Int = items.size

    /**
     * Returns null when the position is out of range, where items[position] would throw.
     */
    fun getItemAt(position: Int): FeedTimeItem? = items.getOrNull(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // 1: time header, 3: pin header, anything else: feed
        if (viewType == 1) {
            val view = LayoutInflater.from(context).inflate(R.layout.community_item_user_feed_time,
                    parent, false)
            holder = TimeViewHolder(view)
        } else if (viewType == 3){
            val view = LayoutInflater.from(context).inflate(R.layout.community_item_user_feed_pin,
                    parent, false)
            holder = PinViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.community_item_user_feed,
                    parent, false)
            holder = FeedItemViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val feedBean = item.feedBean

        // Only feed holders whose item carries a bean are bound; pin headers have nothing to bind.
        if (holder is FeedItemViewHolder && feedBean != null) {
            holder.bind(feedBean)
        } else if (holder is TimeViewHolder ) {
            holder.timeText.text = item.timeLabel
        }
    }

    fun appendItems(list: ArrayList<FeedTimeItem>) {
        if (list.isNotEmpty()) {
            // from is the old size, so the notified range is exactly the new tail. For example, 10
            // items plus 4 notifies positions 10 to 13.
            val from = itemCount
            items.addAll(list)
            notifyItemRangeInserted(from, list.size)
        }
    }

    /**
     * This is a linear scan returning the first match. If feed_id is null, an item with no bean
     * also matches, since TextUtils.equals treats two nulls as equal.
     */
    fun indexOfFeed(feedBean: FeedBean): Int {
        items.forEachIndexed { index, item ->
            val bean = item.feedBean
            if (TextUtils.equals(bean?.feed_id, feedBean.feed_id)) {
                return index
            }
        }
        return -1
    }

    fun getSpanSize(position: Int): Int {
        val item = getItemAt(position)

        // An out-of-range position yields null and gets span 1.
        return if (item != null && item.type != 2) 3 else 1
    }

    /**
     * The bean is changed in place and nothing is notified, so the visible cell shows the new
     * state only when it is next rebound.
     */
    fun updateLikeState(feedId: String?, isLiked: Int, likeCount: Long) {
        val item = items.firstOrNull { item ->
            val bean = item.feedBean
            TextUtils.equals(bean?.feed_id, feedId)
        } ?: return

        val bean = item.feedBean ?: return
        bean.is_liked = isLiked
        bean.like_count = likeCount
    }

    private fun insertFeedIntoGroups(bean: FeedBean, notifyNow: Boolean, allowNewGroup: Boolean) {
        var changed = false
        val nonPinned = items.filterNot { it.isPinned }
        val label = FeedTimeItem.formatCreateTime(bean)

        if (nonPinned.isEmpty()) {
            val header = FeedTimeItem(label)
            items.add(header)
            val feedItem = FeedTimeItem(bean)
            items.add(feedItem)
            changed = true
        } else {
            // Headers carry no bean and count as Long.MAX_VALUE, so the search finds the first
            // feed older than the new one.
            val afterItem = nonPinned
                    .firstOrNull { (it.feedBean?.create_time ?: Long.MAX_VALUE) < bean.create_time }
            if (afterItem != null) {
                val index = items.indexOf(afterItem)
                if (TextUtils.equals(label, afterItem.timeLabel)) {
                    val feedItem = FeedTimeItem(bean)
                    items.add(index, feedItem)
                    changed = true
                } else {
                    // The feed is added first and the header then goes in front of it, both at
                    // insertPos. For example, [H May, F100] with a June feed of time 200 gives
                    // index 1 and insertPos 0, which becomes [H June, F200, H May, F100].
                    val insertPos = if (index > 1) index - 1 else 0
                    val feedItem = FeedTimeItem(bean)
                    items.add(insertPos, feedItem)
                    val header = FeedTimeItem(label)
                    items.add(insertPos, header)
                    changed = true
                }
            } else {
                val last = nonPinned.last()
                // When no older feed exists, the feed is appended only if allowed, with a new
                // header when the last item's label differs.
                if (allowNewGroup) {
                    if (!TextUtils.equals(last.timeLabel, label)) {
                        val header = FeedTimeItem(label)
                        items.add(header)
                        changed = true
                    }
                    val feedItem = FeedTimeItem(bean)
                    items.add(feedItem)
                    changed = true
                }
            }
        }

        if (notifyNow && changed) {
            notifyDataSetChanged()
        }
    }

    fun isEmpty(): Boolean = itemCount == 0

    fun hasTimeGroup(timeLabel: String?): Boolean {
        // This compares feedBean.create_time_str, scanning non-pinned items from the end.
        for (item in items.filter { !it.isPinned }.asReversed()) {
            if (TextUtils.equals(item.feedBean?.create_time_str, timeLabel)) {
                return true
            }
        }
        return false
    }

    fun setItems(list: ArrayList<FeedTimeItem>) {
        // items is the list given to the constructor, so clearing and refilling it also changes
        // that list for anyone else holding it.
        items.clear()
        if (list.isNotEmpty()) {
            items.addAll(list)
        }
        notifyDataSetChanged()
    }

    fun handlePinEvent(feedBean: FeedBean, notifyNow: Boolean) {
        // Every copy of the feed, pinned or not, is removed before it is placed again.
        items.removeAll { it.feedBean != null && it.feedBean?.feed_id == feedBean.feed_id }

        if (feedBean.isHasPin) {
            val pinHeaderIndex = items.indexOfFirst { it.type == 3 }

            if (pinHeaderIndex >= 0) {
                val feedItem = FeedTimeItem(feedBean).apply { isPinned = true }
                // A newly pinned feed goes just under the pin header, at the top of the pinned
                // section.
                items.add(pinHeaderIndex + 1, feedItem)
            } else {
                val feedItem = FeedTimeItem(feedBean).apply { isPinned = true }
                items.add(0, feedItem)

                val header = FeedTimeItem().apply {
                    type = 3
                    isPinned = true
                }
                // Both inserts are at 0, so the header ends up above the feed: [pin header, feed,
                // ...].
                items.add(0, header)
            }

            val label = FeedTimeItem.formatCreateTime(feedBean)
            val sameTimeNonPinned = items.filter {
                TextUtils.equals(it.timeLabel, label) && it.type != 1 && !it.isPinned
            }
            // If the feed's time group now holds no unpinned feed, its time header is removed.
            if (sameTimeNonPinned.isEmpty()) {
                items.removeAll { TextUtils.equals(it.timeLabel, label) && it.type == 1 }
            }
        } else {
            // Notification is deferred to the single notifyDataSetChanged below; notifyNow here
            // only decides whether a new group may be added at the end.
            insertFeedIntoGroups(feedBean, notifyNow = false, allowNewGroup = notifyNow)

            val pinnedFeeds = items.filter { it.isPinned && it.type != 3 }
            // The pin header is removed once no pinned feed remains under it.
            if (pinnedFeeds.isEmpty()) {
                items.removeAll { it.type == 3 }
            }
        }

        notifyDataSetChanged()
    }

    inner class FeedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cover: ImageView
        private val videoLabel: ImageView

        init {
            // The height is set once at creation, so every feed cell is itemWidth tall.
            itemView.layoutParams.height = itemWidth.toInt()
            cover = itemView.findViewById(R.id.cover)
            videoLabel = itemView.findViewById(R.id.video_label)
            itemView.setOnClickListener { v ->
                if (RapidActionGuard.isRapidTap()) {
                    return@setOnClickListener
                }
                val position = adapterPosition
                // adapterPosition is NO_POSITION while the item is being removed or laid out, so
                // such clicks are ignored.
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, position)
                }
            }
        }

        fun bind(bean: FeedBean?) {
            // bean and bean.media are asserted non-null; onBindViewHolder passes only non-null
            // beans.
            val url = ImageThumbnailUtils.getBaseThumbnailUrl(bean!!.displayUrl)
            GlideRequestsFactory.with(context)
                .asBitmap()
                .load(url)
                .placeholder(FeedStyle.getPlaceholderResId())
                .transition(BitmapTransitionOptions.withCrossFade())
                .into(cover)

            val videoType = bean.media!!.type == 2
            // Media type 2 shows the video icon, otherwise a positive musicID shows the music
            // icon, and otherwise the badge is hidden. The badge must be hidden explicitly because
            // holders are recycled.
            if (videoType) {
                videoLabel.setImageResource(R.drawable.community_user_main_feed_video_icon)
                videoLabel.visibility = View.VISIBLE
            } else if (bean.musicID > 0) {
                videoLabel.setImageResource(R.drawable.meitu_community_icon_feed_music)
                videoLabel.visibility = View.VISIBLE
            } else {
                videoLabel.visibility = View.GONE
            }
        }
    }

    inner class TimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeText: TextView = itemView.findViewById(R.id.time_tv)
    }

    inner class PinViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
