/*
 * Starts a third-party login that a web page asks for, and builds the text that carries the login
 * result back to the page. handle passes type and action, taken from the typed Model via
 * LoginAuthCallback or from the query, to dispatchLoginAction. That method calls the matching
 * method on the callback returned by getLoginCallback. The static builders form the reply:
 * buildLoginPayload chooses a URL query or a bare JSON body, and buildLoginCallbackUrl wraps it in
 * a dispatchEvent script or in a login_callback URL fragment.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import protocol.ParamsScript;

import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSdkJsFunLoginAuth extends AccountSdkJsFunBase {

    private static String handlerName;

    @Override
    public void onEnter(final Uri uri) {
    }

    @Override
    public void onExit(final Uri uri) {
    }


    @Override
    public boolean handle(final Uri uri, final Activity activity, final CommonWebView webView) {
        ParamsScript script = new ParamsScript(activity, webView, uri);
        boolean hasFunc = script.hasHandlerCode();
        handlerName = getQueryParam(uri, "handler");
        if (hasFunc) {
            script.fetchParams(new LoginAuthCallback(this, script, Model.class, activity, webView));
        } else {
            dispatchLoginAction(getQueryParam(uri, "type"), getQueryParam(uri, "action"), activity, webView);
        }
        return true;
    }

    final void dispatchLoginAction(String type, String actionStr, Activity activity, CommonWebView webView) {
        // Without a type there is no provider to pick, so nothing happens.
        if (TextUtils.isEmpty(type)) {
            return;
        }

        // Example: action "2" gives 2; empty, absent or non-numeric text such as "x" leaves 0.
        int loginAction = 0;
        if (!TextUtils.isEmpty(actionStr)) {
            try {
                loginAction = Integer.valueOf(actionStr);
            } catch (NumberFormatException e) {
                // malformed action keeps the default 0
            }
        }
        AccountSdkLog.debug("loginAction:" + loginAction);

        LoginActionCallback callback = getLoginCallback();

        // A type must equal one of the case strings exactly, in lower case as written; any other
        // text, including a differently cased one, does nothing. Each case is also skipped when
        // getLoginCallback returned null.
        switch (type) {
            case "wechat":
                if (callback != null) {
                    callback.loginWechat(loginAction);
                }
                break;
            case "qq":
                if (callback != null) {
                    callback.loginQq(loginAction);
                }
                break;
            case "weibo":
                if (callback != null) {
                    callback.loginWeibo(loginAction);
                }
                break;
            case "google":
                if (callback != null) {
                    callback.loginGoogle(loginAction);
                }
                break;
            case "facebook":
                if (callback != null) {
                    callback.loginFacebook(loginAction);
                }
                break;
            case "yy":
                if (callback != null) {
                    callback.loginYy(loginAction);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The params text is wrapped in braces, so it must be the body of a JSON object without its
     * own braces, as buildLoginJson produces.
     */
    private static String buildCallbackScript(String params) {
        return "javascript:WebviewJsBridge.dispatchEvent(" +
                "'_account_third_party_callback_dispatch_'" +
                "," +
                "{" + params + "}" +
                ");";
    }

    public static class Model implements UnProguard {
        public String type;
        public String action;
    }

    public static String buildLoginPayload(int loginAction, String accessToken, String refreshToken, String expiresIn, String platform, JSONObject other) {
        // Action 0 yields a URL query string; any other action, negative ones included, yields the
        // JSON body.
        if (loginAction == 0) {
            return buildLoginQuery(accessToken, refreshToken, expiresIn, platform);
        } else {
            return buildLoginJson(loginAction, accessToken, refreshToken, expiresIn, platform, other);
        }
    }

    public static String buildLoginJson(int loginAction, String accessToken, String refreshToken, String expiresIn, String platform, JSONObject other) {
        String send = "";
        try {
            JSONObject object = new JSONObject();
            object.put("action", loginAction);
            object.put("platform", nullToEmpty(platform));
            object.put("external_token", nullToEmpty(accessToken));
            if (!TextUtils.isEmpty(expiresIn)) {
                object.put("expires_in", nullToEmpty(expiresIn));
            }
            // expires_in and refresh_token are added only when non-empty, unlike the query form,
            // which always carries all four keys.
            if (!TextUtils.isEmpty(refreshToken)) {
                object.put("refresh_token", nullToEmpty(refreshToken));
            }
            if (other != null) {
                // Keys from other are added last, so a key that repeats a name set above replaces
                // that value.
                Iterator<String> otherIterator = other.keys();
                while (otherIterator.hasNext()) {
                    String key = otherIterator.next();
                    object.put(key, other.get(key));
                }
            }
            send = object.toString();
            // Example: action 1, platform p, token t and empty expiresIn and refreshToken give an
            // object holding only action, platform and external_token. Its text is returned minus
            // the first and last characters, the braces.
            send = send.substring(1, send.length() - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return send;
    }


    public static String buildLoginQuery(String accessToken, String refreshToken, String expiresIn, String platform) {
        // Null parts become empty values, so every key is present. Each value is percent-encoded;
        // for example, an access token "a b" becomes a%20b.
        return "external_token=" + Uri.encode(nullToEmpty(accessToken))
                + "&" + "refresh_token=" + Uri.encode(nullToEmpty(refreshToken))
                + "&" + "expires_in=" + Uri.encode(nullToEmpty(expiresIn))
                + "&" + "platform=" + Uri.encode(nullToEmpty(platform));
    }

    public static String buildLoginCallbackUrl(String payload, int logPageAction, String redirectUri, Context ctx) {
        // An empty or null payload is replaced with a quoted empty string literal.
        if (TextUtils.isEmpty(payload)) {
            payload = " '' ";
        }
        // A non-zero logPageAction sends the payload through the dispatch script; zero builds a
        // URL instead.
        if (logPageAction != 0) {
            return buildCallbackScript(payload);
        } else {
            // The fragment value from AccountSdkWebViewActivity takes precedence over the
            // redirectUri argument. With redirectUri R and payload p the result is
            // R#/login_callback?p, and with neither present it is the empty string.
            if (!TextUtils.isEmpty(AccountSdkWebViewActivity.getFragmentCount())) {
                redirectUri = AccountSdkWebViewActivity.getFragmentCount();
                return redirectUri + "#/login_callback?" + payload;
            } else if (!TextUtils.isEmpty(redirectUri)) {
                return redirectUri + "#/login_callback?" + payload;
            } else {
                return "";
            }
        }
    }

    private static String nullToEmpty(String str) {
        return null == str ? "" : str;
    }
}
