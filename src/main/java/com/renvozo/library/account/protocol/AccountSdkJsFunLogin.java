/*
 * Handles a web page's login request by opening the full-screen login and closing the current
 * activity. The switch value is read either by LoginCallback from the page's data or from the URI
 * query, and both routes reach logoutAndFinish.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import protocol.ParamsScript;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import app.login.FullScreenLoginUtil;

public class AccountSdkJsFunLogin extends AccountSdkJsFunBase {
    @Override
    public void onEnter(final Uri uri) {
    }

    @Override
    public void onExit(final Uri uri) {
    }

    @Override
    public boolean handle(final Uri uri, final Activity activity, final CommonWebView webView) {
        if (activity == null) {
            // Without an activity there is nothing to start or finish, so the request is declined.
            return false;
        }
        ParamsScript script = new ParamsScript(activity, webView, uri);
        boolean hasFunc = script.hasHandlerCode();
        getQueryParam(uri, "handler");
        if (hasFunc) {
            script.fetchParams(new LoginCallback(this, script, Model.class, activity, webView));
        } else {
            logoutAndFinish(activity, webView, parseIntParam(getQueryParam(uri, "switch")));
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

    final void logoutAndFinish(final Activity activity, final CommonWebView webView, int switchLogin) {
        // The login screen is started while the activity is still alive, and only then is the
        // activity finished.
        FullScreenLoginUtil.loginFullScreen(activity, null);
        activity.finish();
    }

    public static class Model implements UnProguard {
    }
}
