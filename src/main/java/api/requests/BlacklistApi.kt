/*
 * Sends blacklist changes for one user: each method posts the user id as the uid form field to a
 * create or destroy endpoint under the API base URL and passes the response to the caller's
 * callback.
 */
package api.requests

import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

class BlacklistApi : BaseApi() {

    fun blockUser(userId: Long, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.addForm("uid", userId.toString())
        request.url(ApiUrls.getApiUrl() + "blacklist/create.json")
        POST(request, callback)
    }

    fun unblockUser(userId: Long, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.addForm("uid", userId.toString())
        request.url(ApiUrls.getApiUrl() + "blacklist/destroy.json")
        POST(request, callback)
    }
}
