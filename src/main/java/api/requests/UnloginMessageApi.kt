package api.requests

import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

/**
 * 未登录消息接口类
 */
class UnloginMessageApi : BaseApi() {

    /**
     * 删除与uid 的会话
     *
     * @param uid      用户uid
     * @param callback 数据加载回调
     */
    fun destroyConversation(uid: Long, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        // Deletions send the id as a POST form field, not as a URL param.
        request.addForm("uid", uid.toString())
        request.url(ApiUrls.getApiUrl() + "unlogin/message/destroy_conversation.json")
        POST(request, callback)
    }

    /**
     * 删除单条消息
     *
     * @param messageId 消息id
     * @param callback  数据加载回调
     */
    fun destroyMessage(messageId: Long, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        // message_id goes in the POST form, as in destroyConversation.
        request.addForm("message_id", messageId.toString())
        request.url(ApiUrls.getApiUrl() + "unlogin/message/destroy.json")
        POST(request, callback)
    }

    /**
     * 查看消息记录
     *
     * @param uid      消息来源
     * @param cursor   游标
     * @param callback 数据回调
     */
    fun loadMessages(uid: Long, cursor: String?, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "unlogin/message/lists.json")
        // cursor is added as given, with no empty check. count is fixed at 20.
        request.addUrlParam("uid", uid)
        request.addUrlParam("cursor", cursor)
        request.addUrlParam("count", "20")
        GET(request, callback)
    }

    /**
     * 查看会话列表
     * 类型 0、1 使用 conversation_type 0，类型 2 使用 conversation_type 1
     *
     * @param type     消息类型
     * @param cursor   游标
     * @param callback 数据回调
     */
    fun loadConversations(type: Int, cursor: String?, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "unlogin/message/conversations.json")
        // Maps the caller's type to the server pair (type, conversation_type): 0 gives (0,0), 1
        // gives (1,0), 2 gives (0,1). Any other value adds neither param in this block.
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
        request.addUrlParam("type", type)
        request.addUrlParam("cursor", cursor)
        request.addUrlParam("count", "20")
        GET(request, callback)
    }

    /**
     * 查询设备未读消息数
     *
     * @param httpRequest 请求对象
     * @param callback    数据回调
     */
    fun loadUnreadCount(httpRequest: HttpRequest2, callback: BaseResponseCallback<*>) {
        // The caller builds and owns the request and may have added params already. Only the url
        // is set here.
        httpRequest.url(ApiUrls.getApiUrl() + "unlogin/device/unread_count.json")
        GET(httpRequest, callback)
    }

}
