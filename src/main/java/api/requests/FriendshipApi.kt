/*
 * Builds follow, unfollow and follow-list requests. Follow and unfollow fill in a request object
 * supplied by the caller and do nothing when it is null, while the list and batch methods create
 * their own. Writes go out as POST forms and lists as GET queries. The constructor flag autoCancel
 * gives the auto-cancel answer for every URL of an instance and defaults to true.
 */
package api.requests

import android.text.TextUtils
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

/**
 * 关注相关API
 */

class FriendshipApi(private val autoCancel: Boolean = true) : BaseApi() {

    /**
     * 是否自动取消
     */
    override fun autoCancelRequest(url: String): Boolean {
        // The url argument is ignored, so one answer covers every request of this instance.
        return autoCancel
    }

    fun createFriendship(request: HttpRequest2?, from: String?, homepageFrom: Int,
                         clickType: String?, code: Int, targetId: String?, isFromHotExpose: Boolean,
                         callback: BaseResponseCallback<*>?, followerUid: Long) {
        // With a null request nothing is sent and the callback is never passed on.
        if (request == null) return

        request.url(ApiUrls.getApiUrl() + "friendship/create.json")
        request.addForm("follower_uid", followerUid.toString())
        request.addForm("code", code.toString())

        if ("7" == from) {
            // is_from_hot_expose is sent only when from is "7", as 1 or 0.
            request.addForm("is_from_hot_expose", if (isFromHotExpose) 1 else 0)
        }

        if (!TextUtils.isEmpty(clickType)) {
            request.addForm("click_type", clickType)
        }

        // from is sent only when non-empty, and homepage_from is added only when from is "1".
        if (!TextUtils.isEmpty(from)) {
            request.addForm("from", from)
            if ("1" == from) {
                request.addForm("homepage_from", homepageFrom.toString())
            }
        }

        if (!TextUtils.isEmpty(targetId)) {
            // The field that carries targetId depends on from: "22" gives tag_name, "10" gives
            // topic_name, "11" and "12" both give landmark_id, "23" gives collect_id and "24"
            // gives tab_id. Any other from value, including null, adds no target field.
            when (from) {
                "22" -> {
                    // 标签
                    request.addForm("tag_name", targetId)
                }
                "10" -> {
                    // 话题
                    request.addForm("topic_name", targetId)
                }
                "12" -> {
                    // 地标
                    request.addForm("landmark_id", targetId)
                }
                "11" -> {
                    // 地标
                    request.addForm("landmark_id", targetId)
                }
                "23" -> {
                    // 合集
                    request.addForm("collect_id", targetId)
                }
                "24" -> {
                    // tab
                    request.addForm("tab_id", targetId)
                }
            }
        }

        POST(request, callback)

    }

    fun createFriendships(followingUids: String, callback: BaseResponseCallback<*>?) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "friendship/create_batch.json")

        request.addForm("following_uids", followingUids)
        // Batch follow always sends is_from_hot_expose as 0 and from as "26". followingUids goes
        // out as one string.
        request.addForm("is_from_hot_expose", 0)
        request.addForm("from", "26")

        POST(request, callback)
    }

    /**
     * 取消关注
     */
    fun destroyFriendship(request: HttpRequest2?, callback: BaseResponseCallback<*>?, followerUid: Long) {

        // Safe calls skip a null request without error, and the POST below is issued only for a
        // non-null request.
        request?.url(ApiUrls.getApiUrl() + "friendship/destroy.json")
        request?.addForm("follower_uid", followerUid.toString())

        if (request != null) {
            POST(request, callback)
        }
    }

    /**
     * 粉丝列表
     */
    fun listFans(uid: Long, cursor: String?, count: Int, callback: BaseResponseCallback<*>?) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "friendship/fan.json")

        // An empty cursor asks for the first page, and a non-empty one continues from that cursor.
        // The caller chooses the page size through count.
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }

        request.addUrlParam("uid", uid.toString())
        request.addUrlParam("count", count.toString())

        GET(request, callback)
    }


    /**
     * 关注列表
     */
    fun listFollowers(uid: Long, cursor: String?, count: Int, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "friendship/follower.json")

        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }

        request.addUrlParam("uid", uid.toString())
        request.addUrlParam("count", count.toString())

        GET(request, callback)
    }


    /**
     * 自己的关注列表
     */
    fun listOwnFollowers(cursor: String?, callback: BaseResponseCallback<*>?) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "friendship/follower.json")

        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }

        // No uid is sent here, unlike listFollowers, and the page size is fixed at 100.
        request.addUrlParam("count", "100")

        GET(request, callback)
    }



}
