/*
 * Lists the calls a conversation presenter makes on its list screen: filling or updating
 * conversations, reading the unread count, the refresh and load-more states, and progress.
 */
package chat

import com.renvozo.mtcommunity.common.bean.ConversationBean

/**
 * The list of private conversations, as its presenter drives it.
 */
interface ConversationView {
    fun setConversations(conversationList: List<ConversationBean>, cache: Boolean)
    fun showConversations(loaded: List<ConversationBean>)
    fun onConversationUpdated(bean: ConversationBean)
    fun clearConversations()
    fun getUnreadCount(): Int
    fun setLoading(loading: Boolean)
    fun setRefreshing(cache: Boolean)
    fun loadMore()
    fun onLoadMoreFailed()
    fun showProcessing()
    fun hideProgress()
    fun finish()
}
