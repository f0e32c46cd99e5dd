/*
 * RecyclerView adapter for search suggestions that uses two row layouts. Beans whose type is 1 get
 * a user row with avatar, name, feed count and follower count, and every other bean gets a plain
 * text row. Callers assign items, which refreshes the whole list, and call setKeyword so each
 * character of the filtered keyword is passed to KeywordHighlighter, whose output is rendered as
 * HTML. Clicks go through one shared listener, which maps the clicked view to its adapter position
 * with the RecyclerView captured on attach, then hands the bean and position to the registered
 * OnItemClickListener.
 */
package search

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.UserDisplayHelper
import app.net.params.NumberFormatter
import app.system.android.ResourceUtils
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.SearchTipBean
import com.renvozo.mtcommunity.emoji.util.EmojiUtils
import highlight.KeywordHighlighter
import listener.OnItemClickListener

class SuggestAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * View type for beans whose type is 1; every other bean uses the default type from
         * super.getItemViewType.
         */
        private const val TYPE_USER = 1
    }

    var items: List<SearchTipBean>? = null
        set(value) {
            // Assigning null empties the list, because getItemCount then returns 0.
            field = value
            // Triggers a full rebind, so rows are redrawn with the current keywordChars.
            notifyDataSetChanged()
        }
    private var keyword: String? = null
    private var listener: OnItemClickListener<SearchTipBean>? = null

    private fun buildFeedText(bean: SearchTipBean): String {
        // Produces the label string, a space, then the formatted feed count.
        return "${ResourceUtils.getString(R.string.meitu_journal)} ${NumberFormatter.formatCount(bean.feed_count)}"
    }

    private fun buildFanText(bean: SearchTipBean): String {
        return "${ResourceUtils.getString(R.string.account_my_follower)} ${NumberFormatter.formatIntCount(bean.fan_count)}"
    }

    class SuggestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val suggestView: TextView = itemView.findViewById(R.id.tv_suggest)
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
        val nameView: TextView = itemView.findViewById(R.id.tv_userName)
        val feedView: TextView = itemView.findViewById(R.id.tv_userFeed)
        val fansView: TextView = itemView.findViewById(R.id.tv_userFans)
        val container: ConstraintLayout = itemView.findViewById(R.id.cl_communitySearchItemUserSuggest)
    }

    /**
     * Holds the filtered keyword split into one-character strings for KeywordHighlighter; it is
     * only read at bind time, so rows already on screen keep their old highlighting until they are
     * bound again.
     */
    private val keywordChars = ArrayList<String>()

    fun setKeyword(key: String) {
        keyword = EmojiUtils.stripInvalidChars(key)

        keywordChars.clear()
        var index = 0
        // Each substring is one UTF-16 unit, so "ab" becomes ["a", "b"], while a character outside
        // the Basic Multilingual Plane is split into two entries; a null keyword counts as length
        // 0 and leaves the list empty.
        while (index < keyword?.length ?: 0) {
            val keywordChar = keyword?.substring(index, index + 1)
            keywordChar?.let { keywordChars.add(it) }
            index++
        }
    }

    private var recyclerView: RecyclerView? = null

    private val itemClickListener = View.OnClickListener {
        onItemClicked(it)
    }

    private fun onItemClicked(view: View) {
        // Falls back to -1 when the adapter is not attached. The bounds check then drops clicks
        // that have no valid position or that point past a list which has since shrunk.
        val position = recyclerView?.getChildAdapterPosition(view) ?: -1
        if (position < 0 || position >= items?.size ?: 0) {
            return
        }
        listener?.onItemClick(items?.get(position), position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so onItemClicked can turn a clicked view into an adapter position; it is cleared
        // again on detach.
        this@SuggestAdapter.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this@SuggestAdapter.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_USER) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.community_search_item_user, parent, false)
            val holder = UserViewHolder(view)
            // User rows register the click on their container view, and plain rows register it on
            // the whole item view.
            holder.container.setOnClickListener(itemClickListener)
            holder
        } else {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.community_search_item_suggest, parent, false)
            val holder = SuggestViewHolder(view)
            holder.itemView.setOnClickListener(itemClickListener)
            holder
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bean = items?.get(position)
        when (holder) {
            is SuggestViewHolder -> {
                if (bean != null) {
                    // Cleared first because holders are recycled; otherwise a bean with null or
                    // empty text would show the previous row's text.
                    holder.suggestView.text = ""
                    bean.text?.let { beanText ->
                        if (!beanText.isNullOrEmpty()) {
                            holder.suggestView.text =
                                Html.fromHtml(KeywordHighlighter.highlight(beanText, keywordChars))
                        }
                    }
                    // Type 2 beans get the topic flag drawable at the start; all others have their
                    // drawables cleared so a recycled holder does not keep the flag.
                    if(bean.type != 2){
                        holder.suggestView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0,
                            0,
                            0,
                            0
                        )
                    } else if(bean.type == 2){
                        holder.suggestView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            R.drawable.community_icon_search_topic_flag,
                            0,
                            0,
                            0
                        )
                    }
                }
            }
            is UserViewHolder -> {
                if (bean != null) {
                    holder.nameView.text = ""
                    bean.text?.let { beanText ->
                        if (!beanText.isNullOrEmpty()) {
                            holder.nameView.text =
                                Html.fromHtml(KeywordHighlighter.highlight(beanText, keywordChars))
                        }
                    }
                    holder.feedView.text = buildFeedText(bean)
                    holder.fansView.text = buildFanText(bean)
                }
                // Runs even when bean is null, in which case a null avatar is passed.
                UserDisplayHelper.loadAvatar(holder.avatarView, bean?.avatar, 0)
            }
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // A null bean or null type falls to the default view type, just like any type other than
        // 1.
        return when (items?.get(position)?.type) {
            1 -> TYPE_USER
            else -> super.getItemViewType(position)
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener<SearchTipBean>) {
        this.listener = onItemClickListener
    }
}
