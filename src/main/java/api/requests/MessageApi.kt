/*
 * Builds direct-message requests. Sending and deleting go out as POST forms, and listing messages
 * or conversations as GET queries with 20 items per page. Endpoint URLs are built once in the
 * companion object, so ApiUrls.getApiUrl() is read when that object initialises and later changes
 * to it are not picked up. The auto-cancel override compares against those same stored strings.
 */
package api.requests

import android.text.TextUtils
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

class MessageApi : BaseApi() {

    override fun autoCancelRequest(url: String): Boolean {
        // The comparison is exact string equality, so only a URL identical to the stored list or
        // conversation URL gets false. The base class decides for every other URL.
        if (listMessagesUrl == url) {
            return false
        }

        return if (conversationsUrl == url) {
            false
        } else super.autoCancelRequest(url)

    }

    /**
     * 发送私信
     * @param uid      　用户的ID
     * @param text     　用户的输入
     * @param callback 　网络请求的回调函数
     */
    fun sendMessage(uid: Long, text: String, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()

        // An empty text leaves the field out, but uid is still sent.
        if (!TextUtils.isEmpty(text)) {
            request.addForm("text", text)
        }

        request.addForm("uid", uid.toString())
        request.url(createMessageUrl)

        POST(request, callback)
    }

    /**
     * 删除该私信
     * @param message_id　　私信的ID
     */
    fun destroyMessage(message_id: Long, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.addForm("message_id", message_id.toString())
        request.url(destroyMessageUrl)

        POST(request, callback)
    }

    /**
     * 删除会话
     * @param uid      　用户的ID
     * @param callback 　网络请求的回调函数
     */
    fun destroyConversation(uid: Long, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.addForm("uid", uid.toString())
        request.url(destroyConversationUrl)

        POST(request, callback)
    }

    /**
     * 获取对应会话的消息
     * @param uid      　用户的ID
     * @param cursor   　私信消息的索引,
     * @param callback 　网络请求的回调函数
     */
    fun listMessages(uid: Long, cursor: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()

        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }

        request.addUrlParam("uid", uid.toString())
        request.addUrlParam("count", "20")
        request.url(listMessagesUrl)

        GET(request, callback)
    }

    /**
     * 获取会话列表
     * @param type                    会话的类型标识 0、1 或 2
     * @param cursor                  会话列表的索引
     * @param callback                网络请求的回调函数
     */
    fun listConversations(type: Int, cursor: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()

        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }

        // Type 0 or 1 is sent as given with conversation_type 0. Type 2 becomes type 0 with
        // conversation_type 1. Any other value sends neither field, only cursor and count.
        when (type) {
            0, 1 -> {
                request.addUrlParam("type", type.toString())
                request.addUrlParam("conversation_type", "0")
            }
            2 -> {
                request.addUrlParam("type", "0")
                request.addUrlParam("conversation_type", "1")
            }
        }

        request.addUrlParam("count", "20")
        request.url(conversationsUrl)
        GET(request, callback)
    }

    companion object {

        /**
         * Each URL is joined once from the base URL and a path, and the send, list and delete
         * methods above reuse the same value.
         */
        private val conversationsUrl = ApiUrls.getApiUrl() + "message/conversations.json"
        private val listMessagesUrl = ApiUrls.getApiUrl() + "message/lists.json"
        private val createMessageUrl = ApiUrls.getApiUrl() + "message/create.json"
        private val destroyMessageUrl = ApiUrls.getApiUrl() + "message/destroy.json"
        private val destroyConversationUrl = ApiUrls.getApiUrl() + "message/destroy_conversation.json"
    }
}
