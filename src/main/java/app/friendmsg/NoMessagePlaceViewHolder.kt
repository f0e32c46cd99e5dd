/*
 * Inflates a fixed placeholder layout as a FriendMessageItem row and binds no data to it.
 */
package app.friendmsg

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.renvozo.mtcommunity.R
import community.message.FriendMessageItem
import recycler.BaseViewHolder2

class NoMessagePlaceViewHolder private constructor(group: ViewGroup, @LayoutRes resId: Int) :
        BaseViewHolder2<FriendMessageItem>(group, resId) {

    override fun updateView() {
        // Static layout, nothing to bind
    }

    companion object Factory {
        /**
         * The private constructor makes this factory the only way to create the holder, and it
         * fixes which layout is used.
         */
        fun create(parent: ViewGroup): NoMessagePlaceViewHolder {
            return NoMessagePlaceViewHolder(parent, R.layout.fragment_tab_msg_nomessage_place)
        }
    }
}
