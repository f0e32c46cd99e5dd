/*
 * Callbacks the presenter uses to push messages, recommended users and load failures into the
 * screen, and to read its list state back; isFirstPage true replaces the rows instead of appending
 * them.
 */
package friendsmessage

import androidx.lifecycle.Lifecycle
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import community.message.FriendMessageItem

interface FriendsMessageView {
    fun showRecommendUsers(position: Long, recommendUserBeanList: List<RecommendUserBean>)

    fun onLoadFailed(errorMsg: String?, isRefresh: Boolean, isFromCache: Boolean)

    fun getViewLifecycle(): Lifecycle

    fun showMessages(friendMessages: List<FriendMessageItem>, isFirstPage: Boolean,
                     hasMore: Boolean)

    fun isEmpty(): Boolean

    fun getMessages(): List<FriendMessageItem>?

    fun notifyDataChanged()
}
