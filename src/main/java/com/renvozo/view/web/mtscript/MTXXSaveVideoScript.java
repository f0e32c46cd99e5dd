package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.mtscript.MTJavaScriptFactory;
import com.renvozo.webview.utils.UnProguard;

import app.script2.ScriptBase;

/**
 * Save-video command ({@code mtcommand://saveVideo}, {@code mtxx://saveVideo}): saves the video at
 * the link the page gives into the album, as {@code mtcommand://saveImage} does for a picture, and
 * answers the page (110 when nothing could be started).
 */
public class MTXXSaveVideoScript extends ScriptBase {

    public MTXXSaveVideoScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMTXXSaveVideoScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MTXXSaveVideoScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void onReceiveValue(Model model) {
                boolean started = !TextUtils.isEmpty(model.link) && DownloadHelper.downloadImage(model.link);
                doJsPostMessage(started ? getDefaultCmdJsPost() : MTJavaScriptFactory.createJsPostString(getHandlerCode(), 110));
            }
        });
        return true;
    }

    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    public static class Model implements UnProguard {
        public String link;
    }
}
