/*
 * Opens a web page that a page in the web view asks for, either as a local page or as an ordinary
 * one. The url, local and title_bar values come from OpenWebViewCallback or from the URI query,
 * and both routes reach openWebPage.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import protocol.ParamsScript;

import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import account.config.DefaultSettings;

import account.eventbus.AccountSdkFacade;

public class AccountSdkJsFunOpenWebView extends AccountSdkJsFunBase {
    @Override
    public void onEnter(final Uri uri) {
    }

    @Override
    public void onExit(final Uri uri) {
    }

    @Override
    public boolean handle(final Uri uri, final Activity activity, final CommonWebView webView) {
        // Both routes need an activity to start the page from.
        if (activity == null) {
            return false;
        }
        ParamsScript script = new ParamsScript(activity, webView, uri);
        boolean hasFunc = script.hasHandlerCode();
        getQueryParam(uri, "handler");
        if (hasFunc) {
            script.fetchParams(new OpenWebViewCallback(this, script, AccountSdkJsFunLogin.Model.class, activity, webView));
        } else {
            openWebPage(activity, webView, getQueryParam(uri, "url"), parseIntParam(getQueryParam(uri, "local")), parseIntParam(getQueryParam(uri, "title_bar")), parseIntParam(getQueryParam(uri, "backing_dispatch")));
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

    final void openWebPage(Activity activity, CommonWebView webView, String url, int local, int titleBar, int backingDispatch) {
        // local equal to 1 starts the local page with the login client id; any other value,
        // including 0 from a missing parameter, takes the ordinary route.
        if (local == 1) {
            AccountSdkWebViewActivity.startLocalWebPage(activity, AccountSdkFacade.getLoginClientId(), url, null);
        } else {
            if (titleBar == 1) {
                // Nothing in this class sets the setting back to false, so a later request without
                // title_bar does not clear it.
                DefaultSettings.enabled = true;
            }
            AccountSdkWebViewActivity.startWebPage(activity, url, null, -1);
        }
    }

    public static class Model implements UnProguard {
    }
}
