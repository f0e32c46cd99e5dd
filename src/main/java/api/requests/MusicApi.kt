/*
 * Fetches one music item's details by sending its id as the music_id query parameter of a GET
 * request.
 */
package api.requests

import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

/**
 * 音乐相关接口
 */
class MusicApi : BaseApi() {

    /**
     * 音乐详情
     * @param musicId 音乐ID
     */
    fun showMusic(musicId: Long, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "music/show.json")
        // The id is turned into text with toString, for example 7L becomes "7".
        request.addUrlParam("music_id", musicId.toString())
        GET(request, callback)
    }

}
