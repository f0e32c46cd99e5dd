/*
 * Reads the switch value from the page's JSON data and calls AccountSdkJsFunLogin.logoutAndFinish,
 * which opens the full-screen login and closes the activity.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;

import protocol.ParamsScript;

import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;

import org.json.JSONObject;

class LoginCallback extends MTScript.MTScriptParamsCallback<AccountSdkJsFunLogin.Model> {
    final AccountSdkJsFunLogin login;
    final Activity activity;
    final CommonWebView webView;

    LoginCallback(AccountSdkJsFunLogin login, ParamsScript script, Class<AccountSdkJsFunLogin.Model> type, Activity activity, CommonWebView webView) {
        // script is the enclosing instance that the inner superclass's constructor requires.
        script.super(type);
        this.login = login;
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
            // A missing switch key gives 0. Data that is not a JSON object is logged, and the
            // activity is left open.
            int switch_value = object.optInt("switch");
            login.logoutAndFinish(activity, webView, switch_value);
        } catch (Exception e) {
            AccountSdkLog.warn(e.getMessage());
        }
    }
}
