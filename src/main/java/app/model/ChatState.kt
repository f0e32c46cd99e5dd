/*
 * Mutable holder for one chat message, with a count and an enabled flag.
 */
package app.model

import com.renvozo.mtcommunity.common.bean.ChatMsgBean

/**
 * 聊天信息状态
 */
class ChatState {
    var chatMsg: ChatMsgBean? = null
        private set
    var count = 0
    var enabled = false
}
