/*
 * Wraps one row of a friend-message list, holding a message, a recommended user, or only a row
 * type. Each constructor fixes itemType. The message constructor also rewrites the message bean's
 * type.
 */
package community.message

import com.renvozo.mtcommunity.common.bean.FriendMessageBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean

class FriendMessageItem {

    val messageBean: FriendMessageBean?

    var itemType: Int = 0
        private set

    var recommendUser: RecommendUserBean? = null

    constructor(messageBean: FriendMessageBean) {
        this.messageBean = messageBean
        val feeds = messageBean.feeds
        // Mutates the caller's bean: a message with more than one feed gets type 4.
        if (feeds != null && feeds.size > 1) {
            messageBean.type = 4
        }
        itemType = MESSAGE_TYPE
    }

    constructor(recommendUserBean: RecommendUserBean) {
        this.recommendUser = recommendUserBean
        this.itemType = RECOMMEND_USER_TYPE
        this.messageBean = null
    }

    /**
     * Used for rows with neither payload, so both messageBean and recommendUser stay null.
     */
    constructor(type: Int) {
        this.itemType = type
        this.messageBean = null
    }

    companion object {
        const val MESSAGE_TYPE = 0
        const val RECOMMEND_USER_TYPE = 1
    }
}
