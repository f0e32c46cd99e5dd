/*
 * Fetches app-wide data using GET requests with no parameters: the community init data, the ad
 * icon and the feed template texts. Each is read from an endpoint under the API base URL and
 * delivered to the caller's callback.
 */
package api.requests

import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

class CommonApi : BaseApi() {

    /**
     * 拉取社区初始化数据
     */
    fun initCommon(callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "common/init.json")
        GET(request, callback)
    }

    fun getAdIcon(callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "business/ad_icon.json")
        GET(request, callback)
    }

    fun getTemplateTexts(callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "feed/template_texts.json")
        GET(request, callback)
    }
}
