/*
 * Answers a web page's request for the stored registration response by loading a postMessage
 * script into the page. The callback route and the direct route both end in sendRegisterResponse.
 * handle saves the handler name in a static field, and buildRegisterResponseScript reads it when
 * it builds the script.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import protocol.ParamsScript;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import org.json.JSONObject;

public class AccountSdkJsFunGetRegisterResponse extends AccountSdkJsFunBase {
    /**
     * Set from outside this class. Its text is inserted into the script as is, and an empty value
     * is sent as null.
     */
    public static String registerResponse = "";
    private static String handlerName;

    @Override
    public void onEnter(final Uri uri) {
    }

    @Override
    public void onExit(final Uri uri) {
    }


    @Override
    public boolean handle(final Uri uri, final Activity activity, final CommonWebView webView) {
        if (activity == null) {
            return false;
        }
        ParamsScript script = new ParamsScript(activity, webView, uri);
        boolean hasFunc = script.hasHandlerCode();
        handlerName = getQueryParam(uri, "handler");
        if (hasFunc) {
            script.fetchParams(new RegisterResponseCallback(this, script, AccountSdkJsFunLogin.Model.class, activity, webView));
        } else {
            sendRegisterResponse(activity, webView);
        }
        return true;
    }

    final void sendRegisterResponse(Activity activity, CommonWebView webView) {
        // loadUrl is posted to the view's queue rather than called directly.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(buildRegisterResponseScript());
            }
        });
    }

    public static class Model implements UnProguard {
    }

    public static String buildRegisterResponseScript() {
        if (TextUtils.isEmpty(handlerName)) {
            handlerName = "";
        }
        // Example: handler cb and registerResponse {"uid":1} give
        // javascript:WebviewJsBridge.postMessage({handler: "cb",data: {"uid":1}});
        return "javascript:WebviewJsBridge.postMessage({" +
                "handler: " + JSONObject.quote(handlerName) +
                "," +
                "data: " + (TextUtils.isEmpty(registerResponse) ? "null" : registerResponse) + "});";
    }
}
