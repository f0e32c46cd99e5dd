/*
 * Builds account requests against the base API URL and hands each to BaseApi's GET or POST with
 * the caller's callback, which receives the response. The name check and credential verification
 * send query parameters over GET, while create, update and delete post forms. Create and update
 * build their forms with the same steps. Credential verification has a region-aware entry point
 * that delegates to a variant taking an explicit flag.
 */
package api.requests;

import app.network.ApiUrls;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtxx.global.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class AccountApi extends BaseApi {

    //账号名称是否可用
    public void checkScreenName(String name, BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "account/check.json");
        // The name goes into the query string, e.g. checkScreenName("abc", cb) requests
        // account/check.json with screen_name=abc.
        request.addUrlParam("screen_name", name);
        GET(request, callback);
    }

    //账号创建
    public void create(HashMap<String, String> params, BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "account/create.json");
        // is_community is always added first, as "1" only when AppConfig testing is enabled, so a
        // null or empty params map still posts this one field.
        request.addForm("is_community", AppConfig.isTestingEnabled() ? "1" : "0");

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> item : params.entrySet()) {
                // Entries with a null key or a null value are skipped rather than posted; every
                // other entry is copied as it is.
                if (item.getKey() != null && item.getValue() != null) {
                    request.addForm(item.getKey(), item.getValue());
                }
            }
        }

        POST(request, callback);
    }

    //删除账号
    public void delete(BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "account/delete.json");
        POST(request, callback);
    }

    //更新账号资料
    public void update(HashMap<String, String> params, BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "account/update.json");
        request.addForm("is_community", AppConfig.isTestingEnabled() ? "1" : "0");

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> item : params.entrySet()) {
                if (item.getKey() != null && item.getValue() != null) {
                    request.addForm(item.getKey(), item.getValue());
                }
            }
        }

        POST(request, callback);
    }

    // 是否海外地区
    public void verifyCredentials(BaseResponseCallback callback) {
        // The region comes from AccountLoginHelper at call time, so callers that already know it
        // can call verifyCredentialsFromUsa directly.
        verifyCredentialsFromUsa(AccountLoginHelper.isUsRegion(), callback);
    }

    // 是否海外地区
    public void verifyCredentialsFromUsa(boolean fromUsa, BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "account/verify_credentials.json");
        // The region flag is sent as "1" or "0" in the query string, never as a boolean literal.
        request.addUrlParam("from_usa", fromUsa ? "1" : "0");

        GET(request, callback);
    }
}
