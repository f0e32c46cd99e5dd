/*
 * Wraps single-feed endpoints. Each method builds a new HttpRequest2: ad lookup, show and pin
 * toggling go out as GET query requests, and deletion as a POST form. The auto-cancel check is
 * overridden so two endpoints answer false while every other URL keeps the base class answer.
 */
package api.requests

import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

class FeedApi : BaseApi() {

    companion object {
    }

    override fun autoCancelRequest(url: String): Boolean {
        //自动取消请求showFeed，createFeed接口，这两个接口不允许取消
        return if (url.contains("feed/show.json") || url.endsWith("feed/create.json")) {
            false
        } else super.autoCancelRequest(url)
    }

    fun showAd(id: String?, feedId: String?, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "feed/ad_show.json")

        request.addUrlParam("id", id)
        request.addUrlParam("feed_id", feedId)

        GET(request, callback)
    }

    fun destroyFeed(feedId: String, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "feed/destroy.json")
        // Deletion is the only call here that puts feed_id in a form body and uses POST.
        request.addForm("feed_id", feedId)
        POST(request, callback)
    }

    fun showFeed(feedId: String, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "feed/show.json")
        request.addUrlParam("feed_id", feedId)
        GET(request, callback)
    }

    fun pinOrUnpinFeed(id: String, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "feed/pin_or_unpin.json")
        request.addUrlParam("feed_id", id)

        GET(request, callback)
    }
}
