/*
 * Shows history tags and hot tags as one RecyclerView list, with a header row before each section
 * that has at least one tag. Rows are laid out by position: history header at 0, history tags at
 * 1..n, then the hot header, then hot tags. The item-count getters, getItemViewType,
 * onBindViewHolder and getTagAt all use that layout to turn a position into a list index. Tag
 * clicks go through one shared listener: it finds the clicked row's adapter position through the
 * attached RecyclerView, sends tracking events, and then calls the registered tag click listener.
 */
package search

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.analytics.sdk.observer.param.EventParam.Param
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.TagBean
import listener.OnTopicClickListener
import app.net.params.NumberFormatter
import display.DensityUtils
import frame.GlideRequestsFactory

/**
 * 按标签名称搜索界面Adapter
 */
class TagSearchAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the caller's own list after the first setHistoryTags call. Later calls copy their
     * contents into this same list.
     */
    private var histroyTags: MutableList<TagBean>? = null
    private var hotTags: MutableList<TagBean>? = null

    private var cleanHistoryListener: View.OnClickListener? = null

    private var recyclerView: RecyclerView? = null

    private val layoutInflater: LayoutInflater
    private val spanSizeLookup: GridLayoutManager.SpanSizeLookup

    init {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                //历史标签每行两个，其余整行显示
                val histroyTagCount = histroyItemCount
                // History tag rows get span 1 and every other row gets span 2. Example with 3
                // history tags: histroyItemCount is 4, so positions 1 to 3 get span 1, while the
                // header at 0 and every position from 4 up get span 2.
                return if (histroyTagCount > 0 && position > 0 && position < histroyTagCount) 1 else 2
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so the click listener can map a clicked view back to its adapter position. It is
        // cleared again on detach.
        this.recyclerView = recyclerView
    }

    override fun getItemCount(): Int {
        return histroyItemCount + hotItemCount
    }

    private val histroyItemCount: Int
        /**
         * Adds one row for the section header. An empty or null list gives no rows at all, not
         * even a header.
         */
        private get() = if (histroyTags == null || histroyTags!!.size == 0) 0 else histroyTags!!.size + 1

    private val hotItemCount: Int
        /**
         * Same rule as the history count: the tags plus one header row, or zero when the list is
         * null or empty.
         */
        private get() = if (hotTags == null || hotTags!!.size == 0) 0 else hotTags!!.size + 1

    /**
     * Types are 0 for the history header, 1 for a history tag, 2 for the hot header and 3 for a
     * hot tag. Example with 2 history and 3 hot tags: position 0 is type 0, positions 1 and 2 are
     * type 1, position 3 is type 2, and positions 4 to 6 are type 3.
     */
    override fun getItemViewType(position: Int): Int {
        val histroyTagCount = histroyItemCount
        return if (histroyTagCount > 0) {
            when {
                position < histroyTagCount -> if (position == 0) 0 else 1
                position == histroyTagCount -> 2
                else -> 3
            }
        } else {
            // With no history rows, the hot header moves to position 0.
            when (position) {
                0 -> 2
                else -> 3
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        when (viewType) {
            0 -> {
                val historyView = layoutInflater.inflate(R.layout.activity_community_tag_search_history_item_head, parent, false)
                holder = CleanViewHolder(historyView)
            }
            1 -> {
                val historyView = layoutInflater.inflate(R.layout.activity_community_tag_search_history_item, parent, false)
                holder = HistoryViewHolder(historyView)
            }
            2 -> {
                val headView = layoutInflater.inflate(R.layout.activity_community_tag_search_hot_item_head, parent, false)
                holder = HeadViewHolder(headView)
            }
            3 -> {
                val hotView = layoutInflater.inflate(R.layout.activity_community_tag_search_hot_item, parent, false)
                holder = HotTagViewHolder(hotView)
            }
            else -> {
                val hotView = layoutInflater.inflate(R.layout.activity_community_tag_search_hot_item, parent, false)
                holder = HotTagViewHolder(hotView)
            }
        }
        return holder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows have nothing to bind.
        if (holder !is CleanViewHolder && holder !is HeadViewHolder) {
            if (holder is HistoryViewHolder) {
                // Subtracts one for the history header row.
                holder.bindTag(histroyTags!![position - 1])
            }
            if (holder is HotTagViewHolder) {
                // Skips all history rows and the hot header. Example: with 2 history tags,
                // histroyItemCount is 3, so position 4 maps to hot index 4 - 1 - 3 = 0.
                holder.bindTag(hotTags!![position - 1 - histroyItemCount])
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * RecyclerView的 SpanSizeLookup
     *
     * @return RecyclerView的 SpanSizeLookup
     */
    fun getSpanSizeLookup(): GridLayoutManager.SpanSizeLookup {
        return spanSizeLookup
    }

    fun getTagAt(position: Int): TagBean? {
        val itemViewType = getItemViewType(position)
        // Returns a tag only for tag rows whose index is within the list. Headers and out-of-range
        // positions give null.
        if (itemViewType == 1 && histroyTags != null && position - 1 < histroyTags!!.size) {
            return histroyTags!![position - 1]
        }
        if (itemViewType == 3 && hotTags != null && position - 1 - histroyItemCount < hotTags!!.size) {
            return hotTags!![position - 1 - histroyItemCount]
        }
        return null
    }

    /**
     * 设置历史标签数据
     *
     * @param historyTagList 历史标签数据
     */
    fun setHistoryTags(historyTagList: MutableList<TagBean>) {
        // The identity check matters: if the same instance were passed in, clear() would empty it
        // before addAll, leaving the list empty. Copying into the held list also changes the list
        // that was adopted on the first call.
        if (histroyTags == null) {
            histroyTags = historyTagList
        } else if (histroyTags !== historyTagList) {
            histroyTags!!.clear()
            histroyTags!!.addAll(historyTagList)
        }
        // Uses a full refresh because the row count and whether a header appears can both change.
        notifyDataSetChanged()
    }

    /**
     * 设置热门标签数据
     *
     * @param hotTagList 热门标签数据
     */
    fun setHotTags(hotTagList: MutableList<TagBean>) {
        // Same adopt-then-copy rule as setHistoryTags. The identity check keeps a repeated
        // instance from being cleared.
        if (hotTags == null) {
            hotTags = hotTagList
        } else if (hotTags !== hotTagList) {
            hotTags!!.clear()
            hotTags!!.addAll(hotTagList)
        }
        notifyDataSetChanged()
    }

    /**
     * 清空历史记录点击事件 listener
     *
     * @param onCleanHistoryTagListener 清空历史记录点击事件 listener
     */
    fun setCleanHistoryListener(onCleanHistoryTagListener: View.OnClickListener) {
        // Only CleanViewHolder instances created after this call get the listener, because each
        // one reads it once in its init block.
        cleanHistoryListener = onCleanHistoryTagListener
    }

    /**
     * 标签点击事件 listener
     *
     * @param onTagClickListener 标签点击事件 listener
     */
    private var tagClickListener: OnTopicClickListener<TagBean>? = null
    fun setTagClickListener(onTagClickListener: OnTopicClickListener<TagBean>) {
        // Unlike the clean listener, this one is read when a click happens, so setting it later
        // still reaches existing rows.
        tagClickListener = onTagClickListener
    }

    /**
     * 点击事件ClickListener
     */
    private val tagItemClickListener = View.OnClickListener { v ->
        if (v.tag != null && tagClickListener != null) {
            // The tag was set by bindTag on the clicked view, which is the history TextView or the
            // hot row container.
            val tagBean = v.tag as TagBean
            if (recyclerView != null) {
                val childAdapterPosition = recyclerView!!.getChildAdapterPosition(v)
                // A negative position means the view has no current adapter position. Tracking is
                // then skipped, but the click is still forwarded below.
                if (childAdapterPosition >= 0) {
                    // The position value sent is the adapter position itself. Because the header
                    // sits at 0, this is the 1-based index within the history tags.
                    if (childAdapterPosition < histroyItemCount) {
                        //历史标签
                        PageTracker.getInstance().setOutSegments("tag_history", "" + childAdapterPosition)
                        val paramList = ArrayList<Param>()
                        paramList.add(Param("tag_id", "" + tagBean.tagId))
                        paramList.add(Param("tag_name", tagBean.tagName))
                        paramList.add(Param("tag_type", "" + 1))
                        PageTracker.getInstance().trackEventFull("tag_select", "tag_history", "" + childAdapterPosition, 1, 9999, 0, 0, paramList)
                    } else {
                        val paramList = ArrayList<Param>()
                        paramList.add(Param("tag_id", "" + tagBean.tagId))
                        paramList.add(Param("tag_name", tagBean.tagName))
                        paramList.add(Param("tag_type", "" + 1))
                        // The index is taken relative to the hot section, so it is 1-based for hot
                        // tags. Example: with histroyItemCount 3, a click at position 5 reports
                        // "2". Here the event is sent before setOutSegments, the reverse of the
                        // history branch.
                        PageTracker.getInstance().trackEventFull("tag_select", "tag_hot", "" + (childAdapterPosition - histroyItemCount), 1, 9999, 0, 0, paramList)
                        PageTracker.getInstance().setOutSegments("tag_hot", "" + (childAdapterPosition - histroyItemCount))
                    }
                }
            }
            // Runs even when no RecyclerView is attached or tracking was skipped.
            tagClickListener!!.onTopicClick(tagBean)
        }
    }

    /**
     * 历史标签 ViewHolder
     */
    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tagText: TextView = itemView.findViewById(R.id.tv_tag)

        fun bindTag(tagBean: TagBean) {
            tagText.text = tagBean.tagName
            // Stores the bean on the view so the shared click listener can read it.
            tagText.tag = tagBean
        }

        init {
            tagText.setOnClickListener(tagItemClickListener)
            // Loads the icon once per holder, not once per bind. It is drawn 16dp square to the
            // left of the text with 4dp of padding, and it is removed when Glide clears the load.
            GlideRequestsFactory.with(tagText)
                    .load(R.drawable.community_icon_hot_search_tag)
                    .into(object : SimpleTarget<Drawable?>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable?>?) {
                            resource.setBounds(0, 0, DensityUtils.dp2px(16f), DensityUtils.dp2px(16f))
                            tagText.setCompoundDrawables(resource, null, null, null);
                            tagText.compoundDrawablePadding = DensityUtils.dp2px(4f)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            super.onLoadCleared(placeholder)
                            tagText.setCompoundDrawables(null, null, null, null)
                        }
                    })
        }
    }

    /**
     * 历史标签 Head ViewHolder
     */
    inner class CleanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cleanView: TextView = itemView.findViewById(R.id.tv_clean)

        init {
            // Reads cleanHistoryListener at creation time, so it may be null if the listener is
            // set too late.
            cleanView.setOnClickListener(cleanHistoryListener)
        }
    }

    /**
     * 热门标签 Head ViewHolder
     */
    inner class HeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * 热门标签 ViewHolder
     */
    inner class HotTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutContainer: RelativeLayout
        private val nameText: TextView
        private val descText: TextView
        private val coverImage: ImageView
        fun bindTag(tagBean: TagBean) {
            // The container carries the bean because the click listener is registered on it.
            layoutContainer.tag = tagBean
            nameText.text = tagBean.tagName
            // A zero view count hides the description. Otherwise the description shows the
            // formatted count followed by the community_browse string. Visibility is set in both
            // branches because recycled holders keep their earlier state.
            if (tagBean.display_view_count == 0) {
                descText.visibility = View.GONE
            } else {
                descText.text = String.format("%s%s",
                        NumberFormatter.formatCount(tagBean.display_view_count),
                        BaseApplication.getApplication().getString(R.string.community_browse))
                descText.visibility = View.VISIBLE
            }
        }

        init {
            layoutContainer = itemView.findViewById(R.id.rl_tag_layout)
            nameText = itemView.findViewById(R.id.tv_tag_name)
            descText = itemView.findViewById(R.id.tv_tag_dec)
            coverImage = itemView.findViewById(R.id.iv_tag_cover)
            // Clicks are taken on the container, so the whole row reacts and not only the name.
            layoutContainer.setOnClickListener(tagItemClickListener)
            // The icon is set once as a fixed background resource. bindTag never changes it per
            // tag.
            coverImage.setBackgroundResource(R.drawable.community_icon_hot_search_tag)
        }
    }

}
