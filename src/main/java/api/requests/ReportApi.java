/*
 * Declares stats and share report endpoints and two static request ids, keeps its requests from
 * being auto-cancelled by tag, and exposes two report entry points.
 */
package api.requests;

import app.network.ApiUrls;
import com.google.gson.JsonObject;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

public class ReportApi extends BaseApi {

    /**
     * Both URLs are fixed when the class initializes, so later changes to ApiUrls.getApiUrl() do
     * not reach them.
     */
    private final static String reportUrl = ApiUrls.getApiUrl() + "stats/report.json";
    private final static String shareUrl = ApiUrls.getApiUrl() + "share/report.json";
    private static int statsRequestId = -1;
    private static int shareRequestId = -1;

    @Override
    protected boolean autoCancelRequest(String tag) {
        return false;
    }

    public void reportStats(String mtid, JsonObject contentJson, BaseResponseCallback callback) {
        // Does nothing.
    }

    public void reportShare(JsonObject contentJson, BaseResponseCallback callback) {
        // Does nothing.
    }

}
