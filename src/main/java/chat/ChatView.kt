/*
 * Lists the calls a chat presenter makes on its screen: reading the shown messages, changing that
 * list in place, scrolling, and switching the loading and progress states.
 */
package chat

import com.renvozo.mtcommunity.common.bean.ChatMsgBean
import com.renvozo.mtcommunity.common.bean.UserBean

/**
 * The screen of one private chat, as its presenter drives it. Messages run newest first.
 */
interface ChatView {
    fun getMessages(): ArrayList<ChatMsgBean>
    fun getLastMessage(): ChatMsgBean?
    fun showUserInfo(user: UserBean?)
    fun reloadMessages()
    fun clearMessages()
    /**
     * Each call that takes a list accepts null, as its nullable type allows, and each call that
     * takes one message accepts a null message.
     */
    fun setMessages(messages: MutableList<ChatMsgBean>?)
    fun appendMessages(messages: MutableList<ChatMsgBean>?)
    fun prependMessages(messages: MutableList<ChatMsgBean>?)
    fun addMessage(msg: ChatMsgBean?)
    fun insertMessage(msg: ChatMsgBean?)
    fun updateMessage(msg: ChatMsgBean?)
    fun removeMessage(msg: ChatMsgBean?)
    fun sendMessage(msg: ChatMsgBean?)
    fun scrollToBottom()
    fun setLoading(loading: Boolean)
    fun showProcessing()
    fun hideProgress()
    fun finish()
}
