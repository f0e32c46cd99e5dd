/*
 * Builds form parameter maps for two Weixin OAuth endpoints and hands each HttpRequest to the
 * RequestManager singleton, which delivers the response to the given WeixinCallback. Exchanging a
 * code for a token is always a POST; the user info request uses GET or POST by a flag. Nothing is
 * returned, so results reach the caller only through the callback.
 */
package weixin;

import com.renvozo.libmtsns.Weixin.PlatformWeixin;

import java.util.HashMap;

import callback.WeixinCallback;
import network.RequestManager;
import com.renvozo.mtcpweb.http.request.HttpRequest;

/**
 * 方便封装的网络请求
 */
public class WeixinRequests {

    public static void requestAccessToken(String appId, String secret, String code, WeixinCallback callback) {
        final HashMap<String, Object> formBody = new HashMap<>();
        formBody.put("appid", appId);
        formBody.put("secret", secret);
        formBody.put("code", code);
        // The grant type is fixed to authorization_code, so code must be the value returned by the
        // authorization step.
        formBody.put("grant_type", "authorization_code");
        final HttpRequest requestAccessToken = new HttpRequest("https://api.weixin.qq.com/sns/oauth2/access_token", formBody);
        RequestManager.instance().post(callback, requestAccessToken);
    }

    public static void requestUserInfo(String accessToken, String openId, PlatformWeixin.UserInfoParams userInfoParams, WeixinCallback callback) {
        final HashMap<String, Object> formBody = new HashMap<>();
        formBody.put("access_token", accessToken);
        formBody.put("openid", openId);
        final HttpRequest requestAccessToken = new HttpRequest("https://api.weixin.qq.com/sns/userinfo", formBody);
        // userInfoParams is dereferenced, so it must not be null; useGetRequest false sends the
        // same form as a POST.
        if (userInfoParams.useGetRequest) {
            RequestManager.instance().get(callback, requestAccessToken);
        } else {
            RequestManager.instance().post(callback, requestAccessToken);
        }
    }
}
