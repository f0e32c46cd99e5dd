/*
 * Reads the bind-phone parameters from the page's JSON data and hands them to
 * AccountSdkJsFunBindPhone.openBindPhone; the typed model is not used.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;

import protocol.ParamsScript;

import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;

import org.json.JSONObject;

class BindPhoneCallback extends MTScript.MTScriptParamsCallback<AccountSdkJsFunBindPhone.Model> {
    final AccountSdkJsFunBindPhone bindPhone;
    final Activity activity;
    final CommonWebView webView;

    BindPhoneCallback(AccountSdkJsFunBindPhone bindPhone, ParamsScript script, Class<AccountSdkJsFunBindPhone.Model> type, Activity activity, CommonWebView webView) {
        // MTScriptParamsCallback is an inner class, so script supplies the enclosing instance for
        // the superclass constructor.
        script.super(type);
        this.bindPhone = bindPhone;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    protected void onReceiveValue(AccountSdkJsFunBindPhone.Model model) {
    }

    @Override
    protected void notify(String data) {
        try {
            JSONObject object = new JSONObject(data);
            String from = object.optString("from");
            // Absent keys give an empty from and an allow_assoc of 0. Data that is not a JSON
            // object is logged, and the bind screen is not opened.
            int allows_assoc = object.optInt("allow_assoc");
            bindPhone.openBindPhone(activity, webView, from, allows_assoc);
        } catch (Exception e) {
            AccountSdkLog.warn(e.getMessage());
        }
    }
}
