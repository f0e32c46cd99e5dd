/*
 * Shows search results as either a list of users or a list of topics, fixed once by showUsers.
 * Data comes in through updateUsers or updateTopics, where a refresh replaces the list and a
 * non-refresh call appends to it. The inner view holders bind each row and highlight the
 * characters stored by setKeyword. One shared click listener reads the bound bean back from the
 * row's tag and finds its index in the list. Follow and fan-count changes made elsewhere are found
 * by uid through findUserPosition; the adapter updates the bean, and also the bound holder when
 * that row is on screen, without a full rebind.
 */
package search

import android.graphics.drawable.Drawable
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.ExposeRecommendUserBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.emoji.util.EmojiUtils
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.util.ImageThumbnailUtils
import com.renvozo.util.LanguageUtils
import app.ads.download.FollowStateMapper
import analytics.exposure.ExposeRecommendUserCache
import app.ads.download.UserDisplayHelper
import app.net.params.NumberFormatter
import clickutil.RapidActionGuard
import highlight.KeywordHighlighter
import display.DensityUtils
import listener.OnItemClickListener

/**
 * showUsers decides the mode for the adapter's whole life. getItemCount, onCreateViewHolder,
 * onBindViewHolder and the click listener all branch on it, so there is only one view type.
 */
class SearchResultAdapter(
    private val recyclerView: RecyclerView,
    private val showUsers: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * Converted from dp once. It is used as both the width and the height bound of the topic
         * icon.
         */
        private val ICON_SIZE = DensityUtils.dpToPx(16f)
    }

    /**
     * Null until the first updateUsers call, and reset to an empty list rather than null by clear.
     * Entries may be null; onBindViewHolder skips binding for a null entry.
     */
    var users: MutableList<UserBean?>? = null
        private set
    var topics: MutableList<TopicBean?>? = null
        private set
    private var userClickListener: OnItemClickListener<UserBean>? = null
    private var topicClickListener: OnItemClickListener<TopicBean>? = null
    private var keyword: String? = null
    private var source: String? = null

    /**
     * Holds the stripped keyword one String per UTF-16 unit, so "ab" becomes ["a", "b"]. Both
     * holders pass it to KeywordHighlighter on every bind.
     */
    private val keywordChars = ArrayList<String>()

    /**
     * Applied only to the topic row at position 0. Every other position is reset to 0 because
     * holders are recycled.
     */
    private var firstTopMargin = DensityUtils.dpToPx(15f)
    /**
     * Read only in TopicViewHolder's init, so a change affects only holders created afterwards. A
     * value of 0 or less keeps the layout's own padding.
     */
    var topicPadding = DensityUtils.dpToPx(15f)

    /**
     * Evaluated once at construction. When true, the follow button shows its text at the wide
     * minimum width; otherwise it hides the text and uses the narrow width.
     */
    val compactMode = LanguageUtils.isChinese()

    val followWidthWide = DensityUtils.dpToPx(70f)
    val followWidthNarrow = DensityUtils.dpToPx(42f)


    /**
     * Every row of both holder types shares this listener. Rows with no tag set are ignored. Taps
     * that RapidActionGuard flags as rapid are dropped before any work is done.
     */
    private val itemClickListener = View.OnClickListener { v: View ->
        if (RapidActionGuard.isRapidAction()) {
            return@OnClickListener
        }
        if (v.tag != null) {
            if (showUsers) {
                val bean = v.tag as UserBean
                val position = users ?: return@OnClickListener
                // indexOf compares by equality and returns -1 if the bean is no longer in the
                // list. The listener gets the zero-based index, while the report gets it one-based
                // through ++p: a row at index 0 is reported as "1".
                var p = position.indexOf(bean)
                userClickListener?.let {
                    it.onItemClick(bean, p)
                    FeedEventReporter.reportUserClick(
                        bean.uid,
                        bean.screen_name,
                        bean.scm,
                        source ?: "user_recommend",
                        (++p).toString()
                    )
                }
            } else {
                val bean = v.tag as TopicBean
                // If topics is null, the listener is not called at all.
                topicClickListener?.let { it.onItemClick(bean, topics?.indexOf(bean) ?: return@OnClickListener) }
            }
        }
    }

    /**
     * The raw keyword is kept for the all-digits check in bindUser. Nothing is notified here, so
     * rows already bound keep their old highlighting until they are bound again.
     */
    fun setKeyword(curKeyWord: String) {
        keyword = curKeyWord
        this.keywordChars.clear()
        val emojiChars = EmojiUtils.stripInvalidChars(curKeyWord)

        for (i in emojiChars.indices) {
            this.keywordChars.add(emojiChars.substring(i, i + 1))
        }
    }

    fun setSource(source: String?) {
        this.source = source
    }

    fun setOnTopicClickListener(onTopicClickListener: OnItemClickListener<TopicBean>) {
        topicClickListener = onTopicClickListener
    }

    fun setOnUserClickListener(onUserClickListener: OnItemClickListener<UserBean>) {
        userClickListener = onUserClickListener
    }

    fun setFirstTopMargin(firstTopMargin: Int) {
        this.firstTopMargin = firstTopMargin
    }

    /**
     * With refresh, the list is cleared and replaced, and a full change is notified even when the
     * new list is empty, which leaves the list empty. Without refresh, an empty or null input does
     * nothing. Otherwise the new items are appended and only the new range is notified: 10
     * existing rows plus 5 new gives notifyItemRangeInserted(10, 5).
     */
    fun updateTopics(topics: List<TopicBean?>?, refresh: Boolean) {
        if (this.topics == null) {
            this.topics = ArrayList()
        }
        if (refresh) {
            this.topics?.clear()
            if (!topics.isNullOrEmpty()) {
                this.topics?.addAll(topics)
            }
            notifyDataSetChanged()
        } else if (!topics.isNullOrEmpty()) {
            val start = this.topics?.size ?: 0
            this.topics?.addAll(topics)
            notifyItemRangeInserted(start, topics.size)
        }
    }

    /**
     * Same replace-or-append rules as updateTopics, applied to users.
     */
    fun updateUsers(users: List<UserBean?>?, refresh: Boolean) {
        if (this.users == null) {
            this.users = ArrayList()
        }
        if (refresh) {
            this.users?.clear()
            if (!users.isNullOrEmpty()) {
                this.users?.addAll(users)
            }
            notifyDataSetChanged()
        } else if (!users.isNullOrEmpty()) {
            val start = this.users?.size ?: 0
            this.users?.addAll(users)
            notifyItemRangeInserted(start, users.size)
        }
    }

    override fun getItemCount(): Int {
        return if (showUsers) users?.size ?: 0 else topics?.size ?: 0
    }

    /**
     * On every bind of a user row, including rebinds after scrolling, the follow view is tagged
     * with a one-based position and an exposure record is added to ExposeRecommendUserCache. When
     * source is null, "list" is used for both.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (showUsers) {
            val userHolder = holder as UserViewHolder
            val bean = users?.get(position) ?: return
            userHolder.bindUser(bean)
            FeedEventReporter.setSpmTags(userHolder.followView, source ?: "list", (position + 1).toString())

            val spm = PageTracker.getInstance().getSpm(source ?: "list", (position + 1).toString())
            val data = ExposeRecommendUserBean(bean.uid.toString(), spm, bean.scm, null)
            ExposeRecommendUserCache.addUser(data)
        } else {
            val topicHolder = holder as TopicViewHolder
            // The cast holds because rows are inflated with the RecyclerView as parent, whose
            // LayoutParams extend MarginLayoutParams. The params are assigned back so that the
            // margin change is laid out.
            val params = topicHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            if (position == 0) {
                params.topMargin = firstTopMargin
            } else {
                params.topMargin = 0
            }
            topicHolder.itemView.layoutParams = params
            val bean = topics?.get(position) ?: return
            topicHolder.bindTopic(bean)
        }
    }

    /**
     * Inflates the user or the topic layout according to the mode; parent is passed with attach
     * set to false so that the row gets the RecyclerView's layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (showUsers) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.community_item_search_result_user_more, parent, false)
            holder = UserViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.community_item_search_result_topic, parent, false)
            holder = TopicViewHolder(view)
        }
        return holder
    }

    /**
     * Acts only when friendship_status is 1 or 2. It then sets the status to 0 and lowers
     * fan_count by one. The bean is changed before the holder is looked up, so a row that is off
     * screen shows the new values when bindUser runs for it again.
     */
    fun updateFollowState(uid: Long) {
        val position = findUserPosition(uid)
        if (position < 0) {
            return
        }
        val bean = users?.get(position) ?: return
        if (bean.friendship_status == 1
            || bean.friendship_status == 2
        ) {
            // 取关
            bean.friendship_status = 0
            bean.fan_count--
            val holder =
                recyclerView.findViewHolderForAdapterPosition(position) as? UserViewHolder ?: return
            holder.fansCountView.text = String.format(
                "%s%s",
                holder.fansCountView.context.getString(R.string.fans),
                NumberFormatter.formatCount(bean.fan_count)
            )
            val followState =
                FollowStateMapper.toFollowState(bean.friendship_status)
            // The follow view is rebound only when its state differs from the one mapped from the
            // bean. Animation is switched off around bindUser so the state changes at once, then
            // switched back on as set in init.
            if (holder.followView.state != followState) {
                holder.followView.setEnableAnimation(false)
                holder.followView.bindUser(bean.uid, followState, true)
                holder.followView.setScm(bean.scm)
                holder.followView.setEnableAnimation(true)
            }
        }
    }

    /**
     * Adds or removes one fan and stores relation as the new friendship_status without checking
     * it. For example, type 2 with a fan_count of 10 gives 11, and type 3 gives 9.
     */
    fun applyFanCountChange(userId: Long, type: Int, relation: Int) {
        val position = findUserPosition(userId)
        if (position < 0) {
            return
        }
        val bean = users?.get(position) ?: return
        //目前只处理关注和取关事件
        if (type != 2 && type != 3) return
        //修改本地fan_count的值
        bean.fan_count += if (type == 2) {
            1
        } else {
            -1
        }
        bean.friendship_status = relation
        val holder =
            recyclerView.findViewHolderForAdapterPosition(position) as? UserViewHolder ?: return
        holder.fansCountView.text = String.format(
            "%s%s",
            holder.fansCountView.context.getString(R.string.fans),
            NumberFormatter.formatCount(bean.fan_count)
        )
        val followState =
            FollowStateMapper.toFollowState(bean.friendship_status)
        if (holder.followView.state != followState) {
            holder.followView.setEnableAnimation(false)
            holder.followView.bindUser(bean.uid, followState, true)
            holder.followView.setScm(bean.scm)
            holder.followView.setEnableAnimation(true)
        }
    }

    /**
     * Empties both lists but keeps them non-null, and drops the keyword so that later binds
     * highlight nothing.
     */
    fun clear() {
        this.keyword = null
        keywordChars.clear()
        users?.clear()
        topics?.clear()
        notifyDataSetChanged()
    }

    /** Takes a blacklisted user out of the list. */
    fun removeUser(uid: Long) {
        // Removes the first row whose uid matches. notifyItemRemoved lets rows after it shift up
        // one position.
        val position = findUserPosition(uid)
        if (position < 0) {
            return
        }
        users?.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * A linear scan that returns the first index whose uid matches. Null entries never match. The
     * result is -1 when the list is null, empty or has no match.
     */
    private fun findUserPosition(uid: Long): Int {
        if ((users?.size ?: 0) > 0) {
            users?.apply {
                for (index in this.indices) {
                    if (this[index]?.uid == uid) {
                        return index
                    }
                }
            }
        }
        return -1
    }


    /**
     * fansCountView and followView are not private because updateFollowState and
     * applyFanCountChange update them directly on the visible holder.
     */
    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
        private val nameView: TextView = itemView.findViewById(R.id.tv_name)
        private val mtIdView: TextView = itemView.findViewById(R.id.tv_meitu_id)
        val fansCountView: TextView = itemView.findViewById(R.id.tv_fans_count)
        private val descView: TextView = itemView.findViewById(R.id.tv_desc)
        val followView: FollowView = itemView.findViewById(R.id.follow_view)


        init {
            followView.setEnableAnimation(true)
            followView.fromType = "27"
            var followMinWidth: Int
            if (compactMode) {
                followView.showText()
                followMinWidth = followWidthWide
            } else {
                followView.hideText()
                followMinWidth = followWidthNarrow
            }
            followView.minimumWidth = followMinWidth
            itemView.setOnClickListener(itemClickListener)
        }

        fun bindUser(userBean: UserBean) {
            val icoUrl = ImageThumbnailUtils.getThumbnailUrl(
                userBean.avatar_url,
                80
            )
            UserDisplayHelper.loadAvatar(avatarView, icoUrl, userBean.identity_type)

            // KeywordHighlighter returns markup, which Html.fromHtml turns into styled text. An
            // empty name clears the view so a recycled row does not keep the old text.
            if (!TextUtils.isEmpty(userBean.screen_name)) {
                nameView.text =
                    Html.fromHtml(KeywordHighlighter.highlight(userBean.screen_name, keywordChars)
                    )
            } else {
                nameView.text = ""
            }
            if (userBean.uid != 0L) {
                val mtIdString = itemView.context.getString(R.string.meitu_community_mt_id_format_chinese_colon)
                var idString = String.format(mtIdString, userBean.uid.toString())
                // The ID is highlighted only when the keyword is made of digits alone and the list
                // holds exactly one user. For example, keyword "123" with a single result
                // highlights matching digits, while the same keyword with two results shows plain
                // text.
                if (keyword != null && keyword!!.matches("[0-9]+".toRegex())) {
                    if (users?.size == 1) {
                        mtIdView.text = Html.fromHtml(
                            KeywordHighlighter.highlight(
                                idString,
                                keywordChars
                            )
                        )
                    } else {
                        mtIdView.text = idString
                    }
                } else {
                    mtIdView.text = idString
                }
                mtIdView.visibility = View.VISIBLE
            } else {
                mtIdView.visibility = View.GONE
            }

            // Every branch below sets the view's visibility explicitly, so recycled rows do not
            // keep state from the previous user.
            if (TextUtils.isEmpty(userBean.desc)) {
                descView.visibility = View.GONE
            } else {
                descView.text = userBean.desc
                descView.visibility = View.VISIBLE
            }
            if (userBean.type == 1) {
                fansCountView.visibility = View.GONE
            } else {
                fansCountView.visibility = View.VISIBLE
                fansCountView.text = String.format(
                    "%s%s",
                    itemView.context.getString(R.string.fans),
                    NumberFormatter.formatCount(userBean.fan_count)
                )
            }
            // INVISIBLE rather than GONE, so the current account's row keeps the same layout width
            // as the other rows.
            if (userBean.uid == AccountLoginHelper.getCurrentUid()) {
                followView.visibility = View.INVISIBLE
            } else {
                followView.visibility = View.VISIBLE
                followView.setEnableAnimation(false)
                followView.bindUser(
                    userBean.uid,
                    FollowStateMapper.toFollowState(userBean.friendship_status),
                    true
                )
                followView.setScm(userBean.scm)
                followView.setEnableAnimation(true)
            }

            // The tag is set last, and the shared click listener reads it to find the bean.
            itemView.tag = userBean
        }
    }

    inner class TopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_topic_name)
        private val feedCountView: TextView = itemView.findViewById(R.id.tv_feed_count)

        init {
            // The padding goes on the inner root view, not on itemView, and only its top and
            // bottom are set.
            val root = itemView.findViewById<View>(R.id.root)
            if (topicPadding > 0) {
                root.setPadding(0, topicPadding, 0, topicPadding)
            }
            itemView.setOnClickListener(itemClickListener)
        }

        fun bindTopic(topicBean: TopicBean) {
            if (!TextUtils.isEmpty(topicBean.topic_name)) {
                nameView.text = Html.fromHtml(KeywordHighlighter.highlight(topicBean.topic_name, keywordChars)
                )
            } else {
                nameView.text = ""
            }
            // A new Glide load starts on every bind. The same drawable is set on both the start
            // and the end of the name, and onLoadCleared removes both when Glide clears the
            // target.
            Glide.with(nameView).load(R.drawable.community_publish_topic)
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(
                        drawable: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE)
                        nameView.setCompoundDrawables(drawable, null, drawable, null)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        super.onLoadCleared(placeholder)
                        nameView.setCompoundDrawables(null, null, null, null)
                    }
                })
            // The formatted count comes first, followed by the browse suffix, for example a
            // formatted number then the localized word.
            feedCountView.text = String.format(
                "%s%s",
                NumberFormatter.formatCount(topicBean.display_view_count),
                BaseApplication.getApplication().getString(R.string.community_browse)
            )
            itemView.tag = topicBean

        }
    }
}
