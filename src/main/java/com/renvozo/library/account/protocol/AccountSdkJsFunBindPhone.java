/*
 * Handles a web page's request to bind a phone number. handle reads the page's parameters either
 * through a BindPhoneCallback or straight from the URI query, and both routes end in
 * openBindPhone, which starts the bind screen. handle also saves the page's handler name in a
 * static field. The two script builders read that field to address their postMessage reply, so a
 * reply built before any handle call goes to an empty handler.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import protocol.ParamsScript;

import com.renvozo.library.account.activity.bind.AccountSdkBindActivity;
import com.renvozo.library.account.common.enums.BindUIMode;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import account.eventbus.AccountSdkFacade;

import org.json.JSONObject;

public class AccountSdkJsFunBindPhone extends AccountSdkJsFunBase {

    /**
     * Shared by every instance and overwritten on each handle call, so the handler of the most
     * recent request is the one the builders use.
     */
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
        // With handler code, the parameters come from the page through the callback; otherwise
        // from and allow_assoc are read from the query.
        if (hasFunc) {
            script.fetchParams(new BindPhoneCallback(this, script, Model.class, activity, webView));
        } else {
            openBindPhone(activity, webView, getQueryParam(uri, "from"), parseIntParam(getQueryParam(uri, "allow_assoc")));
        }
        return true;
    }

    // Missing or malformed values count as 0, as optInt does in the callback.
    private static int parseIntParam(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    final void openBindPhone(Activity activity, CommonWebView webView, String from, int allowAssoc) {
        // allowAssoc equal to 1 sets the facade flag; any other value, including 0 from a missing
        // parameter, leaves the flag as it was.
        if (allowAssoc == 1) {
            AccountSdkFacade.setFlagF(true);
        }
        // The web view is placed in the bind activity's static field before the activity is
        // started.
        AccountSdkBindActivity.webView = webView;
        AccountSdkFacade.startBindWithNewData(activity, BindUIMode.CANCEL_AND_BIND, true);
    }

    public static class Model implements UnProguard {
    }


    public static String buildAssocPhoneScript(int phoneCC, String phoneNum, long assocUid) {

        // A null or empty handler is normalised to the empty string, which quote writes as a pair
        // of quotes.
        if (TextUtils.isEmpty(handlerName)) {
            handlerName = "";
        }
        // Example: handler cb, phoneCC 86, phoneNum 5551234 and assocUid 7 give
        // javascript:WebviewJsBridge.postMessage({handler:
        // "cb",data:{"assoc_phone":5551234,"assoc_uid":7,"assoc_phone_cc":86}});
        return "javascript:WebviewJsBridge.postMessage({" +
                "handler: " + JSONObject.quote(handlerName) +
                "," +
                "data:{\"assoc_phone\":" + phoneNum + ",\"assoc_uid\":" + assocUid + ",\"assoc_phone_cc\":" + phoneCC + "}});";
    }

    public static String buildPhoneScript(int phoneCC, String phoneNum) {
        if (TextUtils.isEmpty(handlerName)) {
            handlerName = "";
        }
        return "javascript:WebviewJsBridge.postMessage({" +
                "handler: " + JSONObject.quote(handlerName) +
                "," +
                "data:{\"phone\":" + phoneNum + ",\"phone_cc\":" + phoneCC + "}});";
    }

}
