package app.chat

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.TimeFormatter
import app.ads.download.UserDisplayHelper
import app.textlink.AlbumLinkHelper
import clickutil.RapidActionGuard
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.ConversationBean
import com.renvozo.mtcommunity.common.bean.TextLinkParam
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.emoji.widget.EmojTextView
import com.renvozo.mtcommunity.widget.UserPendantLayout
import com.renvozo.util.ImageThumbnailUtils
import display.DensityUtils

/**
 * One adapter instance is the click and long-click listener for every row. Clicks are ignored
 * until both setListener and setRecyclerView have been called.
 */
open class ConversationAdapter(protected val activity: Activity, conversations: List<ConversationBean>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, View.OnLongClickListener {
    private val inflater: LayoutInflater
    protected var conversations: List<ConversationBean>?
        private set
    private var listener: ConversationListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Name max width equals the name-width dimen minus the pendant width minus 50dp. Example:
     * dimen 300px, pendants 60px, density 2 (50dp = 100px) gives 140px. When the pendants report
     * 0, the limit is lifted again.
     */
    private fun adjustNameWidth(holder: RecyclerView.ViewHolder, conversation: UserBean) {
        val holder = holder as ConversationHolder
        val nameToNumerical: Int = holder.pendantLayout.bindPendants(conversation.pendants, "", conversation.uid.toString())
        if (nameToNumerical > 0 && holder.userNameView != null) {
            holder.userNameView.setMaxWidth((holder.userNameView.getResources()
                    .getDimension(R.dimen.community_detail_user_name_width) - nameToNumerical - DensityUtils.dpToPx(
                50f))
                    .toInt())
        } else {
            holder.userNameView.setMaxWidth(Int.MAX_VALUE)
        }
    }

    override fun getItemCount(): Int {
        // Returns 0 for a null list, so the `!!` in getItemViewType and onBindViewHolder is
        // reached only while the list is non-null.
        return if (conversations != null) conversations!!.size else 0
    }

    /**
     * 会话 id 为 -1 的条目是未关注会话入口
     *
     * @param position
     * @return
     */
    override fun getItemViewType(position: Int): Int {
        val conversation = conversations!![position]
        if (conversation.conversation_id != null && conversation.conversation_id == -1L) {
            return TYPE_UNFOLLOW
        }
        return TYPE_CONVERSATION
    }

    fun setListener(listener: ConversationListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // create_time is force-unwrapped below, so a last message without a create time throws
        // during binding.
        val conversation = conversations!![position] ?: return
        if (viewHolder is ConversationHolder) {
            val user = conversation.user
            val message = conversation.last_message
            if (user != null) {
                val url: String = ImageThumbnailUtils.getThumbnailUrl(user.avatar_url, 40)
                UserDisplayHelper.loadAvatar(viewHolder.avatarView, url, user.identity_type, 1)
                val userName = user.screen_name
                viewHolder.userNameView.setEmojiText(userName)
                // Posted to the name view's queue, so the width is adjusted after this bind
                // returns.
                viewHolder.userNameView.post(Runnable {
                    adjustNameWidth(
                        viewHolder,
                        user
                    )
                })
            }
            if (message != null) {
                val linkParams: List<TextLinkParam>? = message.text_link_params
                if (linkParams != null && !linkParams.isEmpty()) {
                    viewHolder
                        .contentView.setEmojiText(AlbumLinkHelper.replaceAlbumLinks(message.text, linkParams))
                } else {
                    viewHolder.contentView.setEmojiText(message.text)
                }
                viewHolder.timeView.setText(
                    TimeFormatter.formatRelativeTime(
                        message.create_time!!.toLong()
                    )
                )
                val status = message.status
                // Only status 0 shows the send-failed icon. A null status or any other value hides
                // it.
                if (status != null && status == 0) {
                    viewHolder.sendFailView.setVisibility(View.VISIBLE)
                } else {
                    viewHolder.sendFailView.setVisibility(View.GONE)
                }
            }
            val unreadCount = conversation.unread_count
            if (unreadCount != null) {
                if (unreadCount > 0) {
                    // Counts above 99 are capped, so 150 shows "99+" and 7 shows "7". The early
                    // return skips the hide below. A null or non-positive count makes the badge
                    // INVISIBLE, which keeps its space, while the unfollow row's dot uses GONE.
                    val count = if (unreadCount > 99) "99+" else "" + unreadCount
                    viewHolder.unreadView.setVisibility(View.VISIBLE)
                    viewHolder.unreadView.setText(count)
                    return
                }
            }
            viewHolder.unreadView.setVisibility(View.INVISIBLE)
        } else if (viewHolder is UnfollowHolder) {
            val unreadCount = conversation.unread_count
            if (unreadCount != null) {
                if (unreadCount > 0) {
                    viewHolder.redPointView.setVisibility(View.VISIBLE)
                    return
                }
            }
            viewHolder.redPointView.setVisibility(View.GONE)
        }
    }

    override fun onClick(view: View) {
        val listener = listener
        val recyclerView = recyclerView
        // Repeated taps are dropped. The long-click version returns false, so a dropped long press
        // is not consumed.
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        if (listener != null && recyclerView != null) {
            if (view.getId() == R.id.rl_conversation_item) {
                listener.onItemClick(recyclerView.getChildAdapterPosition(view))
            } else if (view.getId() == R.id.iv_avatar) {
                // The avatar's position comes from its parent view, so the avatar must be a direct
                // child of the row root. Either position may be RecyclerView.NO_POSITION during
                // layout changes.
                listener.onAvatarClick(recyclerView.getChildAdapterPosition(view.getParent() as View))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_CONVERSATION) {
            val view: View = inflater.inflate(R.layout.community_item_conversation, parent, false)
            val conversationHolder = ConversationHolder(view)
            conversationHolder.avatarView.setOnClickListener(this)
            conversationHolder.itemView.setOnClickListener(this)
            conversationHolder.itemView.setOnLongClickListener(this)
            return conversationHolder
        } else if (viewType == TYPE_UNFOLLOW) {
            val view: View = inflater.inflate(R.layout.community_item_conversation_unfollow, parent, false)
            val holder = UnfollowHolder(view)
            holder.itemView.setOnClickListener(this)
            return holder
        }
        // Any other view type gets an EmptyHolder, which onBindViewHolder leaves untouched.
        return EmptyHolder(parent)
    }

    override fun onLongClick(view: View): Boolean {
        val listener = listener
        val recyclerView = recyclerView
        if (RapidActionGuard.isRapidTap()) {
            return false
        }
        // Only conversation rows register a long-click listener. The unfollow row reaches only
        // onClick.
        if (listener != null && recyclerView != null && view.getId() == R.id.rl_conversation_item) {
            listener.onItemLongClick(recyclerView.getChildAdapterPosition(view))
            return true
        }
        return false
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    interface ConversationListener {
        fun onAvatarClick(position: Int)
        fun onItemClick(position: Int)
        fun onItemLongClick(position: Int)
    }

    class ConversationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: ImageView
        val userNameView: EmojTextView
        val contentView: EmojTextView
        val timeView: TextView
        val unreadView: TextView
        val sendFailView: ImageView
        val pendantLayout: UserPendantLayout

        init {
            avatarView = itemView.findViewById(R.id.iv_avatar) as ImageView
            sendFailView = itemView.findViewById(R.id.iv_send_fail) as ImageView
            timeView = itemView.findViewById(R.id.tv_time) as TextView
            contentView = itemView.findViewById(R.id.tv_msg_content) as EmojTextView
            userNameView = itemView.findViewById(R.id.tv_user_name) as EmojTextView
            unreadView = itemView.findViewById(R.id.tv_unread_count) as TextView
            pendantLayout = itemView.findViewById(R.id.pendant_layout) as UserPendantLayout
        }
    }

    class UnfollowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val redPointView: View
        init {
            redPointView = itemView.findViewById(R.id.red_point_view)
        }
    }

    class EmptyHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent)

    companion object {
        private val TYPE_CONVERSATION: Int = 1
        private val TYPE_UNFOLLOW: Int = 2
    }

    init {
        inflater = LayoutInflater.from(activity)
        // The list is kept by reference, so changes to it by the caller show here and need a
        // notify call.
        this.conversations = conversations
    }
}
