/*
 * Tells the server to end the current session. When an access token is stored, logout builds a
 * signed request to the logout endpoint under the AccountSdkFacade.getClientSecret() prefix, with
 * only the base parameters, and sends it through HttpClient. One shared handler receives every
 * result and does nothing with it, so logout reports neither success nor failure.
 */
package account.api;

import android.text.TextUtils;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.grace.http.impl.HttpResponseHandler;

import java.util.HashMap;

import account.eventbus.AccountSdkFacade;
import api.AccountApi;

/**
 * 登出请求
 */
public class LogoutRequest {

    private static HttpResponseHandler callback = new HttpResponseHandler() {

        @Override
        public void handleResponse(HttpResponse response) {

        }

        @Override
        public void handleException(HttpRequest2 request, Exception e) {


        }
    };

    /**
     * Returns at once without a token, so no request is made for a signed-out user.
     */
    public static void logout() {
        String access_token = AccountSdkFacade.getAccessToken();
        if (TextUtils.isEmpty(access_token)) {
            return;
        }
        HttpRequest2 r = new HttpRequest2();
        String url = AccountSdkFacade.getClientSecret() + "/users/logout.json";
        r.url(url);
        if (!TextUtils.isEmpty(access_token)) {
            r.addHeader("Access-Token", access_token);
        }
        HashMap<String, String> params = AccountApi.buildBaseParams(AccountSdkFacade.getLoginClientId());
        AccountApi.signRequest(r, false, access_token, params, false);

        try {
            HttpClient.getInstance().execute(r, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
