/*
 * Handles saveImage by passing the page's link to DownloadHelper.downloadImage. It answers the
 * page once: the default reply when that call returned true, or 110 when it did not.
 */
package com.renvozo.webview.mtscript;

import android.text.TextUtils;

import com.renvozo.webview.download.DownloadHelper;
import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://saveImage}: saves the image at the given link into the gallery.
 */
public class MTCommandDownloadImageScript extends MTScript {

    public MTCommandDownloadImageScript(Activity activity, CommonWebView webView, Uri uri) {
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
                // An empty link short-circuits before DownloadHelper is called; the answer
                // reflects only the boolean that downloadImage returned.
                boolean started = !TextUtils.isEmpty(model.link) && DownloadHelper.downloadImage(model.link);
                doJsPostMessage(started ? getDefaultCmdJsPost() : MTJavaScriptFactory.createJsPostString(getHandlerCode(), 110));
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String link;
    }
}
