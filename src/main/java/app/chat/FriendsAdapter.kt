/*
 * Feeds an expandable list of friends grouped under index keys: each group is one entry of
 * letters, and its children are the beans that groupedFriends holds under that entry once
 * getNickName has swapped an entry equal to selfId for selfName. setData replaces both collections
 * and notifies the list, and getGroup, getChildrenCount, getChildView and getGroupView all resolve
 * the group key the same way, so a group and its children always agree. Group rows show the
 * resolved key. Child rows show the name and round, bordered avatar read from a SearchUserBean or
 * AtUserBean. Both row kinds keep their view holder in the row's tag so recycled rows skip the
 * view lookups.
 */
package app.chat

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.SimpleArrayMap
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.AtUserBean
import com.renvozo.mtcommunity.common.bean.SearchUserBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.widget.CircleBorderTransformation
import com.renvozo.util.ImageThumbnailUtils
import frame.GlideRequestsFactory

class FriendsAdapter(private val context: Context, private val selfName: String?, private val selfId: String?) : BaseExpandableListAdapter() {
    private val letters: ArrayList<String> = ArrayList()
    private val groupedFriends: SimpleArrayMap<String?, ArrayList<BaseBean>> = SimpleArrayMap()
    /**
     * Built once and shared by every avatar load: a circle crop followed by a border, so all child
     * rows get the same round framed avatar.
     */
    private val avatarTransform: MultiTransformation<Bitmap> = MultiTransformation(CircleCrop(), CircleBorderTransformation(1, BORDER_COLOR))
    /**
     * Maps a letters entry to its group key: returns selfName when the entry equals selfId,
     * otherwise the entry unchanged; e.g. with selfId "42" an entry "42" is looked up and
     * displayed as selfName, and a null selfName turns that key into null.
     */
    private fun getNickName(nickName: String): String? {
        var nickName: String? = nickName
        if (nickName == selfId) {
            nickName = selfName
        }
        return nickName
    }

    /**
     * 根据参数获取对应的联系人
     *
     * @param groupPosition
     * @param childPosition
     * @return
     */
    override fun getChild(groupPosition: Int, childPosition: Int): BaseBean? {
        // Null when the group position is past letters, when no list is stored under the key, or
        // when childPosition is past the list's end.
        val group: List<BaseBean>? = getGroup(groupPosition)
        return if (group != null && childPosition < group.size) {
            group[childPosition]
        } else null
    }

    /**
     * Ids are just positions, matching hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    /**
     * 分组条目对应的联系人
     *
     * @param groupPosition
     * @return
     */
    override fun getGroup(groupPosition: Int): List<BaseBean>? {
        if (groupPosition < letters.size) {
            val firstLetter: String? = getNickName(letters[groupPosition])
            return groupedFriends[firstLetter]
        }
        return null
    }

    /**
     * Entries are copied into the adapter's own list and map, so later edits to letterList or
     * mapList don't show until setData runs again, though each group's ArrayList is still the
     * caller's own object.
     */
    fun setData(letterList: ArrayList<String>, mapList: SimpleArrayMap<String, ArrayList<BaseBean>>) {
        letters.clear()
        if (!letterList.isEmpty()) {
            letters.addAll(letterList)
        }
        groupedFriends.clear()
        if (!mapList.isEmpty()) {
            groupedFriends.putAll(mapList)
        }
        notifyDataSetChanged()
    }

    /**
     * 联系人条目视图
     *
     * @param groupPosition
     * @param childPosition
     * @param isLastChild
     * @param convertView
     * @param parent
     * @return
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        // Turns off the parent's vertical scrollbar again on every child bind.
        parent?.isVerticalScrollBarEnabled = false
        var view: View? = convertView
        var holder: ChildHolder
               if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.community_item_pick_friend, null)
            holder = ChildHolder()
            holder.nameView = view.findViewById<View?>(R.id.tv_user_name) as TextView?
            holder.avatarView = view.findViewById<View?>(R.id.iv_avatar) as ImageView?
            holder.dividerView = view.findViewById(R.id.divider_view)
            view.tag = holder
        } else {
            // A recycled view whose tag isn't a ChildHolder is handed back as it is, without
            // rebinding.
            if (view.tag is ChildHolder) {
                val tag: Any = view.tag ?: throw NullPointerException("null cannot be cast to non-null type com.renvozo.mtcommunity.privatechat.adapter.FriendsAdapter.ChildHolder")
                holder = tag as ChildHolder
            } else {
                return view
            }
        }
        // Resolves the group key exactly as getGroup does; out-of-range positions leave the row's
        // previous content in place.
        if (groupPosition < letters.size) {
            val firstLetter: String? = getNickName(letters[groupPosition])
            val childrenList: ArrayList<BaseBean>? = groupedFriends[firstLetter]
            if (childrenList != null && childPosition < childrenList.size) {
                val bean: BaseBean = childrenList[childPosition]
                var avatarUrl: String? = null
                var name: String? = null
                // A bean of neither type leaves name and avatarUrl null; since AtUserBean is
                // checked last, its values win if both checks match.
                if (bean is SearchUserBean) {
                    name = bean.screenName
                    avatarUrl = bean.avatar_url
                }
                if (bean is AtUserBean) {
                    name = bean.getName()
                    avatarUrl = bean.avatarUrl
                }
                holder.nameView!!.setText(name)
                // The thumbnail URL goes to Glide with the default header as placeholder and the
                // shared round transform.
                val url: String = ImageThumbnailUtils.getThumbnailUrl(avatarUrl, 40)
                GlideRequestsFactory.with(context)
                    .load(url)
                    .placeholder(R.drawable.icon_default_header)
                    .transform(avatarTransform)
                    .into(holder.avatarView!!)
                // Hides the divider under the last child of each group so groups end without a
                // separator.
                if (isLastChild) {
                    holder.dividerView!!.visibility = View.GONE
                } else {
                    holder.dividerView!!.visibility = View.VISIBLE
                }
            }
        }
        return view!!
    }

    /**
     * 查询联系人数据
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        // Returns the size of the list stored under the resolved key; a null or empty key, or no
        // list for it, gives 0 children.
        if (groupPosition <= letters.size) {
            val firstLetter: String? = getNickName(letters[groupPosition])
            if (!TextUtils.isEmpty(firstLetter) && groupedFriends[firstLetter] != null) {
                val data: ArrayList<BaseBean>? = groupedFriends[firstLetter]
                return data!!.size
            }
        }
        return 0
    }

    /**
     * 列表根据分组大小
     *
     * @return
     */
    override fun getGroupCount(): Int {
        // One group per letters entry, whether or not the map holds a list for it.
        return letters.size
    }

    /**
     * 分组字母视图
     *
     * @param groupPosition
     * @param isExpanded
     * @param convertView
     * @param parent
     * @return
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        var holder: GroupHolder
               // A reused view must carry a GroupHolder tag; a null tag throws a
               // NullPointerException and any other tag type fails the cast.
               if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.community_item_letter_view, null)
            holder = GroupHolder()
            holder.letterView = view.findViewById<View?>(R.id.tv_letter) as TextView?
            view.tag = holder
        } else {
            val tag: Any = view.tag ?: throw NullPointerException("null cannot be cast to non-null type com.renvozo.mtcommunity.privatechat.adapter.FriendsAdapter.GroupHolder")
            holder = tag as GroupHolder
        }
        if (groupPosition < letters.size) {
            val firstLetter: String? = getNickName(letters[groupPosition])
            // The header shows the resolved key, so the selfId entry appears as selfName.
            holder.letterView!!.setText(firstLetter)
        } else {
            holder.letterView!!.setText(null)
        }
        return view!!
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

        override fun hasStableIds(): Boolean {
        return false
    }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Holds the group header's text view so recycled headers skip findViewById.
     */
    class GroupHolder {
        var letterView: TextView? = null
    }

    /**
     * Holds a child row's views; all three are set when the row is first inflated.
     */
    class ChildHolder {
        var avatarView: ImageView? = null
        var dividerView: View? = null
        var nameView: TextView? = null
    }

    companion object {
        private const val BORDER_COLOR = 251658240
    }
}
