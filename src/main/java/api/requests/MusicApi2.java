/*
 * Sends music-related requests: a material list fetch, a paid-material order and three statistics
 * reports. Every URL is built on ApiUrls.getApiUrlPreHwBeta(). The reports post forms with a null
 * callback, so no caller receives their results. The two atmd reports share one endpoint and are
 * told apart by the reportType field.
 */
package api.requests;

import app.network.ApiUrls;
import com.renvozo.common.AppLocalConfig;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import material.config.MaterialUrls;

public class MusicApi2 extends BaseApi {

    public void getMusicList(int id, BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        // The list path comes from MaterialUrls.getJsonPath with a fixed second argument and is
        // appended to the getApiUrlPreHwBeta() base.
        request.url(ApiUrls.getApiUrlPreHwBeta() + MaterialUrls.getJsonPath("tool/material/music.json", 525L));
        GET(request, callback);
    }

    /**
     * 音乐播放统计上报
     *
     * @param tid      音乐id
     */
    public void reportPlay(String tid, int playType, int source) {
        HttpRequest2 request = new HttpRequest2();
        request.addForm("tid", tid);
        request.addForm("source", source);
        // rate and playTime are fixed at 128 and 0, so only tid, source and playType vary from
        // call to call.
        request.addForm("rate", 128);
        request.addForm("playTime", 0);
        request.addForm("playType", playType);
        request.url(ApiUrls.getApiUrlPreHwBeta() + "tool/stats/music.json");
        POST(request, null);
    }

    public void orderMaterial(long materialId, BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.addUrlParam("material_id", materialId);
        // is_test mirrors the local tool-data test switch as 1 or 0, read at call time.
        request.addUrlParam("is_test", AppLocalConfig.switch_tool_data_test.getConfigSwitch() ? 1 : 0);
        request.url(ApiUrls.getApiUrlPreHwBeta() + "tool/pay_material/order.json");
        GET(request, callback);
    }

    /**
     * 音乐播放统计上报
     */
    public void reportPlayAtmd(String tid, int playTime, int script_list_index, long totalTime, int playMode) {
        HttpRequest2 request = new HttpRequest2();
        request.addForm("tid", tid);
        request.addForm("reportType", 800100);
        request.addForm("playTime", playTime);                                    //播放时长
        request.addForm("action", 0);                                              //动作
        // script_list_index is zero-based here: index 0 is reported as playCount 1.
        request.addForm("playCount", script_list_index + 1);                    //第几次播放
        // Mode mapping, e.g. playMode 2 gives isOnline 0 and entrance 1, playMode 5 gives isOnline
        // 1 and entrance 1, and playMode 3 gives isOnline 0 and entrance 2.
        request.addForm("isOnline", playMode == 1 || playMode == 5 ? 1 : 0);                                     //是否在线播放 0、本地 1、在线
        request.addForm("entrance", playMode == 1 || playMode == 2 || playMode == 5 || playMode == 6 ? 1 : 2);                     //播放入口
        // songDuration is left out when totalTime is zero or negative; otherwise it is totalTime
        // divided by 1000 and truncated, e.g. 185500 becomes 185.
        if (totalTime > 0) {
            request.addForm("songDuration", (int) (totalTime / 1000));
        }
        request.url(ApiUrls.getApiUrlPreHwBeta() + "tool/stats/music_atmd.json");
        POST(request, null);
    }

    /**
     * 声音操作统计上报
     */
    public void reportActionAtmd(String tid, int type) {
        HttpRequest2 request = new HttpRequest2();
        request.addForm("tid", tid);
        request.addForm("reportType", 800200);
        int action;
        // type drives all three fields: 1 gives action 4, objectType 1, entrance 2; 2 gives action
        // 1, objectType 4, entrance 2; 4 gives action 1, objectType 3, entrance 1; any other value
        // gives action 1, objectType 3, entrance 2.
        if (type == 1) {
            action = 4;
        } else {
            action = 1;
        }
        request.addForm("action", action);
        request.addForm("entrance", type == 4 ? 1 : 2);
        int objectType;
        if (type == 2) {
            objectType = 4;
        } else {
            if (type == 1) {
                objectType = 1;
            } else {
                objectType = 3;
            }
        }
        request.addForm("objectType", objectType);
        request.url(ApiUrls.getApiUrlPreHwBeta() + "tool/stats/music_atmd.json");
        POST(request, null);
    }

}
