/*
 * Builds the favorites-folder requests. Each method creates a fresh HttpRequest2, points it at a
 * favorites endpoint under ApiUrls.getApiUrl(), adds query parameters, and passes it with the
 * caller's callback to the inherited GET helper. No state is kept between calls, so the methods
 * can be called in any order and no parameter carries over from one request to the next. Optional
 * values are checked with TextUtils.isEmpty, which treats null and "" alike, so they are left off
 * the URL rather than sent blank.
 */
package api.requests

import android.text.TextUtils
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback

/**
 * 收藏 相关API
 */
class FavoritesApi : BaseApi() {

    /**
     * 创建收藏夹
     */
    fun createFolder(
            favoritesName: String,
            description: String?,
            feedId: String?,
            isPrivate: Boolean,
            callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/create_folder.json")
        request.addUrlParam("folder_name", favoritesName)

        // feed_id is added only when non-empty, so a folder can be created without putting a feed
        // in it.
        if (!TextUtils.isEmpty(feedId)) {
            request.addUrlParam("feed_id", feedId)
        }

        request.addUrlParam("description", description)
        request.addUrlParam("private", isPrivate)

        GET(request, callback)
    }

    /**
     * 删除收藏夹中的作品
     */
    fun removeFeeds(folderId: Long, feedIds: String, callback: BaseResponseCallback<*>) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/del_feeds.json")


        // Long ids are turned into text with toString, for example 42L becomes "42". feedIds is
        // sent as one string, so joining several ids is left to the caller.
        request.addUrlParam("folder_id", folderId.toString())
        request.addUrlParam("feed_ids", feedIds)

        GET(request, callback)
    }

    /**
     * 删除收藏夹
     */
    fun deleteFolder(folderId: Long, callback: BaseResponseCallback<*>) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/del_folder.json")

        request.addUrlParam("folder_id", folderId.toString())

        GET(request, callback)
    }

    /**
     * 增加到收藏夹
     */
    fun addFeed(folderId: String?, feedId: String, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/add_feed.json")

        // 可以为空
        if (!TextUtils.isEmpty(folderId)) {
            request.addUrlParam("folder_id", folderId)
        }

        // feed_id is always sent, whether or not folder_id was added above.
        request.addUrlParam("feed_id", feedId)
        GET(request, callback)
    }

    fun getTrends(feedID: String, callback: PagerResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/trends.json")

        request.addUrlParam("feed_id", feedID)
        // Paging state lives in the PagerResponseCallback. Its nextCursor is read here, so a call
        // with an empty cursor fetches the first page and later calls with the same callback
        // continue from its cursor. The page size is fixed at 20.
        if (!TextUtils.isEmpty(callback.nextCursor)) {
            request.addUrlParam("cursor", callback.nextCursor)
        }
        request.addUrlParam("count", "20")

        GET(request, callback)
    }

    /**
     * @param uid 用户ID, 大于0时传入
     * @param screenName 用户昵称, 不为空时传入
     */
    fun listFolders(uid: Long, screenName: String?, callback: BaseResponseCallback<*>) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/list_folder.json")

        // 可以是 用户ID 或者 用户昵称
        if (uid > 0) {
            // A uid of 0 or below is left out. Both uid and screen_name may go out together, or
            // neither if uid <= 0 and screenName is empty.
            request.addUrlParam("uid", uid.toString())
        }

        if (!TextUtils.isEmpty(screenName)) {
            request.addUrlParam("screen_name", screenName)
        }

        GET(request, callback)
    }

    fun showFolder(folderId: Long, callback: BaseResponseCallback<*>) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/show.json")

        request.addUrlParam("folder_id", folderId.toString())

        GET(request, callback)
    }

    /**
     * Unlike the other methods here, uid arrives as a String and is sent without any emptiness
     * check.
     */
    fun chooseFolder(uid: String, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/choose_folder.json")
        request.addUrlParam("uid", uid)

        GET(request, callback)
    }

    fun moveFeeds(fromFolderId: Long, toFolderId: String?, folderName: String?, description: String?,
                  isPrivate: Boolean?, feedIds: String, callback: BaseResponseCallback<*>) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/move_feeds.json")

        request.addUrlParam("from_folder_id", fromFolderId.toString())
        // An empty toFolderId selects the new-folder branch: folder_name, description and private
        // describe the folder to create, and a null isPrivate is sent as false. Otherwise only
        // to_folder_id is added and the name, description and private arguments are ignored.
        if (TextUtils.isEmpty(toFolderId)) {
            request.addUrlParam("folder_name", folderName)
            request.addUrlParam("description", description)
            request.addUrlParam("private", isPrivate ?: false)

        } else {
            request.addUrlParam("to_folder_id", toFolderId)
        }

        // from_folder_id and feed_ids are sent in both branches.
        request.addUrlParam("feed_ids", feedIds)

        GET(request, callback)
    }

    fun editFolder(favoritesBean: FavoritesBean, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "favorites/edit_folder.json")

        request.addUrlParam("folder_id", favoritesBean.id)
        request.addUrlParam("folder_name", favoritesBean.name)
        request.addUrlParam("description", favoritesBean.desc)
        // private is derived from the bean's status: status 1 sends true, and any other value, for
        // example 0, sends false.
        request.addUrlParam("private", favoritesBean.status == 1)

        GET(request, callback)
    }
}
