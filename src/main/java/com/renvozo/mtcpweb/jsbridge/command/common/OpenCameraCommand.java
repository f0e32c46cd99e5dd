/*
 * Lets the page take a photo with the camera app and returns it as a base64 result script. handle
 * stores the size limits and handler code in static fields. It then either hands over to
 * mCommandScriptListener, posts an error when storage or write permission is missing, or creates a
 * save path, exposes it through FileProvider and starts the capture intent with REQUEST_CODE. The
 * static postImageToH5 later reads the photo from the given path, or from sImagePath when the path
 * is empty, compresses it off the main thread and loads the script.
 */
package com.renvozo.mtcpweb.jsbridge.command.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.mtcpweb.util.PathUtils;
import com.renvozo.mtcpweb.util.PermissionUtil;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTCommandOpenCameraScript;
import com.renvozo.webview.mtscript.MTScript;
import com.renvozo.webview.utils.FileNameGenerator;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

import util.FileUtils;
import storage.StorageUtil;

public class OpenCameraCommand extends JavascriptCommand {
    /**
     * Passed to startActivityForResult for the capture intent; it differs from the album command's
     * 1681.
     */
    public static final int REQUEST_CODE = 1680;

    private static int sMaxWidth;
    private static int sMaxHeight;
    /**
     * The file the camera was told to write to. handle sets it, postImageToH5 clears it once read,
     * and callJs does not reset it.
     */
    private static String sImagePath;
    private static String sHandlerCode = "0";

    public OpenCameraCommand(@NonNull Activity activity, @NonNull CommonWebView commonWebView, @NonNull Uri uri) {
        super(activity, commonWebView, uri);
    }

    @Override
    public void handleWork() {
        requestParams(new MTScript.MTScriptParamsCallback<MTCommandOpenCameraScript.Model>(MTCommandOpenCameraScript.Model.class) {
            @Override
            public void onReceiveValue(MTCommandOpenCameraScript.Model model) {
                handle(model);
            }
        });
    }

    private void handle(MTCommandOpenCameraScript.Model model) {
        sMaxHeight = model.height;
        sMaxWidth = model.width;
        // The handler code is stored before the early checks, so error replies and later results
        // target this request.
        sHandlerCode = getHandlerCode();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        //这里进行Web外部进行相机打开的流程
        if (mCommandScriptListener != null && mCommandScriptListener.onOpenCamera(activity, toJson(model.data))) {
            return;
        }

        //存储卡不可用或缺少写入权限
        if (!StorageUtil.isStorageMounted() || !StorageUtil.isStorageWritable()
                || PermissionUtil.lackPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The error script is built with false here, while failures after launching or
            // capturing pass true.
            Utils.w("MTScript", "\u65e0\u6cd5\u8bfb\u5199\u5b58\u50a8\u5361, \u4e0d\u80fd\u542f\u52a8\u76f8\u673a");
            String errorJs = JavascriptCommand.createImageBase64JsError(BaseApplication.getApplication(), sHandlerCode, false);
            callJs(getWebView(), errorJs);
        } else {
            //正常的打开相机流程
            try {
                // The path is kept in a static field so that postImageToH5, called with an empty
                // path, can find the photo later.
                sImagePath = FileNameGenerator.generateImageSavePath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // FileProvider turns the file into a content URI for the camera app. getUriForFile
                // throws when the path is outside the provider's roots, and that lands in the
                // catch below.
                Uri photoUri = FileProvider.getUriForFile(activity, PathUtils
                        .getFileProviderName(activity), new File(sImagePath));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                activity.startActivityForResult(intent, REQUEST_CODE);
            } catch (Exception e) {
                // Any failure while creating the path or launching the camera becomes an error
                // reply, so the page is not left without an answer.
                e.printStackTrace();
                String errorJs = JavascriptCommand.createImageBase64JsError(BaseApplication.getApplication(), sHandlerCode, true);
                callJs(getWebView(), errorJs);
            }
        }
    }

    public static void postImageToH5(final WebView webView, final String path, boolean isError) {
        if (isError) {
            String errorJs = JavascriptCommand.createImageBase64JsError(BaseApplication.getApplication(), sHandlerCode, true);
            callJs(webView, errorJs);
        } else {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        String realPath;
                        // An empty path means the photo is at sImagePath, which is cleared right
                        // after reading. For example, postImageToH5(view, "", false) reads
                        // sImagePath and then sets it to null.
                        if (TextUtils.isEmpty(path)) {
                            realPath = sImagePath;
                            sImagePath = null;
                        } else {
                            realPath = path;
                        }

                        // A file that does not exist falls through to the error script below.
                        if (FileUtils.isFileExists(realPath)) {
                            String compressImage = PathUtils.compressAndSaveImage(realPath, sMaxWidth, sMaxHeight);
                            return JavascriptCommand.createImageBase64JsResult(sHandlerCode, compressImage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return JavascriptCommand.createImageBase64JsError(BaseApplication.getApplication(), sHandlerCode, true);
                }

                @Override
                protected void onPostExecute(String callJs) {
                    callJs(webView, callJs);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static void callJs(WebView webView, String callJs) {
        // Clears size and handler code for the next request; postImageToH5 clears sImagePath on
        // its own.
        sMaxHeight = sMaxWidth = 0;
        sHandlerCode = "0";
        if (webView != null && !TextUtils.isEmpty(callJs)) {
            webView.loadUrl(callJs);
        }
    }

    public static class Model implements UnProguard {
        public double width;
        public double height;
        public boolean edit;
    }
}
