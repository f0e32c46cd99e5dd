/*
 * Builds landmark requests as GET queries: an unlock check that attaches coordinates only after
 * privacy consent, a paged list of recommended users, and the landmark home page with optional
 * background and cover feed ids. Each call uses a new request, so nothing is shared between calls.
 */
package api.requests

import android.text.TextUtils
import app.config2.PrivacyHelper
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

class LandmarkApi : BaseApi() {

    /**
     * 地标检查解锁
     * @param lat 纬度，仅在 PrivacyHelper.getPrivacyAgreed() 为 true 时传入
     * @param lng 经度，仅在 PrivacyHelper.getPrivacyAgreed() 为 true 时传入
     */
    fun checkUnlock(landmarkId: String, lat: Float, lng: Float,
                    callback: BaseResponseCallback<*>?) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "landmark/check_unlock.json")

        request.addUrlParam("landmark_id", landmarkId)

        // Consent is read at call time, so lat and lng are dropped whenever
        // PrivacyHelper.getPrivacyAgreed() is false. When sent, they are Float text, for example
        // 31.5f becomes "31.5".
        if (PrivacyHelper.getPrivacyAgreed()) {

            request.addUrlParam("lat", lat.toString())
            request.addUrlParam("lng", lng.toString())
            }

        GET(request, callback)
    }

    /**
     * 推荐用户列表
     * @param pageCount 每页条数
     */
    fun listRecommendedUsers(landmarkId: String,
                             cursor: String?,
                             pageCount: String,
                             callback: BaseResponseCallback<*>?) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "landmark/recommend_user_list.json")

        request.addUrlParam("landmark_id", landmarkId)

        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        // pageCount is passed through unchanged as a string, with no default or range check.
        request.addUrlParam("count", pageCount)

        GET(request, callback)
    }

    /**
     * 地标首页
     */
    fun showLandmark(landmarkId: String,
                     backgroundFeedId: Long,
                     coverFeedId: Long,
                     callback: BaseResponseCallback<*>?) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "landmark/show.json")

        // With an empty landmarkId no parameters are added at all and the request still goes out.
        // The feed ids are only considered when landmarkId is present.
        if (!TextUtils.isEmpty(landmarkId)) {
            request.addUrlParam("landmark_id", landmarkId)

            // Ids of 0 or below are left out, so 0 means no background or cover feed is requested.
            if (backgroundFeedId > 0) {
                request.addUrlParam("background_feed_id", backgroundFeedId.toString())
            }
            if (coverFeedId > 0) {
                request.addUrlParam("cover_feed_id", coverFeedId.toString())
            }
        }

        GET(request, callback)
    }
}
