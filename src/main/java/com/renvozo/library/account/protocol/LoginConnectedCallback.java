/*
 * Extracts the login data string from the page's JSON and passes it to
 * AccountSdkJsFunLoginConnected.dealJsWithAction, together with the URL captured when the request
 * arrived.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;

import protocol.ParamsScript;

import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.mtscript.MTScript;

import org.json.JSONObject;

class LoginConnectedCallback extends MTScript.MTScriptParamsCallback<AccountSdkJsFunLoginConnected.Model> {
    final AccountSdkJsFunLoginConnected loginConnected;
    final Activity activity;
    /**
     * Holds the URL string rather than the web view, so the whitelist check sees the URL from
     * request time.
     */
    final String url;

    LoginConnectedCallback(AccountSdkJsFunLoginConnected loginConnected, ParamsScript script, Class<AccountSdkJsFunLoginConnected.Model> type, Activity activity, String url) {
        script.super(type);
        this.loginConnected = loginConnected;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onReceiveValue(AccountSdkJsFunLoginConnected.Model model) {
    }

    @Override
    protected void notify(String data) {
        String loginData = null;
        try {
            JSONObject object = new JSONObject(data);
            loginData = object.optString("data");
        } catch (Exception e) {
            AccountSdkLog.warn(e.getMessage());
        }
        // This call runs even after a parse failure; loginData is then null, and dealJsWithAction
        // returns at its empty-data check.
        loginConnected.dealJsWithAction(activity, loginData, url);
    }
}
