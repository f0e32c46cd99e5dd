/*
 * Builds magazine list requests as GET queries. Each takes an optional cursor that is left out
 * when empty, so the first page is requested.
 */
package api.requests

import android.text.TextUtils
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

class MagazineApi : BaseApi() {

    /**
     * 获取热榜 feedBean
     */
    fun getHotFeeds(magazineId: Long, count: Int, cursor: String?,
                     callback: BaseResponseCallback<*>?) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "magazine/hot_feed.json")

        // Hot feeds use the caller's count, user feeds fix it at 20, and the user timeline sends
        // no count at all.
        request.addUrlParam("magazine_id", magazineId.toString())
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("count", count.toString())

        GET(request, callback)
    }

    /**
     * 获取个人热榜 feedBean
     */
    fun getUserFeeds(magazineId: Long, uid: Long,
                     cursor: String?, callback: BaseResponseCallback<*>?) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "magazine/user_feed.json")

        // uid and magazine_id are always sent here, even when 0.
        request.addUrlParam("uid", uid.toString())

        request.addUrlParam("magazine_id", magazineId.toString())
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("count", "20")

        GET(request, callback)
    }

    /**
     * 获取用户的热榜记录
     * @param uid 用户ID
     */
    fun getUserTimeline(uid: Long, cursor: String?,
                        callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "magazine/user_timeline.json")
        // A uid of 0 is left out. Any other value, negative ones included, is sent.
        if (uid != 0L) {
            request.addUrlParam("uid", uid.toString())
        }

        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }

        GET(request, callback)
    }
}
