/*
 * Inflates a fixed divider layout as a FriendMessageItem row; nothing in it depends on the item's
 * data.
 */
package app.friendmsg

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.renvozo.mtcommunity.R
import community.message.FriendMessageItem
import recycler.BaseViewHolder2

class RecommendDividerViewHolder private constructor(group: ViewGroup, @LayoutRes resId: Int) :
        BaseViewHolder2<FriendMessageItem>(group, resId) {

    override fun updateView() {
        // Static layout, nothing to bind
    }

    companion object Factory {
        /**
         * The private constructor routes every creation through this factory, which always
         * inflates the divider layout.
         */
        fun create(parent: ViewGroup): RecommendDividerViewHolder {
            return RecommendDividerViewHolder(parent, R.layout.fragment_tab_msg_recommend_user_divider)
        }
    }
}
