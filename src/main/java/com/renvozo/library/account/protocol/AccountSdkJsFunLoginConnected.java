/*
 * Passes login data that a web page supplies on to LoginSuccessUtil, but only when the page's URL
 * is on the host whitelist. handle takes the web view's current URL before the parameters are
 * read. Both the callback route and the query route hand that URL and the data to
 * dealJsWithAction, which makes the check.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import protocol.ParamsScript;

import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.renvozo.webview.utils.UnProguard;

import app.login.LoginSuccessUtil;

public class AccountSdkJsFunLoginConnected extends AccountSdkJsFunBase {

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
        // The URL is captured at request time, so the later check sees the URL as it was when the
        // request arrived. A missing web view leaves the URL null, and dealJsWithAction then
        // rejects the request.
        String url = null;
        if (webView != null) {
            url = webView.getUrl();
        }
        ParamsScript script = new ParamsScript(activity, webView, uri);
        boolean hasFunc = script.hasHandlerCode();
        if (hasFunc) {
            script.fetchParams(new LoginConnectedCallback(this, script, AccountSdkJsFunLoginConnected.Model.class, activity, url));
        } else {
            dealJsWithAction(activity, getQueryParam(uri, "data"), url);
        }
        return true;
    }

    public static class Model implements UnProguard {

    }

    final void dealJsWithAction(Activity activity, String data, @Nullable String url) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.info(">>>> dealJsWithAction: url=" + url + " <<<<<");
        }
        // An empty URL fails the check before isWhiteListHost is called.
        if (TextUtils.isEmpty(url) || !MTCommandWebH5Utils.isWhiteListHost(url)) {
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.error(">>>> dealJsWithAction failed ! url is not in WhiteList <<<<");
            }
            return;
        }
        LoginSuccessUtil.handleLoginSuccess(activity, 0, "", data, true);
    }

    public static AccountSdkPlatform findPlatform(String platformStr) {
        for (AccountSdkPlatform platform : AccountSdkPlatform.values()) {
            // Only the enum value is lower-cased, so platformStr must already be in lower case to
            // match; null or an unmatched string returns null.
            if (platform.getValue().toLowerCase().equals(platformStr)) {
                return platform;
            }
        }
        return null;
    }

}
