/*
 * Builds GET requests for the hot-search list and for keyword suggestions. Each method creates a
 * fresh HttpRequest2, sets its URL under the ApiUrls base, and passes it with the caller's
 * callback to the inherited GET.
 */
package api.requests

import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

/**
 * 搜索接口类
 */
class SearchApi : BaseApi() {

    /**
     * 加载热搜数据
     *
     * @param callback 数据回调
     */
    fun loadHotSearch(callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "hot_search/get_hot_data.json")
        GET(request, callback)
    }

    /**
     * 获取联想搜索词
     *
     * @param keyword  搜索词
     * @param type     类型
     * @param callback 数据回调
     */
    fun loadSearchSuggestions(keyword: String, type: Int, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.addUrlParam("keyword", keyword)
        // Type is passed as an Int here, while most other addUrlParam calls in this code pass
        // strings.
        request.addUrlParam("type", type)
        request.url(ApiUrls.getApiUrl() + "search/suggest.json")
        GET(request, callback)
    }
}
