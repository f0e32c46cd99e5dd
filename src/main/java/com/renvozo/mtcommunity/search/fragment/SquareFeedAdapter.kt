/*
 * Binds a list of FeedBean into SquareFeedHolder cards for a two-column grid, and
 * SpacingItemDecoration provides the gutters. Data is replaced by setData, extended by appendData
 * and emptied by clearData, all working on dataList. Clicks reach the listener with the holder's
 * current position. If setupAutoPlay has been called, setData also starts visible video playback
 * after a short delay. updateLikeState patches one item and its on-screen holder without a rebind.
 */
package com.renvozo.mtcommunity.search.fragment

import android.graphics.Rect
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.utils.VideoAutoPlayScrollListener
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import display.DensityUtils

/**
 * 搜索结果页 - 双列瀑布流 Feed 列表适配器
 */
class SquareFeedAdapter(private val recyclerView: RecyclerView) :
    RecyclerView.Adapter<SquareFeedHolder>() {

    /**
     * 双列间距装饰器
     */
    class SpacingItemDecoration : RecyclerView.ItemDecoration() {
        /**
         * Fixed at two columns; the offset arithmetic below assumes this value.
         */
        private val spanCount: Int = 2
        private val spacing: Int = DensityUtils.dpToPx(8f)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // 跳过 Header
            if (parent is LoadMoreRecyclerView && position < parent.headerCount) {
                return
            }
            // Grid uses the adapter position, staggered uses the span the item landed in, and any
            // other layout is treated as column 0.
            val column = when (parent.layoutManager) {
                is GridLayoutManager -> position % spanCount
                is StaggeredGridLayoutManager -> {
                    val lp = view.layoutParams as StaggeredGridLayoutManager.LayoutParams
                    lp.spanIndex
                }
                else -> 0
            }
            // Outer edges get the full spacing and the middle gap is split between the two
            // columns. With spacing 21: column 0 is left 21, right 10; column 1 is left 11, right
            // 21; the gap is 10 + 11 = 21.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            outRect.bottom = spacing
        }
    }

    /**
     * Backing list read by position in bind and click handling; changes made from outside need a
     * matching notify call.
     */
    val dataList = ArrayList<FeedBean>()
    private var clickListener: FeedItemClickListener? = null
    private var scrollListener: VideoAutoPlayScrollListener? = null

    fun setClickListener(listener: FeedItemClickListener?) {
        this.clickListener = listener
    }

    /**
     * Each call attaches another listener. The field keeps only the latest one, which
     * triggerAutoPlay uses.
     */
    fun setupAutoPlay(layoutManager: StaggeredGridLayoutManager) {
        scrollListener = VideoAutoPlayScrollListener(layoutManager)
        recyclerView.addOnScrollListener(scrollListener!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SquareFeedHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(SquareFeedHolder.getLayoutRes(), parent, false)
        val holder = SquareFeedHolder(view)
        // The listener is set once per holder and looks up the position at tap time, not at bind
        // time.
        holder.itemView.setOnClickListener { v: View ->
            handleItemClick(holder, v)
        }
        return holder
    }

    override fun onBindViewHolder(holder: SquareFeedHolder, position: Int) {
        val data = dataList[position]
        // Re-read on every bind; it becomes null when no click listener is set.
        holder.sourceOverride = clickListener?.getStatisticsTag()
        val context = holder.itemView.context
        holder.bind(context, data, position)
    }

    override fun getItemCount(): Int = dataList.size

    private fun handleItemClick(holder: SquareFeedHolder, v: View) {
        clickListener?.let {
            // A holder awaiting layout or removal reports NO_POSITION, and that tap is dropped.
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@let
            val feedBean = dataList[position]
            it.onFeedItemClick(v, position, feedBean)
        }
    }

    fun setData(data: List<FeedBean>?) {
        dataList.clear()
        // Autoplay is posted 100 ms later only for non-empty data, and it does nothing until
        // setupAutoPlay has run.
        if (data != null && data.isNotEmpty()) {
            dataList.addAll(data)
            // 数据加载后触发视频自动播放
            recyclerView.postDelayed({ triggerAutoPlay() }, 100L)
        }
        notifyDataSetChanged()
    }

    fun appendData(data: List<FeedBean>?) {
        // Ten existing items plus five new ones notify an insert at 10 with a count of 5.
        if (data.isNullOrEmpty()) return
        val startPos = dataList.size
        dataList.addAll(data)
        notifyItemRangeInserted(startPos, data.size)
    }

    fun clearData() {
        dataList.clear()
        notifyDataSetChanged()
    }

    /**
     * 更新指定 feedId 的点赞状态
     */
    fun updateLikeState(feedId: String, likeStatus: Int, likeCount: Long, rv: RecyclerView) {
        // Only the first matching feed id is updated, and an unknown id changes nothing. The
        // holder is touched only if it is currently laid out in rv.
        val position = dataList.indexOfFirst { TextUtils.equals(feedId, it.feed_id) }
        if (position < 0) return
        dataList[position].apply {
            is_liked = likeStatus
            like_count = likeCount
        }
        val holder = rv.findViewHolderForAdapterPosition(position) as? SquareFeedHolder ?: return
        holder.getLikeIconView()?.setImageResource(
            if (likeStatus == 1) R.drawable.community_feed_list_icon_liked
            else R.drawable.community_feed_list_icon_like
        )
        // 同步更新数字
        if (likeCount > 0) {
            // A count of zero or less shows empty text.
            holder.getLikeCountView()?.text = likeCount.toString()
        } else {
            holder.getLikeCountView()?.text = ""
        }
        // 同步更新数据源
        holder.feedBean?.apply {
            is_liked = likeStatus
            like_count = likeCount
        }
    }

    /**
     * Does nothing if setupAutoPlay was never called.
     */
    private fun triggerAutoPlay() {
        scrollListener?.playVisibleVideo(recyclerView)
    }
}
