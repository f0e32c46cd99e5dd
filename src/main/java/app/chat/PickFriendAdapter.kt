/*
 * Backs a RecyclerView that lists users found for a search keyword, followed by one trailing hint
 * row built from the keyword. updateData replaces the list and refreshes the view.
 * onBindViewHolder stores each row's position in its item view's tag. The one shared onClick reads
 * that tag and passes the matching user, or null for the hint row, to the listener. Clicks do
 * nothing until setItemClickListener is called.
 */
package app.chat

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.SearchUserBean
import com.renvozo.mtcommunity.widget.CircleBorderTransformation
import com.renvozo.util.ImageThumbnailUtils
import frame.GlideRequestsFactory

class PickFriendAdapter(private val context: Context) : RecyclerView.Adapter<PickFriendAdapter.UserViewHolder>(), View.OnClickListener {

    private val emptyHint: String = this.context.getString(R.string.search_some_person)
    /**
     * Built once and reused for every avatar load: a circle crop followed by a border
     * transformation.
     */
    private val avatarTransform: MultiTransformation<Bitmap> = MultiTransformation(CircleCrop(), CircleBorderTransformation(1, 0x0F000000))
    private var itemClickListener: OnItemClickListener? = null

    private var keyword: String? = null

    private var users: java.util.ArrayList<SearchUserBean> = arrayListOf()

    // The extra last row shows the search hint for the current keyword.
    override fun getItemCount(): Int {
        // An empty list still gives a count of 1, so only the hint row shows.
        return users!!.size + 1
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        // One click listener serves all rows, so the position travels in the tag. Rebinding
        // refreshes it when a view is recycled.
        holder.itemView.tag = position
        // The hint row hides the avatar and divider, so the else branch must set both visible
        // again. A recycled view keeps its old visibility.
        if (position == itemCount - 1) {
            holder.avatarView.visibility = View.GONE
            holder.nameView.text = String.format(emptyHint!!, keyword)
            holder.dividerView.visibility = View.GONE
        } else {
            holder.dividerView.visibility = View.VISIBLE

            holder.avatarView.visibility = View.VISIBLE
            val user = users!![position]
            holder.nameView.text = user.screenName

            // Requests a size-40 thumbnail of the avatar URL and shows the default header icon
            // until it loads.
            GlideRequestsFactory.with(context)
                    .load(ImageThumbnailUtils.getThumbnailUrl(user?.avatar_url, 40))
                    .placeholder(R.drawable.icon_default_header)
                    .transform(avatarTransform!!)
                    .into(holder.avatarView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.community_item_pick_friend, parent, false)
        itemView.setOnClickListener(this)
        return UserViewHolder(itemView)
    }

    inner class UserViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: ImageView
        val nameView: TextView
        val dividerView: View

        init {
            this.avatarView = itemView.findViewById<View>(R.id.iv_avatar) as ImageView
            this.nameView = itemView.findViewById<View>(R.id.tv_user_name) as TextView
            this.dividerView = itemView.findViewById<View>(R.id.divider_view)
        }
    }

    fun setItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }

    fun updateData(keyword: String, users: List<SearchUserBean>) {
        this.keyword = keyword
        // The list is cleared and refilled in place. An empty input leaves only the hint row.
        this.users!!.clear()
        if (users?.isNotEmpty() == true) {
            this.users!!.addAll(users)
        }
        notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        if (itemClickListener != null) {
            val clickPosition = v.tag as Int
            // Any row but the last maps to a user. The hint row reports a null bean.
            if (clickPosition != itemCount - 1) {
                itemClickListener!!.onItemClick(clickPosition, users?.get(clickPosition))
            } else {
                itemClickListener!!.onItemClick(clickPosition, null)
            }
        }
    }

    interface OnItemClickListener {

        fun onItemClick(position: Int, bean: SearchUserBean?)
    }
}
