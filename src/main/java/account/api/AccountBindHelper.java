/*
 * Sends a request that binds a YY account to the signed-in user. It needs both yyt1 and yyt2 and a
 * stored access token. It builds a signed request to the bind endpoint under the prefix from
 * AccountSdkFacade.getClientSecret() and hands it to the shared HttpClient. The response is only
 * inspected when needPush is set, and then a meta code of 2010 makes
 * MTYYSDK.pushBindMessage(false) run. Every failure is printed and swallowed, so callers never get
 * a result.
 */
package account.api;

import android.text.TextUtils;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.yy.MTYYSDK;

import account.eventbus.AccountSdkFacade;
import api.AccountApi;
import app.net.download.StringResponseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AccountBindHelper {
    /**
     * 绑定YY帐号
     */
    public static void bindYyAccount(final String yyt1, final String yyt2, final boolean needPush) {
        // If either value is empty, nothing is sent. yyt1 travels as the yyuid parameter and yyt2
        // as the ticket.
        if (TextUtils.isEmpty(yyt1) || TextUtils.isEmpty(yyt2)) {
            return;
        }

        String access_token = AccountSdkFacade.getAccessToken();
        if (TextUtils.isEmpty(access_token)) {
            return;
        }

        HttpRequest2 r = new HttpRequest2();
        String url = AccountSdkFacade.getClientSecret() + "/yy/bind.json";
        r.url(url);
        if (!TextUtils.isEmpty(access_token)) {
            r.addHeader("Access-Token", access_token);
        }
        // The two YY values are added to the base parameters built for the login client id before
        // the map is handed to signRequest.
        HashMap<String, String> params = AccountApi.buildBaseParams(AccountSdkFacade.getLoginClientId());
        params.put("ticket", yyt2);
        params.put("yyuid", yyt1);

        AccountApi.signRequest(r, false, access_token, params, false);

        try {
            HttpClient.getInstance().execute(r, new StringResponseHandler() {
                private static final String ERROR_CODE_2010 = "2010";

                @Override
                public void onResponse(int statusCode, Map<String, List<String>> headers, String rawContent) {
                    if (needPush) {
                        if (!TextUtils.isEmpty(rawContent)) {
                            //处理返回错误码
                            try {
                                JSONObject jsonObject = new JSONObject(rawContent);
                                // A body without a meta object makes optJSONObject return null, so
                                // optString throws and the catch below absorbs it. A meta without
                                // a code yields null, which never equals the constant.
                                String errorCode = jsonObject.optJSONObject("meta").optString("code", null);
                                if (ERROR_CODE_2010.equals(errorCode)) {
                                    MTYYSDK.pushBindMessage(false);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onException(HttpRequest2 req, Exception exception) {
                    exception.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
