/*
 * Reads and writes account settings, either for the current account or for another user identified
 * by uid. Writes POST form fields to account/update_setting.json, and reads use GET on
 * account/setting.json or account/user_setting.json. The class extends AccountApi, and it calls
 * GET and POST without qualification.
 */
package api.requests

import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.bean.SettingBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

class SettingsApi : AccountApi() {

    /**
     * show_feed_location is sent only when the state is positive, so 0 or a negative value omits
     * that field. commentAccessLevel goes out as receive_message, and the four sharing and
     * download values are always sent.
     */
    fun updateSetting(showFeedLocationState: Int, commentAccessLevel: Int, allowDownloadVideo: Int, saveWaterMark: Int, picEffectShare: Int, soundTrackShare: Int, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "account/update_setting.json")
        if (showFeedLocationState > 0) {
            request.addForm("show_feed_location", showFeedLocationState.toString())
        }
        request.addForm("receive_message", commentAccessLevel.toString())
        request.addForm("allow_download_video", allowDownloadVideo)
        request.addForm("save_pic_with_watermark", saveWaterMark)
        request.addForm("share_pic_effects", picEffectShare)
        request.addForm("share_soundtrack", soundTrackShare)
        POST(request, callback)
    }

    fun getSetting(callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "account/setting.json")
        GET(request, callback)
    }


    /**
     * 更新各项推送开关设置
     */
    fun updateSettingBean(settingBean: SettingBean, callback: BaseResponseCallback<*>) {
        // Sends all eight push switches from the bean in one POST to the same endpoint that
        // updateSetting uses.
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "account/update_setting.json")
        request.addForm("push_fan_on", settingBean.push_fan_on)
        request.addForm("push_like_on", settingBean.push_like_on)
        request.addForm("push_fav_on", settingBean.push_fav_on)
        request.addForm("push_comment_on", settingBean.push_comment_on)
        request.addForm("push_mention_on", settingBean.push_mention_on)
        request.addForm("push_feed_on", settingBean.push_feed_on)
        request.addForm("push_conversation_on", settingBean.push_conversation_on)
        request.addForm("push_mt_on", settingBean.push_mt_on)
        POST(request, callback)
    }

    /**
     * 获取指定用户的设置信息
     */
    fun getUserSetting(userId: Long, callback: BaseResponseCallback<*>) {

        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl() + "account/user_setting.json")
        // Unlike the other calls here, the uid goes in the URL as a GET parameter.
        request.addUrlParam("uid", userId)
        GET(request, callback)
    }

}
