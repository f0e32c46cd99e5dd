/*
 * Builds GET requests for register-time and interest-based user recommendations, and passes each
 * one with its nullable callback to the inherited GET.
 */
package api.requests

import android.text.TextUtils
import app.location.LocationProvider
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

/**
 * 用户推荐接口
 */
class UserRecommendApi : BaseApi() {

    /**
     * 加载注册推荐用户
     *
     * @param uid      当前用户id
     * @param page     页数
     * @param callback 数据回调
     */
    fun loadRegisterRecommend(uid: Long, page: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/register_recommend.json")
        // A null or empty page is left out, so the first request carries no page parameter.
        if (!TextUtils.isEmpty(page)) {
            request.addUrlParam("page", page)
        }
        request.addUrlParam("uid", uid.toString())
        // The page size is fixed at "10" here, and callers cannot change it.
        request.addUrlParam("count", "10")
        // Location parameters are added after the other parameters and before GET, so they go out
        // with this same request.
        LocationProvider.addLocationParams(request)
        GET(request, callback)
    }

    /**
     * 加载感兴趣推荐
     *
     * @param callback 数据回调
     */
    fun loadInterestRecommend(callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/interest_recommend.json")
        GET(request, callback)
    }
}
