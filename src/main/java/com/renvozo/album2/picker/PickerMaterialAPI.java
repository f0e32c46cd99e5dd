/*
 * Builds GET requests for the picker and hands each response to the given callback. One request
 * fetches the effects of a feed media item; the other fetches material sets by an id list and a
 * zhuanji list.
 */
package com.renvozo.album2.picker;

import com.renvozo.common.AppLocalConfig;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import app.network.ApiUrls;

public class PickerMaterialAPI extends BaseApi {

    @Override
    protected boolean autoCancelRequest(String key) {
        return true;
    }

    /**
     * Returns the request it has already sent, so the caller can keep a handle on it.
     */
    public HttpRequest2 getMediaEffects(String mediaId, String feedId, BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "feed/medias_effects.json");
        request.addUrlParam("media_id", mediaId);
        request.addUrlParam("feed_id", feedId);
        GET(request, callback);
        return request;
    }


    /**
     * 获取选图的素材信息。
     */
    public void getPickerMaterial(String listId,String zhuanJilist, BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        // This request uses a different base URL getter from getMediaEffects.
        request.url(ApiUrls.getApiUrlPreHwBeta()  + "tool/material/material_set.json");
        request.addUrlParam("id_list", listId);
        request.addUrlParam("zhuanji_list", zhuanJilist);
        // is_test is sent only while the local test-data switch is on; otherwise the parameter is
        // left off.
        if (AppLocalConfig.switch_tool_data_test.getConfigSwitch()) {
            request.addUrlParam("is_test", "1");
        }
        GET(request, callback);
    }

}
