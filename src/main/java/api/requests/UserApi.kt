package api.requests

import android.text.TextUtils
import app.config2.PrivacyHelper
import app.location.LocationProvider
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback

/**
 * 用户相关接口类
 */
class UserApi : BaseApi() {

    /**
     * 查询用户背景图列表
     *
     * @param callback 请求回调
     */
    fun loadBackgroundPics(callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/background_pics.json")
        GET(request, callback)
    }

    /**
     * 城市热门列表接口
     *
     * @param cityId   城市id
     * @param count    数量，默认 20
     * @param cursor   游标
     * @param callback 加载回调
     */
    fun loadCityHotList(cityId: Long, count: String?, cursor: String?, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "landmark/city_hot_list.json")
        // A null or empty count becomes 20. Any other value is passed through unchecked.
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        request.addUrlParam("city_id", cityId.toString())
        // The cursor is omitted when it is null or empty, which asks for the first page.
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        GET(request, callback)
    }

    /**
     * 查询用户地标列表
     *
     * @param uid      用户uid
     * @param cityId   城市id
     * @param cursor   游标
     * @param callback 请求回调
     */
    fun loadLandmarkList(uid: Long, cityId: Long, cursor: String?, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/landmark_list.json")
        // The cursor is omitted when it is null or empty. uid and city_id are always sent, even
        // when they are 0.
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("uid", uid.toString())
        request.addUrlParam("city_id", cityId.toString())

        GET(request, callback)
    }

    /**
     * 用户收到的评论列表
     *
     * @param cursor   游标
     * @param count    数量
     * @param callback 加载回调
     */
    fun loadReceivedComments(cursor: String?, count: String?, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/receive_comment.json")
        // The receive_* lists below all follow the same rules: count defaults to 20 when empty,
        // and the cursor is sent only when non-empty.
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }

        GET(request, callback)
    }

    /**
     * 用户收到的粉丝列表
     *
     * @param cursor   游标
     * @param count    数量
     * @param callback 加载回调
     */
    fun loadReceivedFans(cursor: String?, count: String?, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/receive_fan.json")
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }

        GET(request, callback)
    }

    /**
     * 用户收到的喜欢列表
     *
     * @param cursor   游标
     * @param count    数量
     * @param callback 加载回调
     */
    fun loadReceivedLikes(cursor: String?, count: String?, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/receive_like.json")
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }

        GET(request, callback)
    }

    /**
     * 用户收到的@列表
     *
     * @param cursor   游标
     * @param count    数量
     * @param callback 加载回调
     */
    fun loadReceivedMentions(cursor: String?, count: String?, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/receive_mention.json")
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }

        GET(request, callback)
    }


    /**
     * 加载推荐列表
     *
     * @param uid      用户id
     * @param count    数量
     * @param longitude 经度
     * @param latitude  纬度
     * @param from     来源
     * @param page     页数，小于 0 时不传
     * @param callback 请求回调
     */
    fun loadRecommends(uid: Long, count: String, longitude: Double, latitude: Double, from: Int, page: Int, callback: PagerResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/recommends.json")
        // uid is sent only when it is positive. A value of 0 or below leaves it out.
        if (uid > 0) {
            request.addUrlParam("uid", uid.toString())
        }
        // Paging state comes from the callback's nextCursor. A null callback or an empty cursor
        // requests the first page.
        if (!TextUtils.isEmpty(callback?.nextCursor)) {
            request.addUrlParam("cursor", callback?.nextCursor)
        }
        request.addUrlParam("from", from.toString())
        // lat and lng are sent only after privacy consent. Without it the coordinates are withheld
        // entirely.
        if (PrivacyHelper.isPrivacyAgreed()) {
            request.addUrlParam("lat", latitude.toString())
            request.addUrlParam("lng", longitude.toString())
        }
        // An empty count becomes 20.
        request.addUrlParam("count", if (TextUtils.isEmpty(count)) "20" else count)
        // page -1, as passed by loadRecommendsFirstPage, leaves the param out. Page 0 is still
        // sent.
        if (page >= 0) {
            request.addUrlParam("page", page.toString())
        }
        // LocationProvider's params are added whatever the privacy check above returned.
        LocationProvider.addLocationParams(request)

        GET(request, callback)
    }

    /**
     * 加载推荐列表，不传页数
     *
     * @param uid      用户id
     * @param count    数量
     * @param longitude 经度
     * @param latitude  纬度
     * @param from     来源
     * @param callback 请求回调
     */
    fun loadRecommendsFirstPage(uid: Long, count: String, longitude: Double,
                                latitude: Double, from: Int, callback: PagerResponseCallback<*>?) {
        // Passing -1 as page makes loadRecommends omit the page param.
        loadRecommends(uid, count, longitude, latitude, from, -1, callback)
    }

    /**
     * 按uid 请求个人信息
     *
     * @param uid      用户uid
     * @param callback 请求回调
     */
    fun loadUserById(uid: Long, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/show.json")
        request.addUrlParam("uid", uid.toString())
        GET(request, callback)
    }

    /**
     * 获取用户信息
     *
     * @param uid        用户uid
     * @param screenName 用户昵称
     * @param callback   请求回调
     */
    fun loadUser(uid: Long, screenName: String?, callback: BaseResponseCallback<*>) {
        // uid takes precedence, and screenName is used only when uid is 0. If uid is 0 and
        // screenName is empty, no request is sent and the callback is never called.
        if (uid != 0L) {
            loadUserById(uid, callback)
        } else if (!TextUtils.isEmpty(screenName)) {
            // The !! holds because isEmpty has just returned false, which rules out null.
            loadUserByScreenName(screenName!!, callback)
        }
    }

    /**
     * 按昵称请求个人信息
     *
     * @param screenName 用户昵称
     * @param callback   请求回调
     */
    fun loadUserByScreenName(screenName: String, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "user/show.json")
        // Same endpoint as loadUserById, but keyed by screen_name instead of uid.
        request.addUrlParam("screen_name", screenName)
        GET(request, callback)
    }

    /**
     * 查询用户未读消息数量
     *
     * @param httpRequest 请求对象
     * @param cursor      分页标识参数
     * @param callback    数据回调
     */
    fun loadUserUnreadCount(httpRequest: HttpRequest2, cursor: String?, callback: BaseResponseCallback<*>) {
        // The caller owns the request and may have filled it already. This method sets the url and
        // cursor on it.
        httpRequest.url(ApiUrls.getApiUrl() + "user/unread_count.json")
        // cursor is added as given, with no empty check.
        httpRequest.addUrlParam("cursor", cursor)
        GET(httpRequest, callback)
    }

}
