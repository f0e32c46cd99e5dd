/*
 * Handles isappinstalled by asking the PackageManager for the named package. It replies to the
 * page with a script object literal: {installed:1} when the package is found, and {installed:0}
 * otherwise.
 */
package com.renvozo.webview.mtscript;

import android.content.pm.PackageManager;
import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://isappinstalled}: answers whether the app of the given package is installed.
 */
public class MTCommandCheckAppInstalledScript extends MTScript {

    public MTCommandCheckAppInstalledScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void onReceiveValue(Model model) {
                Activity activity = getActivity();
                boolean installed = false;
                // With no Activity or no package name, the answer stays 0 and no lookup is made.
                if (activity != null && model.package_name != null) {
                    try {
                        // getPackageInfo throws NameNotFoundException for an unknown package, so
                        // reaching the next line means the package is installed; flags 0 ask for
                        // no extra details.
                        activity.getPackageManager().getPackageInfo(model.package_name, 0);
                        installed = true;
                    } catch (PackageManager.NameNotFoundException ignore) {
                    }
                }
                // The key is unquoted, so the answer is a script literal rather than strict JSON
                // text.
                doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), "{installed:" + (installed ? 1 : 0) + "}"));
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String package_name;
    }
}
