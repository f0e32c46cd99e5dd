/*
 * Adapter for tag search results, with an optional first row that offers the typed keyword as a
 * new tag. Position 0 always uses the head layout. When hasHeader is true, that row builds a
 * keyword tag and the real tags shift down by one; when it is false, the head layout shows the
 * first tag. updateTags sets hasHeader so the create row appears only when the first result's name
 * is not exactly the keyword, so setKeyword must come before updateTags. A click reads the TagBean
 * stored in the container's view tag, trims the name of keyword tags, reports a tag_select event
 * with the 1-based position when setRecyclerView supplied a RecyclerView, and then calls the topic
 * listener.
 */
package search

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
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.emoji.util.EmojiUtils
import listener.OnTopicClickListener
import highlight.KeywordHighlighter

class TagSearchAdapter2(private var tags: MutableList<TagBean>?, context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TYPE_HEAD = 1
    }

    private val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private var tagClickListener: OnTopicClickListener<TagBean>? = null
    private var keyword: String? = null

    // When set, the head item offers the typed keyword as a new tag
    private var hasHeader = false

    private var recyclerView: RecyclerView? = null

    /**
     * Returns early when there is no bean or no listener, so in those cases no event is tracked
     * either.
     */
    private fun onTagViewClicked(view: View) {
        val tag = view.tag
        if (tag == null || tagClickListener == null) {
            return
        }
        val tagBean = tag as TagBean
        // A tagId of 0 marks a tag built from the keyword by the head row. The trimmed name is
        // written back into the bean, so both the event parameters and the listener see it.
        if (tagBean.tagId == 0L) {
            // Strip leading and trailing whitespace and control characters
            val trimmedTagName = tagBean.tagName.trim { it <= ' ' }
            tagBean.tagName = trimmedTagName.toString()
        }
        val recyclerView = this.recyclerView
        if (recyclerView != null) {
            val adapterPosition = recyclerView.getChildAdapterPosition(view)
            if (adapterPosition >= 0) {
                // The position is reported 1-based: clicking adapter position 0 reports "1", and
                // with a header the first real tag reports "2".
                PageTracker.getInstance().setOutSegments("search_result", (adapterPosition + 1).toString())
                val params = ArrayList<EventParam.Param>()
                params.add(EventParam.Param("tag_id", tagBean.tagId.toString()))
                params.add(EventParam.Param("tag_name", tagBean.tagName))
                // "0" marks a new keyword tag and "1" marks an existing tag.
                params.add(EventParam.Param("tag_type", if (tagBean.tagId == 0L) "0" else "1"))
                PageTracker.getInstance().trackEventFull("tag_select",
                        "search_result",
                        (adapterPosition + 1).toString(),
                        1,
                        9999,
                        0,
                        0,
                        params)
            }
        }
        tagClickListener?.onTopicClick(tagBean)
    }

    private val itemClickListener = View.OnClickListener {
        onTagViewClicked(it)
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 always gets the head layout, whether or not hasHeader is set; without a
        // header it shows tags[0].
        return if (position == 0) {
            TYPE_HEAD
        } else {
            0
        }
    }

    override fun getItemCount(): Int {
        // Example: 3 tags with a header give 4 rows, and 3 tags without a header give 3 rows.
        return (tags?.size ?: 0) + if (hasHeader) {
            1
        } else {
            0
        }
    }

    fun clear() {
        // Empties the list object in place, which is the same object passed to the constructor or
        // adopted by updateTags.
        tags?.clear()
        hasHeader = false
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TagHeadViewHolder) {
            // With a header the head row receives null and builds its row from the keyword.
            // Without one it receives tags[position], which is tags[0] because only position 0
            // uses this holder.
            val item = if (!hasHeader) {
                tags?.get(position)
            } else {
                null
            }
            holder.bind(hasHeader, item)
        }
        if (holder is TagViewHolder) {
            tags?.let {
                // Removes the header offset: with a header, position 2 maps to tags[1].
                it[position - if (hasHeader) 1 else 0]?.let {
                    holder.bind(it)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEAD -> {
                val view = inflater.inflate(R.layout.activity_community_tag_search_item_head, parent, false)
                TagHeadViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.activity_community_tag_search_hot_item, parent, false)
                TagViewHolder(view)
            }
        }
    }

    private val keywordChars = ArrayList<String>()

    fun setKeyword(curKeyWord: String) {
        // The raw keyword is kept for the header row and the name comparisons in updateTags, while
        // only the highlight characters use the filtered form.
        keyword = curKeyWord

        keywordChars.clear()
        val filteredKeyword = EmojiUtils.stripInvalidChars(curKeyWord)
        var index = 0
        while (index < filteredKeyword.length) {
            val keywordChar = filteredKeyword.substring(index, index + 1)
            keywordChars.add(keywordChar)
            index++
        }
    }

    fun updateTags(newTags: MutableList<TagBean>?, replace: Boolean) {
        if (newTags.isNullOrEmpty()) {
            // With no new results, the header shows if the list is empty or its first name differs
            // from the keyword. With replace, the list is cleared and the header is forced on, so
            // keyword "cat" with no results leaves one row offering "cat".
            hasHeader = this.tags.isNullOrEmpty() || !TextUtils.equals(this.tags?.get(0)?.tagName, this.keyword)
            if (replace) {
                this.tags?.clear()
                hasHeader = true
            }
            notifyDataSetChanged()
            return
        }
        val tags = this.tags
        if (tags == null) {
            // On first load the adapter adopts the caller's list object itself, so later clear or
            // addAll calls change that same list.
            this.tags = newTags
            hasHeader = !TextUtils.equals(newTags[0].tagName, this.keyword)
            notifyDataSetChanged()
            return
        }
        if (replace) {
            tags.clear()
            tags.addAll(newTags)
            // The header is hidden only when the first result's name equals the keyword exactly,
            // compared case-sensitively by TextUtils.equals.
            hasHeader = !TextUtils.equals(tags[0].tagName, this.keyword)
            notifyDataSetChanged()
            return
        }
        // When appending, hasHeader stays as it was, and new rows start after the header and the
        // existing tags. Example: header plus 5 tags with 3 new gives an insert at position 6 with
        // a count of 3.
        val preHeader = if (hasHeader) {
            1
        } else {
            0
        }
        val positionStart = preHeader + tags.size
        val itemCount = newTags.size
        tags.addAll(newTags)
        notifyItemRangeInserted(positionStart, itemCount)
    }

    fun setOnTagClickListener(onTagClickListener: OnTopicClickListener<TagBean>) {
        this.tagClickListener = onTagClickListener
    }

    fun setRecyclerView(recyclerView: RecyclerView?) {
        // Without this, clicks skip the position lookup and event tracking but still reach the
        // listener.
        this.recyclerView = recyclerView
    }

    /**
     * Declared inner so it can reach itemClickListener, keyword and keywordChars.
     */
    inner class TagHeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: RelativeLayout = itemView.findViewById(R.id.rl_tag_head)
        private val createView: TextView = itemView.findViewById(R.id.tv_create)
        private val nameView: TextView = itemView.findViewById(R.id.tv_tag_name)
        private val descView: TextView = itemView.findViewById(R.id.tv_tag_dec)
        private val coverView: ImageView = itemView.findViewById(R.id.iv_tag_cover)

        init {
            // The listener is registered once per holder, and each bind passes its current data
            // through container.tag.
            container.setOnClickListener(itemClickListener)
            coverView.setBackgroundResource(R.drawable.community_icon_hot_search_tag)
        }

        fun bind(hasHeader: Boolean, tagBean: TagBean?) {
            if (hasHeader) {
                descView.visibility = View.GONE
                createView.visibility = View.VISIBLE
                // Relies on a keyword having been set; a null keyword throws here.
                nameView.text = Html.fromHtml(KeywordHighlighter.highlight(keyword!!, keywordChars))
                // A fresh bean with id 0 is built on each bind, which the click handler treats as
                // a keyword tag.
                container.tag = TagBean(0, keyword, 0, 3)
            } else {
                createView.visibility = View.GONE
                if (tagBean != null) {
                    nameView.text = Html.fromHtml(KeywordHighlighter.highlight(tagBean.tagName, keywordChars))
                    if (tagBean.display_view_count == 0) {
                        descView.visibility = View.GONE
                    } else {
                        // The formatted count is followed directly by the localized label, with no
                        // separator between them.
                        descView.text = String.format("%s%s",
                                NumberFormatter.formatCount(tagBean.display_view_count.toLong()),
                                BaseApplication.getApplication().getString(R.string.community_browse))
                        descView.visibility = View.VISIBLE
                    }
                    // Only head-row beans get from set to 3 here; rows bound by TagViewHolder
                    // leave it unchanged.
                    tagBean.from = 3
                    container.tag = tagBean
                }
            }
        }
    }

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: RelativeLayout = itemView.findViewById(R.id.rl_tag_layout)
        private val nameView: TextView = itemView.findViewById(R.id.tv_tag_name)
        private val descView: TextView = itemView.findViewById(R.id.tv_tag_dec)
        private val coverView: ImageView = itemView.findViewById(R.id.iv_tag_cover)

        init {
            container.setOnClickListener(itemClickListener)
            coverView.setBackgroundResource(R.drawable.community_icon_hot_search_tag)
        }

        fun bind(tagBean: TagBean) {
            // Stored on every bind so a recycled holder hands its current bean to the click
            // handler.
            container.tag = tagBean
            val tagName = tagBean.tagName
            nameView.text = Html.fromHtml(KeywordHighlighter.highlight(tagName, keywordChars))
            if (tagBean.display_view_count == 0) {
                descView.visibility = View.GONE
            } else {
                descView.text = String.format("%s%s",
                        NumberFormatter.formatCount(tagBean.display_view_count.toLong()),
                        BaseApplication.getApplication().getString(R.string.community_browse))
                descView.visibility = View.VISIBLE
            }
        }
    }
}
