/*
 * Feeds a RecyclerView of topic search results in which row 0 always uses the head layout. That
 * row is either a create row showing the typed keyword or, when the first result's name equals the
 * keyword, that first result itself. showHead decides which, and when it is set every result moves
 * down one position in getItemCount and onBindViewHolder. splitKeyword must set the keyword before
 * results arrive through updateTopics, because the name match and the highlighting both read it.
 * Each row keeps its TopicBean in its container's tag, and one shared click listener reads it
 * back, trims names of topics whose id is 0, sends analytics and forwards to the
 * OnTopicClickListener.
 */
package search

import listener.OnTopicClickListener
import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.net.params.NumberFormatter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.emoji.util.EmojiUtils
import highlight.KeywordHighlighter

class TopicSearchAdapter(topics: MutableList<TopicBean>?, context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null means nothing has been loaded yet, and every reader treats it as an empty list.
     */
    private var topics: MutableList<TopicBean>? = null
    private val inflater: LayoutInflater
    /**
     * Holds one-character strings taken from the stripped keyword, and every bound name is
     * highlighted against them.
     */
    private val keywordChars = ArrayList<String>()
    private var keyword: String? = null
    /**
     * When true, the create row takes position 0, so result i is shown at position i + 1.
     */
    private var showHead: Boolean = false
    private var listener: OnTopicClickListener<TopicBean>? = null

    /**
     * All holders share this one instance, and only the clicked view's tag tells which topic was
     * hit.
     */
    private val itemClickListener = View.OnClickListener { v -> onTopicClick(v) }

    init {
        // The list is kept by reference, so later clear and addAll calls also change the caller's
        // list.
        this.topics = topics
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * 延迟调用刷新UI
     */
    private fun notifyDataSetChangedLater() {
        // clearTopics posts this call so that the notify runs after the current layout pass ends.
        notifyDataSetChanged()
    }

    private fun onTopicClick(v: View) {
        // Clicks on a view without a tag, or made before a listener is set, are ignored.
        if (v.tag != null && listener != null) {
            val topic = v.tag as TopicBean
            //修正TopicName
            if (topic.topic_id == 0L) {
                val content = topic.topic_name
                var start = 0
                var end = content.length - 1
                var firstSpace = -1
                for (i in 0..end) {
                    val curChar = if (firstSpace == -1) start else end
                    val isSpace = content[curChar].toInt() <= ' '.toInt() //检测到连续的空白字符，则进行修剪，否则不处理
                    // Until a non-whitespace character appears, start moves forward and that index
                    // is stored in firstSpace. After that, end moves back from the last character
                    // until it reaches a non-whitespace one. An all-whitespace or empty name
                    // becomes "".
                    if (firstSpace == -1) {
                        if (isSpace) {
                            ++start
                        } else {
                            firstSpace = i
                        }
                    } else {
                        if (isSpace) {
                            --end
                        } else {
                            break
                        }
                    }
                }
                topic.topic_name = content.subSequence(start, end + 1).toString()
            }
            //埋点统计
            StatisticsTopicBean.statisticClickTopic(topic.topic_name, topic.topic_id.toString(), "6")
            if (topics == null || topics!!.isEmpty()) {
                PageTracker.getInstance().setOutSegments("search_result", "1")
            } else {
                // The reported position counts from 1. A topic that is not in the list, such as
                // the keyword topic built by the create row, gives indexOf -1 and so reports "0".
                PageTracker.getInstance().setOutSegments("search_result", ((topics?.indexOf(topic) ?: 0) + 1).toString())
            }
            //触发点击回调
            listener?.onTopicClick(topic)
        }
    }

    override fun getItemCount(): Int {
        return (if (topics != null) topics!!.size else 0) + if (showHead) 1 else 0
    }

    fun clearTopics(recyclerView: RecyclerView) {
        if (topics != null) {
            topics!!.clear()
        }
        showHead = false
        // RecyclerView throws if it is notified while computing layout, so in that case the
        // refresh is posted to run later.
        if (recyclerView.isComputingLayout) {
            recyclerView.post { notifyDataSetChangedLater() }
        } else {
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeadTagViewHolder) {
            var tag: TopicBean? = null
            // With no create row, position 0 shows topics[0] in the head layout. With a create
            // row, the head gets no topic and shows the keyword.
            if (!showHead && topics != null) {
                tag = topics!![position]
            }
            holder.bind(showHead, tag)
        }
        if (holder is HotTagViewHolder && topics != null) {
            // Subtracts the create row's slot so that position 1 maps to topics[0] whenever
            // showHead is set.
            val tag = topics!![position - if (showHead) 1 else 0]
            if (tag != null) {
                holder.bind(tag)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only position 0 returns type 1, so there is exactly one head holder per list.
        if (viewType == 1) {
            val headView = inflater.inflate(R.layout.activity_community_tag_search_item_head, parent, false)
            return HeadTagViewHolder(headView)
        } else {
            val hotView = inflater.inflate(R.layout.activity_community_tag_search_hot_item, parent, false)
            return HotTagViewHolder(hotView)
        }
    }

    fun splitKeyword(curKeyWord: String) {
        keyword = curKeyWord
        keywordChars.clear()
        // Each character is split off by UTF-16 unit after stripping, and highlighting matches per
        // character, not the whole word.
        val chars = EmojiUtils.stripInvalidChars(curKeyWord)
        val count = chars.length
        for (i in 0 until count) {
            keywordChars.add(chars.substring(i, i + 1))
        }
    }

    fun updateTopics(newTopics: MutableList<TopicBean>?, replace: Boolean) {
        if (newTopics != null && newTopics.isNotEmpty()) {
            if (topics == null) {
                topics = newTopics
                val topic = newTopics[0]
                // The comparison is exact and case-sensitive, so keyword "cat" with first result
                // "Cat" still shows the create row.
                showHead = !TextUtils.equals(topic?.topic_name, keyword)
                notifyDataSetChanged()
            } else if (replace) {
                // When the same list is passed back, clearing it first would empty the source
                // before addAll, so it is left as it is.
                if (topics !== newTopics) {
                    topics!!.clear()
                    topics!!.addAll(newTopics)
                }
                val topic = topics!![0]
                showHead = !TextUtils.equals(topic?.topic_name, keyword)
                notifyDataSetChanged()
            } else {
                // itemCount already includes the head, so new rows start right after the last one.
                // For example, a head plus 10 topics with 5 appended inserts at positions 11 to
                // 15.
                val oldCount = itemCount
                val addedCount = newTopics.size
                topics!!.addAll(newTopics)
                notifyItemRangeInserted(oldCount, addedCount)
            }
        } else {
            /**
             * 如果列表不为空，且第一个匹配到的Tag中的名字又和搜索关键词匹配，则不显示创建话题
             */
            showHead = topics == null || topics!!.isEmpty() || !TextUtils.equals(topics!![0]?.topic_name, keyword)
            // A replace with no results empties the list and forces the create row, which leaves
            // that row as the only item.
            if (replace) {
                if (topics != null) {
                    topics!!.clear()
                }
                showHead = true
            }
            notifyDataSetChanged()
        }
    }

    fun setOnTopicClickListener(listener: OnTopicClickListener<TopicBean>) {
        this.listener = listener
    }

    // 第一项固定使用头部布局
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            1
        } else {
            0
        }
    }

    inner class HeadTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: RelativeLayout = itemView.findViewById(R.id.rl_tag_head)
        private val createView: TextView
        private val nameView: TextView
        private val descView: TextView
        private val coverView: ImageView

        init {
            createView = itemView.findViewById(R.id.tv_create)
            nameView = itemView.findViewById(R.id.tv_tag_name)
            descView = itemView.findViewById(R.id.tv_tag_dec)
            coverView = itemView.findViewById(R.id.iv_tag_cover)
            container.setOnClickListener(itemClickListener)
            coverView.setBackgroundResource(R.drawable.community_publish_topic)
        }

        fun bind(showHeader: Boolean, topicBean: TopicBean?) {
            if (showHeader) {
                descView.visibility = View.GONE
                createView.visibility = View.VISIBLE
                // keyword must already be set by splitKeyword, because the create row dereferences
                // it here.
                nameView.text = Html.fromHtml(KeywordHighlighter.highlight(keyword!!, keywordChars))

                val topic = TopicBean()
                // The bean made for the create row carries only the keyword as its name. Clicking
                // it sends this bean to the listener.
                topic.topic_name = keyword
                container.tag = topic
            } else {
                descView.visibility = View.VISIBLE
                createView.visibility = View.GONE

                if (topicBean != null) {
                    val content = topicBean.topic_name
                    nameView.text = Html.fromHtml(KeywordHighlighter.highlight(content, keywordChars))
                    // A view count of zero hides the description line and shows no number.
                    if (topicBean.display_view_count == 0) {
                        descView.visibility = View.GONE
                    } else {
                        descView.text = String.format("%s%s", NumberFormatter.formatCount(topicBean.display_view_count), BaseApplication.getApplication().getString(R.string.community_browse))
                        descView.visibility = View.VISIBLE
                    }

                    container.tag = topicBean
                }
            }
        }
    }

    inner class HotTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: RelativeLayout = itemView.findViewById(R.id.rl_tag_layout)
        private val nameView: TextView
        private val descView: TextView
        private val coverView: ImageView

        init {
            nameView = itemView.findViewById(R.id.tv_tag_name)
            descView = itemView.findViewById(R.id.tv_tag_dec)
            coverView = itemView.findViewById(R.id.iv_tag_cover)
            container.setOnClickListener(itemClickListener)
            coverView.setBackgroundResource(R.drawable.community_publish_topic)
        }

        fun bind(topicBean: TopicBean) {
            // The tag is set on every bind so that a recycled holder reports the topic it now
            // shows.
            container.tag = topicBean
            val content = topicBean.topic_name
            nameView.text = Html.fromHtml(KeywordHighlighter.highlight(content, keywordChars))

            if (topicBean.display_view_count == 0) {
                descView.visibility = View.GONE
            } else {
                descView.text = String.format("%s%s", NumberFormatter.formatCount(topicBean.display_view_count), BaseApplication.getApplication().getString(R.string.community_browse))
                descView.visibility = View.VISIBLE
            }
        }
    }
}
