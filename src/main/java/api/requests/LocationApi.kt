/*
 * Runs a paged location search as a POST form. The cursor comes from the PagerResponseCallback, so
 * repeated calls with the same callback move through the results 20 at a time.
 */
package api.requests

import android.text.TextUtils
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback

class LocationApi : BaseApi() {

    fun searchLocations(keyword: String?, lat: Float, lng: Float, callback: PagerResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "location/search.json")

        // An empty keyword leaves the field out. lat and lng are always sent, so 0f goes out as
        // "0.0".
        if (!TextUtils.isEmpty(keyword)) {
            request.addForm("keyword", keyword)
        }

        request.addForm("lat", lat.toString())
        request.addForm("lng", lng.toString())

        if (!TextUtils.isEmpty(callback.nextCursor)) {
            request.addForm("cursor", callback.nextCursor)
        }
        request.addForm("count", "20")

        POST(request, callback)
    }
}
