/*
 * Lets a web page hand a token back to the activity that hosts it. When the request carries
 * handler code, LocalStorageSetCallback reads the token from the page's data and calls
 * returnTokenAndFinish. A request without handler code is accepted but triggers nothing.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import protocol.ParamsScript;

import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

public class AccountSdkJsFunLocalstorageset extends AccountSdkJsFunBase {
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
        getQueryParam(uri, "handler");
        if (hasFunc) {
            script.fetchParams(new LocalStorageSetCallback(this, script, AccountSdkJsFunLogin.Model.class, activity, webView));
        }
        return true;
    }

    final void returnTokenAndFinish(final Activity activity, final CommonWebView webView, String token) {
        // Only an AccountSdkWebViewActivity gets the token, as a ResultToken extra with RESULT_OK;
        // any other activity is finished with no result set.
        if (activity instanceof AccountSdkWebViewActivity) {
            Intent intent = new Intent();
            intent.putExtra("ResultToken", token);
            activity.setResult(Activity.RESULT_OK, intent);
        }
        activity.finish();
    }

    public static class Model implements UnProguard {
    }
}
