/*
 * Takes a token from the page's JSON data and passes it to
 * AccountSdkJsFunLocalstorageset.returnTokenAndFinish, which returns the token and closes the
 * activity.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;

import protocol.ParamsScript;

import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;

import org.json.JSONObject;

class LocalStorageSetCallback extends MTScript.MTScriptParamsCallback<AccountSdkJsFunLogin.Model> {
    final AccountSdkJsFunLocalstorageset localStorageSet;
    final Activity activity;
    final CommonWebView webView;

    LocalStorageSetCallback(AccountSdkJsFunLocalstorageset localStorageSet, ParamsScript script, Class<AccountSdkJsFunLogin.Model> type, Activity activity, CommonWebView webView) {
        // script is the enclosing instance that the inner superclass's constructor needs.
        script.super(type);
        this.localStorageSet = localStorageSet;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    protected void onReceiveValue(AccountSdkJsFunLogin.Model model) {
    }

    @Override
    protected void notify(String data) {
        try {
            JSONObject object = new JSONObject(data);
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.debug("------" + object.names());
            }
            // The value object is required. If it is missing or is not an object, getJSONObject
            // throws, the message is logged and the activity stays open. Inside that object, a
            // missing token is passed on as the empty string.
            JSONObject value = object.getJSONObject("value");
            String token = value.optString("token");
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                // Only the token's length is logged, not its text.
                AccountSdkLog.error("------ token length " + token.length());
            }
            localStorageSet.returnTokenAndFinish(activity, webView, token);
        } catch (Exception e) {
            AccountSdkLog.warn(e.getMessage());
        }
    }
}
