/*
 * Handles downloadmodule: it takes a URL and an optional file name from the page, builds a target
 * path in the H5 module folder, and asks the host's onDownloadFile to fetch it. The page is
 * answered once on each path. When the request cannot be served it gets 110 right away. Otherwise
 * it later gets 0 or 110 from the DownloadCallback, depending on which method the host calls.
 */
package com.renvozo.webview.mtscript;

import android.text.TextUtils;

import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://downloadmodule}: has the host download a module file into the H5 folder, then answers 0 or 110.
 */
public class MTCommandDownloadModularScript extends MTScript {

    public MTCommandDownloadModularScript(Activity activity, CommonWebView webView, Uri uri) {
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
                // A missing listener, Activity or URL ends the command at once with 110.
                if (mCommandScriptListener == null || activity == null || TextUtils.isEmpty(model.url)) {
                    doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), 110));
                    return;
                }
                // Without a name, the file takes the last path segment of the URL, so a URL ending
                // in /pkg/mod.zip is saved as mod.zip.
                String name = TextUtils.isEmpty(model.name) ? Uri.parse(model.url).getLastPathSegment() : model.name;
                // Wrapping the name in slashes lets a .. segment match anywhere: a/../b becomes
                // /a/../b/ and .. becomes /../, and both are refused. A name such as a..b is still
                // allowed.
                if (name != null && ("/" + name + "/").contains("/../")) {
                    doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), 110));
                    return;
                }
                // The path is the folder that MTCommandWebH5Utils.getH5ModularPath gives for an
                // empty argument, then a slash, then the file name.
                String path = MTCommandWebH5Utils.getH5ModularPath("") + "/" + name;
                // From here the page hears nothing further until the host calls onSuccess or
                // onError.
                mCommandScriptListener.onDownloadFile(activity, model.url, path, new MTCommandScriptListener.DownloadCallback() {
                    @Override
                    public void onSuccess() {
                        doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), 0));
                    }

                    @Override
                    public void onError() {
                        doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), 110));
                    }
                });
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String url;
        public String name;
    }
}
