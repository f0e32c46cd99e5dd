/*
 * Answers the page by calling AccountSdkJsFunGetRegisterResponse.sendRegisterResponse whenever
 * data arrives.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;

import protocol.ParamsScript;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;

class RegisterResponseCallback extends MTScript.MTScriptParamsCallback<AccountSdkJsFunLogin.Model> {
    final AccountSdkJsFunGetRegisterResponse response;
    final Activity activity;
    final CommonWebView webView;

    RegisterResponseCallback(AccountSdkJsFunGetRegisterResponse response, ParamsScript script, Class<AccountSdkJsFunLogin.Model> type, Activity activity, CommonWebView webView) {
        // script supplies the enclosing instance for the inner superclass constructor.
        script.super(type);
        this.response = response;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    protected void onReceiveValue(AccountSdkJsFunLogin.Model model) {
    }

    @Override
    protected void notify(String data) {
        // The incoming data is not read. The reply always carries the stored registerResponse,
        // addressed to the handler name saved by the last handle call.
        response.sendRegisterResponse(activity, webView);
    }
}
