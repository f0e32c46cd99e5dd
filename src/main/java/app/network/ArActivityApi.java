/*
 * Sends a POST to the AR activity endpoint under the pre/hw/beta-aware base, with the activity id
 * and index as form fields, and reports the result through the callback.
 */
package app.network;

import com.renvozo.common.AppLocalConfig;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

public class ArActivityApi extends BaseApi {
    public void requestArActivity(String activityId, int activityIndex, BaseResponseCallback callBack) {
        HttpRequest2 request = new HttpRequest2();
        String url = ApiUrls.getApiUrlPreHwBeta();
        request.url(url + "tool/activity/ar_activity.json");

        // is_test goes in the URL rather than the form, and only while the local tool data test
        // switch is on.
        if (AppLocalConfig.switch_tool_data_test.getConfigSwitch()) {
            request.addUrlParam("is_test", "1");
        }

        request.addForm("activity_id", activityId);
        request.addForm("activity_index", activityIndex);

        POST(request, callBack);
    }
}
