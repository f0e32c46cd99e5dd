/*
 * Builds GET requests against one share-list endpoint, changing only busi_type and a single id key
 * for each kind of owner: feed, folder, music, tag or topic. Each method returns the HttpRequest2
 * after GET, so the caller keeps the same object that was sent with its callback.
 */
package api.requests

import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

/**
 * 分享列表接口类
 */
class ShareListApi : BaseApi() {

    /**
     * 加载Feed 的分享列表
     *
     * @param busiType 业务类型
     * @param feedId   Feed id
     * @param callback 数据回调
     */
    fun loadFeedShares(busiType: String, feedId: String, callback: BaseResponseCallback<*>): HttpRequest2 {
        // The caller chooses busi_type here, and feed_id is added as given, with no empty check.
        val request = HttpRequest2()
        request.addUrlParam("busi_type", busiType)
        request.addUrlParam("feed_id", feedId)
        request.url(ApiUrls.getApiUrl() + "share/lists.json")
        GET(request, callback)
        return request
    }

    /**
     * 加载文件夹的分享列表
     *
     * @param folderId 文件夹id
     * @param callback 数据回调
     */
    fun loadFolderShares(folderId: String, callback: BaseResponseCallback<*>): HttpRequest2 {
        val request = HttpRequest2()
        // Busi_type is fixed for folder lists rather than taken from the caller, unlike the feed,
        // tag and topic variants.
        request.addUrlParam("busi_type", "10")
        request.addUrlParam("folder_id", folderId)
        request.url(ApiUrls.getApiUrl() + "share/lists.json")
        GET(request, callback)
        return request
    }

    /**
     * 加载音乐的分享列表
     *
     * @param musicId  音乐id
     * @param callback 数据回调
     */
    fun loadMusicShares(musicId: String, callback: BaseResponseCallback<*>): HttpRequest2 {
        val request = HttpRequest2()
        // This fixed busi_type and the music_id key are the only things that tell this request
        // apart from the folder call to the same endpoint.
        request.addUrlParam("busi_type", "12")
        request.addUrlParam("music_id", musicId)
        request.url(ApiUrls.getApiUrl() + "share/lists.json")
        GET(request, callback)
        return request
    }

    /**
     * 加载标签的分享列表
     *
     * @param busiType 业务类型
     * @param tagId    标签id
     * @param callback 数据回调
     */
    fun loadTagShares(busiType: String, tagId: String, callback: BaseResponseCallback<*>): HttpRequest2 {
        val request = HttpRequest2()
        // As with feeds, busi_type comes from the caller; tag_id and topic_id are the only keys
        // that differ between this method and the topic one.
        request.addUrlParam("busi_type", busiType)
        request.addUrlParam("tag_id", tagId)
        request.url(ApiUrls.getApiUrl() + "share/lists.json")
        GET(request, callback)
        return request
    }

    /**
     * 加载话题的分享列表
     *
     * @param busiType 业务类型
     * @param topicId  话题id
     * @param callback 数据回调
     */
    fun loadTopicShares(busiType: String, topicId: String, callback: BaseResponseCallback<*>): HttpRequest2 {
        val request = HttpRequest2()
        request.addUrlParam("busi_type", busiType)
        request.addUrlParam("topic_id", topicId)
        request.url(ApiUrls.getApiUrl() + "share/lists.json")
        GET(request, callback)
        return request
    }

}
