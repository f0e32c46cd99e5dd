package com.renvozo.webview.mtscript;

import android.content.Intent;
import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://appLogin}: asks the host to open the login screen (the app's mtcommand://login route).
 */
public class MTCommandOpenLoginScript extends MTScript {

    public MTCommandOpenLoginScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        if (mCommandScriptListener != null && activity != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mtcommand://login"));
            // setPackage limits the intent to this app, so handlers of the same URI in other apps
            // cannot receive it.
            intent.setPackage(activity.getPackageName());
            // The boolean returned by onOpenActivity is not used here.
            mCommandScriptListener.onOpenActivity(activity, intent);
        }
        return true;
    }

    public static class Model implements UnProguard {

    }
}
