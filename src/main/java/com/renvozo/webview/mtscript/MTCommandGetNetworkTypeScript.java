/*
 * Handles getNetwork by reading the active network from ConnectivityManager and answering with a
 * script literal such as {type:'wifi'}; it takes no parameters.
 */
package com.renvozo.webview.mtscript;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://getNetwork}: answers the network type: wifi, mobile or none.
 */
public class MTCommandGetNetworkTypeScript extends MTScript {

    public MTCommandGetNetworkTypeScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // none is kept when there is no Activity, no service, no active network, or a network that
        // is not connected.
        String type = "none";
        if (activity != null) {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // Any connected type other than Wi-Fi is reported as mobile.
                type = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
            }
        }
        doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), "{type:'" + type + "'}"));
        return true;
    }

    public static class Model implements UnProguard {

    }
}
