/*
 * Shows user search results as RecyclerView rows, each with an avatar, a highlighted name, an ID,
 * a fan count and a follow button. replaceUsers and addUsers fill the list but never notify the
 * adapter, so the caller must do so. setSearchKeyword splits the keyword into single characters,
 * and onBindViewHolder passes them to Highlighter, whose HTML is rendered through Html.fromHtml.
 * Each row stores its bean in the view tag, and the adapter itself handles the row clicks,
 * forwarding the bean and its list index to the registered listener.
 */
package search

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.UserDisplayHelper
import listener.OnItemClickListener
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.SearchUserBean
import com.renvozo.mtcommunity.emoji.util.EmojiUtils
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.util.ImageThumbnailUtils
import app.ads.download.FollowStateMapper
import app.net.params.NumberFormatter

class SearchUserAdapter(private val context: Context) :
    RecyclerView.Adapter<SearchUserAdapter.ViewHolder>(),
    View.OnClickListener {
    /**
     * getUsers hands out this same list, so callers see later changes to it.
     */
    private val userList = ArrayList<SearchUserBean>()

    private var searchKeyword: String? = null
    /**
     * Holds one entry per keyword character; for example, "ab1" becomes ["a", "b", "1"].
     */
    private val keywordChars = ArrayList<String>()

    fun getUsers(): List<SearchUserBean> {
        return userList
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    fun replaceUsers(lists: List<SearchUserBean>?) {
        userList.clear()
        if (lists != null) {
            userList.addAll(lists)
        }
    }

    fun setSearchKeyword(key: String) {
        // Invalid characters are stripped before splitting, so they are never highlighted.
        searchKeyword = EmojiUtils.stripInvalidChars(key)
        keywordChars.clear()
        val len: Int = searchKeyword?.length ?: 0
        for (i in 0 until len) {
            val charKey: String? = searchKeyword?.substring(i, i + 1)
            charKey?.let { keywordChars.add(it) }
        }
    }

    /**
     * Dedup relies on SearchUserBean equality and checks the growing list, so duplicates within
     * lists are dropped too; each check costs O(n).
     */
    fun addUsers(lists: List<SearchUserBean>) {
        for (user in lists) {
            if (!userList!!.contains(user)) {
                userList!!.add(user)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(
                R.layout.community_search_user_from_home_item_layout,
                viewGroup, false
            )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val user = userList!![position]
        // The tag lets the shared onClick recover this row's bean.
        viewHolder.itemView.tag = user

        val avatarUri =
            ImageThumbnailUtils.getThumbnailUrl(user.avatar_url, 45)
        UserDisplayHelper.loadAvatar(
            viewHolder.avatarImage,
            avatarUri,
            user.identity_type,
            1
        )

        val name = user.screenName
        if (name != null) {
            val spanStr = Highlighter.highlightKeywords(name, keywordChars)
            viewHolder.screenNameView.text = Html.fromHtml(spanStr)
        } else {
            viewHolder.screenNameView.text = ""
        }

        val userId = user.uid
        if (TextUtils.isEmpty(userId)) {
            viewHolder.meituIdView.visibility = View.GONE
        } else {
            val idString =
                context.getString(R.string.community_mt_id_format, user.uid.toString())

            // The ID is highlighted only for an all-digit keyword with exactly one result;
            // otherwise it is shown as plain text.
            if (searchKeyword != null && searchKeyword!!.matches("[0-9]+".toRegex()) && itemCount == 1) {
                //search id
                val spanStr = Highlighter.highlightKeywords(idString, keywordChars)
                viewHolder.meituIdView.text = Html.fromHtml(spanStr)
            } else {
                viewHolder.meituIdView.text = idString
            }
            viewHolder.meituIdView.visibility = View.VISIBLE
        }

        // For users of type 1, the fan count is hidden.
        if (user.type == 1) {
            //不显示粉丝数
            viewHolder.fansCountView.visibility = View.GONE
        } else {
            viewHolder.fansCountView.text = String.format(
                "%s%s", context.getString(
                    R.string
                        .fans
                ),
                NumberFormatter.formatIntCount(user.fan_count.toInt()))
            viewHolder.fansCountView.visibility = View.VISIBLE

        }


        // The follow button appears only for other users. INVISIBLE keeps the button's space, so
        // rows stay aligned with the current user's row.
        if (!TextUtils.isEmpty(userId)
            && userId.toLong() != AccountLoginHelper.getCurrentUid()
        ) {
            viewHolder.followView.visibility = View.VISIBLE

            val state = FollowStateMapper.toFollowState(user.friendshipStatus)

            viewHolder.followView.bindUser(user.uid.toLong(), state)
        } else {
            viewHolder.followView.visibility = View.INVISIBLE
        }
    }

    private var clickListener: OnItemClickListener<SearchUserBean>? = null

    fun setOnObjectClickListener(listener: OnItemClickListener<SearchUserBean>) {
        clickListener = listener
    }

    override fun onClick(view: View?) {
        // Clicks without a tagged bean or a listener do nothing.
        if (view == null || view.tag == null || clickListener == null) {
            return
        }
        val user = view.tag as SearchUserBean
        if (clickListener != null) {
            // indexOf returns the first equal bean's position, or -1 if the list no longer holds
            // it.
            clickListener!!.onItemClick(user, userList!!.indexOf(user))
        }

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarImage: ImageView = view.findViewById(R.id.avatar_img)
        val screenNameView: TextView
        val meituIdView: TextView
        val fansCountView: TextView

        val followView: FollowView

        init {
            screenNameView = view.findViewById(R.id.screen_name)

            meituIdView = view.findViewById(R.id.tv_meitu_id)

            fansCountView = view.findViewById(R.id.tv_fans_count)

            followView = view.findViewById(R.id.follow_view)
            followView.fromType = "5"
            followView.setEnableAnimation(true)

            // Every row sends its clicks to the adapter's onClick.
            view.setOnClickListener(this@SearchUserAdapter)
        }
    }

    /**
     * Builds HTML that colours each key found in order in the source. For example, "alice" with
     * keys ["a", "c"] gives the "a" at 0, then "li", then the "c" at 3, then the tail "e", so the
     * result is "<font>a</font>li<font>c</font>e" with the colour attribute. If no key matches,
     * the source comes back unchanged, without HTML.
     */
    companion object Highlighter {
        /**
         * Wraps each key found in order in the source in a colored font tag.
         */
        fun highlightKeywords(source: String, keyList: List<String>): String {
            val sb = StringBuffer()
            var preIndex = -1
            for (key in keyList) {
                // The search is case-sensitive and starts at the end of the previous match, with
                // the initial -1 treated as 0. A key that is not found is skipped and leaves
                // preIndex where it was.
                val index = source.indexOf(key, preIndex, false)
                if (index != -1) {
                    // The text before the first match is added only once, when the buffer is still
                    // empty.
                    if (sb.length == 0) {
                        //this is the first match
                        sb.append(source.substring(0, index))
                    }

                    // Copies the unmatched gap between the previous match and this one.
                    if (preIndex != -1 && preIndex < index) {
                        //match previous
                        sb.append(source.substring(preIndex, index))
                    }

                    sb.append(
                        "<font color='#fd4965'>" + source.substring(
                            index,
                            index + key.length
                        ) + "</font>"
                    )

                    preIndex = index + key.length
                }
            }

            // Appends whatever follows the last match.
            if (preIndex >= 0 && source.length > preIndex) {
                sb.append(source.substring(preIndex))
            }

            return if (preIndex == -1) {
                source
            } else {
                sb.toString()

            }

        }
    }
}
