/*
 * Builds GET requests for hot tags, tag search and tag detail. Optional parameters are added only
 * when they carry a value, and the request is then passed with the nullable callback to the
 * inherited GET.
 */
package api.requests

import android.text.TextUtils
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

/**
 * 标签接口类
 */
class TagApi : BaseApi() {

    /**
     * 加载热榜标签
     *
     * @param callback 数据加载回调
     */
    fun loadHotTags(callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "hot_tag/get_hot_tag.json")
        GET(request, callback)
    }

    /**
     * 标签搜索接口
     *
     * @param keyWord  关键字
     * @param cursor   游标
     * @param callback 请求回调
     */
    fun searchTags(keyWord: String, cursor: String?, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2().apply {
            url(ApiUrls.getApiUrl() + "search/tag.json")
            addUrlParam("keyword", keyWord)
            // TextUtils.isEmpty is true for both null and "", so a first search with no cursor
            // sends no cursor parameter at all.
            if (!TextUtils.isEmpty(cursor)) {
                addUrlParam("cursor", cursor)
            }
        }
        GET(request, callback)
    }

    /**
     * 加载标签详情
     *
     * @param tagId    标签id
     * @param tagName  标签名称
     * @param callback 请求回调
     */
    fun loadTagDetail(tagId: Long, tagName: String, callback: BaseResponseCallback<*>?) {
        val request = HttpRequest2().apply {
            url(ApiUrls.getApiUrl() + "tag/show.json")
            // Each identifier is sent only if it is usable. With tagId 0 and tagName "cat", only
            // tag_name is sent; with 42 and "", only tag_id is sent. If neither holds, the request
            // carries no parameters.
            if (tagId > 0) {
                addUrlParam("tag_id", tagId.toString())
            }
            if (!TextUtils.isEmpty(tagName)) {
                addUrlParam("tag_name", tagName)
            }
        }

        GET(request, callback)
    }
}
