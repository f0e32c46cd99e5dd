/*
 * Handles drawImage. The image parameter is either a file path or a data:image URL. A data URL is
 * first decoded into a bitmap and saved as a JPEG through BitmapKTXKt.saveToSdCard, so both forms
 * end up as a path. MTJavaScriptFactory.createImageInfoJsString then builds two scripts from that
 * path and the requested width and height, and both are posted in order. A failure at any step
 * answers 110 instead.
 */
package com.renvozo.webview.mtscript;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.FileNotFoundException;

import com.renvozo.webview.utils.BitmapKTXKt;
import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://drawImage}: scales the image at the given path or data URL into width x height and answers it as base64.
 */
public class MTCommandDrawImageScript extends MTScript {

    public MTCommandDrawImageScript(Activity activity, CommonWebView webView, Uri uri) {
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
                String path = model.image;
                if (path != null && path.startsWith("data:image")) {
                    // Only the text after the first comma is decoded, so for
                    // data:image/png;base64,<data> the header is skipped. With no comma, indexOf
                    // gives -1, the substring starts at 0, and the whole string is decoded.
                    byte[] bytes = Base64.decode(path.substring(path.indexOf(',') + 1), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    try {
                        // Bytes that are not an image give a null bitmap, and a failed save gives
                        // a null path; both end in the 110 answer.
                        path = bitmap == null ? null : BitmapKTXKt.saveToSdCard(bitmap, Bitmap.CompressFormat.JPEG);
                    } catch (FileNotFoundException e) {
                        path = null;
                    }
                }
                String[] js = path == null ? null
                        : MTJavaScriptFactory.createImageInfoJsString(getHandlerCode(), path, model.width, model.height);
                // A null array from the factory also answers 110.
                if (js == null) {
                    doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), 110));
                } else {
                    doJsPostMessage(js[0]);
                    doJsPostMessage(js[1]);
                }
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String image;
        public int width;
        public int height;
    }
}
