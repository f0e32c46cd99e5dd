/*
 * Answers the page's getImageBase64 request by reading a local image file and posting its base64
 * form back through the handler code. execute() first asks for the parameters. Once they arrive,
 * it checks read-external-storage permission, or requests it when missing, and the file work then
 * runs on a new thread. The reply starts as an error post with ERROR_CODE and is replaced only
 * when the file is found, so an empty path, a missing file or an exception still sends the page a
 * reply.
 */
package com.renvozo.webview.mtscript;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;

import storage.FileUtils;

/**
 * Webview图片转成base64JS交互-获取ScriptHandler
 */
public class MTCommandImageBase64GetScript extends MTScript {
    public static final String MT_SCRIPT = "getImageBase64";
    /**
     * Code the page receives whenever no image could be read.
     */
    private static final int ERROR_CODE = 110;

    public MTCommandImageBase64GetScript(Activity activity, CommonWebView webView, Uri url) {
        super(activity, webView, url);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            public void onReceiveValue(final Model model) {
                final CommonWebView webView = getWebView();
                if (webView == null) {
                    return;
                }

                if (Utils.checkPermission(webView.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    execute(model);
                } else {
                    MTCommandScriptListener commandScriptListener = webView.getMTCommandScriptListener();
                    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                    // The lambda ignores grantResults, so execute(model) runs after the permission
                    // dialog either way; the file checks in execute then decide the reply.
                    commandScriptListener.requestPermission(permissions, grantResults -> execute(model));
                }
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String pic;
    }

    private void execute(final Model model) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Default reply, kept unless an existing file is found below.
                String mJSCallBack = MTJavaScriptFactory.createJsPostString(getHandlerCode(), ERROR_CODE);
                try {
                    String pic = model.pic;
                    if (!TextUtils.isEmpty(pic)) {
                        if (!FileUtils.isFileExist(pic)) {
                            // A pic that is not an existing path is treated as relative to the
                            // module root: "img/a.png" becomes the result of getH5ModularPath("")
                            // + "/img/a.png".
                            pic = MTCommandWebH5Utils.getH5ModularPath("") + "/" + pic;
                        }
                        if (FileUtils.isFileExist(pic)) {
                            mJSCallBack = MTJavaScriptFactory.createImageBase64JsString(getHandlerCode(), pic);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posted from the worker thread once per request, after the try block, so it goes
                // out even when an exception was caught.
                doJsPostMessage(mJSCallBack);
            }
        }, "CommonWebView-" + MTCommandImageBase64GetScript.class.getSimpleName());
        thread.start();
    }
}
