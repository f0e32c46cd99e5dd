/*
 * Builds one grid list of topics in two optional sections: recently browsed topics under a history
 * header, then hot topics under a hot header, each section shown only when its list is non-empty.
 * Flat positions are mapped to sections through historyRowCount and hotRowCount, which count a
 * section's header plus its topics, so view types, binding and getTopicAt all subtract the same
 * header offsets. Bound holders store their TopicBean in the clickable view's tag, and
 * onTopicItemClick reads it back, reports it and passes it to the topic click listener.
 * spanSizeLookup must be given to the GridLayoutManager for history topics to share rows.
 */
package search

import listener.OnTopicClickListener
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
import app.net.params.NumberFormatter
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import frame.GlideRequestsFactory
import display.DensityUtils

/**
 * 话题搜索/推荐列表的Adapter
 */
class TagSearchTopicAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        private const val TYPE_HISTORY_HEAD = 0
        private const val TYPE_HISTORY = 1
        private const val TYPE_HOT_HEAD = 2
        private const val TYPE_HOT = 3
    }

    /**
     * 最近浏览的话题
     */
    private var historyTopics: MutableList<TopicBean>? = null

    /**
     * 热门话题
     */
    private var hotTopics: MutableList<TopicBean>? = null

    /**
     * 话题点击回调
     */
    private var topicClickListener: OnTopicClickListener<TopicBean>? = null
    /**
     * Read when a history header holder is created, so it must be set before that header is first
     * laid out; headers created earlier keep the old listener.
     */
    private var cleanHistoryListener: View.OnClickListener? = null

    private val layoutInflater: LayoutInflater

    /**
     * Counts the header plus topics, so 3 history topics give 4 rows, while an empty or null list
     * gives 0 and hides the header too.
     */
    private val historyRowCount: Int
        get() = if (historyTopics != null && !historyTopics!!.isEmpty()) historyTopics!!.size + 1 else 0

    /**
     * Same rule as historyRowCount for the hot section, whose rows start right after the history
     * rows.
     */
    private val hotRowCount: Int
        get() = if (hotTopics != null && !hotTopics!!.isEmpty()) hotTopics!!.size + 1 else 0

    init {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    private val itemClickListener = View.OnClickListener { v -> onTopicItemClick(v) }

    val spanSizeLookup: GridLayoutManager.SpanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // History topic rows take span 1 and all headers and hot rows take span 2; with 3
            // history topics, positions 1 to 3 get 1 and everything else gets 2.
            return if (historyRowCount > 0 && position > 0 && position < historyRowCount) 1 else 2
        }
    }

    /**
     * 话题点击事件回调
     *
     * @param view 点击到的View
     */
    private fun onTopicItemClick(view: View) {
        // Both header views have no tag, and rows only get a tag once bound, so taps on unbound
        // views and taps made with no listener are ignored.
        if (view.tag != null && topicClickListener != null) {
            // isHistorySelectTopic picks the statistics source and the tracked section below.
            val topicBean = view.tag as TopicBean
            //埋点统计
            StatisticsTopicBean.statisticClickTopic(topicBean.topic_name, topicBean.topic_id.toString(), if (topicBean.isHistorySelectTopic) "4" else "5")
            if (topicBean.isHistorySelectTopic) {
                // Rank is the 1-based index within its own section found by equality; a topic
                // missing from the list gives indexOf -1 and so rank "0".
                PageTracker.getInstance().setOutSegments("topic_history", ((if (historyTopics == null) 0 else historyTopics!!.indexOf(topicBean)) + 1).toString())
            } else {
                PageTracker.getInstance().setOutSegments("topic_hot", ((if (hotTopics == null) 0 else hotTopics!!.indexOf(topicBean)) + 1).toString())
            }

            topicClickListener?.onTopicClick(topicBean)
        }
    }

    override fun getItemCount(): Int {
        return historyRowCount + hotRowCount
    }

    /**
     * With 3 history topics, position 0 is the history head, 1 to 3 are history topics, 4 is the
     * hot head and 5 onward are hot topics; with no history, position 0 is the hot head.
     */
    override fun getItemViewType(position: Int): Int {
        val i = historyRowCount
        if (historyRowCount > 0) {
            if (position < i) {
                return if (position == 0) {
                    TYPE_HISTORY_HEAD
                } else {
                    TYPE_HISTORY
                }
            } else if (position == i) {//热门的分割行
                return TYPE_HOT_HEAD
            }
        } else if (position == 0) {//没有历史浏览的，有热门的分割行
            return TYPE_HOT_HEAD
        }
        return TYPE_HOT
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Headers hold no per-row data; their text and listener are set when they are created.
        if (holder is HistoryHeadViewHolder || holder is HotHeadViewHolder) {
            return
        }
        if (holder is HistoryTopicViewHolder && historyTopics != null) {
            // With history present, position 1 is index 0, because the history header takes
            // position 0.
            val topicBean = historyTopics!![position - 1]//减去分割行
            if (topicBean != null) {
                (holder as HistoryTopicViewHolder?)!!.bindHistoryTopic(topicBean)
            }
        }
        if (holder is HotTopicViewHolder && hotTopics != null) {
            // With 3 history topics, position 5 gives 5 - 1 - 4 = 0, the first hot topic.
            val topicBean = hotTopics!![position - 1 - historyRowCount]//减去分割行和以浏览的话题数量
            if (topicBean != null) {
                (holder as HotTopicViewHolder?)!!.bindHotTopic(topicBean)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rtn: RecyclerView.ViewHolder
        rtn = when (viewType) {
            TYPE_HISTORY_HEAD -> {
                val view = layoutInflater.inflate(R.layout.activity_community_tag_search_history_item_head, parent, false)
                HistoryHeadViewHolder(view)
            }
            TYPE_HISTORY -> {
                val view = layoutInflater.inflate(R.layout.activity_community_tag_search_history_item, parent, false)
                HistoryTopicViewHolder(view)
            }
            TYPE_HOT_HEAD -> {
                val view = layoutInflater.inflate(R.layout.activity_community_tag_search_hot_item_head, parent, false)
                HotHeadViewHolder(view)
            }
            TYPE_HOT -> {
                val view = layoutInflater.inflate(R.layout.activity_community_tag_search_hot_item, parent, false)
                HotTopicViewHolder(view)
            }
            else -> {
                val view = layoutInflater.inflate(R.layout.activity_community_tag_search_hot_item, parent, false)
                HotTopicViewHolder(view)
            }
        }
        return rtn
    }

    /**
     * Returns null for headers and for positions beyond the data; with 2 history topics, position
     * 4 is the first hot topic, index 4 - 1 - 3 = 0.
     */
    fun getTopicAt(position: Int): TopicBean? {
        var rtn: TopicBean? = null
        val viewType = getItemViewType(position)
        if (viewType == TYPE_HISTORY && position - 1 < (historyTopics?.size ?: 0)) {
            rtn = if (historyTopics != null) historyTopics!![position - 1] else rtn
        }
        if (viewType == TYPE_HOT && position - 1 - historyRowCount < (hotTopics?.size
                        ?: 0)) {
            rtn = if (hotTopics != null) hotTopics!![position - 1 - historyRowCount] else rtn
        }
        return rtn
    }

    /**
     * The first call keeps the caller's list itself, so later calls with a different list clear
     * and refill that same instance; passing the same instance again only refreshes.
     */
    fun setHistoryTopics(historyTopicList: MutableList<TopicBean>) {
        if (historyTopics == null) {
            historyTopics = historyTopicList
        } else if (historyTopics !== historyTopicList) {
            historyTopics!!.clear()
            historyTopics!!.addAll(historyTopicList)
        }
        // Refreshes every row because section sizes, and so every position after them, may shift.
        notifyDataSetChanged()
    }

    /**
     * Same ownership rule as setHistoryTopics: the first list is kept and later lists are copied
     * into it.
     */
    fun setHotTopics(hotTopicList: MutableList<TopicBean>) {
        if (hotTopics == null) {
            hotTopics = hotTopicList
        } else if (hotTopics !== hotTopicList) {
            hotTopics!!.clear()
            hotTopics!!.addAll(hotTopicList)
        }
        notifyDataSetChanged()
    }

    fun setCleanHistoryListener(onCleanHistoryTopicListener: View.OnClickListener) {
        cleanHistoryListener = onCleanHistoryTopicListener
    }

    fun setTopicClickListener(onTopicClickListener: OnTopicClickListener<TopicBean>) {
        topicClickListener = onTopicClickListener
    }

    internal inner class HistoryHeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var cleanButton: TextView
        private var titleView: TextView

        init {
            cleanButton = itemView.findViewById(R.id.tv_clean)
            // Uses cleanHistoryListener as it stands at creation time, which may still be null.
            cleanButton.setOnClickListener(cleanHistoryListener)
            titleView = itemView.findViewById(R.id.tv_title)
            titleView.setText(R.string.meitu_community_topic_search_history)
        }
    }

    internal inner class HistoryTopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tagView: TextView

        init {
            tagView = itemView.findViewById(R.id.tv_tag)
            // The tag view itself is the click target, so bindHistoryTopic stores the bean on it.
            tagView.setOnClickListener(itemClickListener)
            // The topic icon loads once per holder and is sized to 16dp with 4dp padding once
            // ready.
            GlideRequestsFactory.with(tagView).load(R.drawable.community_publish_topic).into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    resource.setBounds(0, 0, DensityUtils.dpToPx(16f), DensityUtils.dpToPx(16f))
                    tagView.setCompoundDrawables(resource, null, null, null)
                    tagView.compoundDrawablePadding = DensityUtils.dpToPx(4f)
                }

                override fun onLoadCleared(drawable: Drawable?) {
                    super.onLoadCleared(drawable)
                    // Removes the icon when Glide clears the load, so the view does not keep a
                    // drawable Glide no longer holds.
                    tagView.setCompoundDrawables(null, null, null, null)
                }
            })
        }

        fun bindHistoryTopic(topicBean: TopicBean) {
            tagView!!.text = topicBean.topic_name
            // The bean's history flag is not set here; it is used exactly as supplied in the
            // history list.
            tagView.tag = topicBean
        }
    }

    internal inner class HotHeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            val title = itemView.findViewById<TextView>(R.id.tv_title)
            title.setText(R.string.meitu_community_topic_search_hot)
        }
    }

    internal inner class HotTopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val itemLayout: RelativeLayout
        private val nameView: TextView
        private val descView: TextView
        private val coverView: ImageView

        init {
            itemLayout = itemView.findViewById(R.id.rl_tag_layout)
            // The whole row layout is clickable and carries the tag, not the text views.
            itemLayout.setOnClickListener(itemClickListener)
            nameView = itemView.findViewById(R.id.tv_tag_name)
            descView = itemView.findViewById(R.id.tv_tag_dec)
            coverView = itemView.findViewById(R.id.iv_tag_cover)
            //使用默认占位图
            coverView!!.setBackgroundResource(R.drawable.community_publish_topic)
        }

        fun bindHotTopic(topicBean: TopicBean) {
            // Marks the bean as a hot pick so onTopicItemClick reports it under the hot section.
            topicBean.isHistorySelectTopic = false
            itemLayout!!.tag = topicBean
            nameView!!.text = topicBean.topic_name
            // A count of 0 hides the line; otherwise it shows the formatted count followed by the
            // browse label.
            if (topicBean.display_view_count == 0) {
                descView!!.visibility = View.GONE
            } else {
                val text = String.format("%s%s", NumberFormatter.formatCount(topicBean.display_view_count), BaseApplication.getApplication().getString(
                        R.string.community_browse))
                descView!!.text = text
                descView.visibility = View.VISIBLE
            }
        }
    }
}
