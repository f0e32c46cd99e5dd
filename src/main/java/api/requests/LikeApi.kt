/*
 * Sends like and unlike as POST form requests. Each method hands the built HttpRequest2 to POST
 * and then returns that same object to the caller.
 */
package api.requests

import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

class LikeApi : BaseApi() {

    /**
     * 最近一次点赞的点击类型标识，为 true 时 click_type 传 2
     */
    var clickTypeFlag = false
        /**
         * Only createLike writes this flag, so it reflects the last createLike call on this
         * instance, not the last request to finish.
         */
        private set

    fun createLike(feedId: String?, from: Int, isFromHotExpose: Boolean,
                   code: Int, clickType: Boolean, feedNum: Int,
                   callback: BaseResponseCallback<*>): HttpRequest2 {
        clickTypeFlag = clickType

        val request = HttpRequest2()
        request.addForm("feed_id", feedId)
        request.addForm("from", from)
        // is_from_hot_expose is sent only when from is 1, as 1 or 0.
        if (from == 1) {
            request.addForm("is_from_hot_expose", if (isFromHotExpose) 1 else 0)
        }

        request.addForm("code", code.toString())
        // A clickType of true sends "2" and false sends "1", matching the flag stored above.
        request.addForm("click_type", if (clickType) "2" else "1")
        request.addForm("feed_num", feedNum)

        request.url(ApiUrls.getApiUrl() + "like/create.json")

        POST(request, callback)
        return request
    }


    /**
     * 取消点赞
     */
    fun destroyLike(feedId: String?, callback: BaseResponseCallback<*>): HttpRequest2 {
        val request = HttpRequest2()
        request.addForm("feed_id", feedId)
        request.url(ApiUrls.getApiUrl() + "like/destroy.json")
        POST(request, callback)
        return request
    }
}
