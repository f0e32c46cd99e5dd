/*
 * Lets the page pick an image from the device album and returns it as a base64 result script.
 * handle stores the requested size limits and handler code in static fields. It then does one of
 * three things: lets mCommandScriptListener take over, posts an error script when storage or read
 * permission is unavailable, or starts the system picker with REQUEST_CODE. The static
 * postImageToH5 later turns the picked image into a result or error script off the main thread and
 * loads it. callJs resets the static fields, so a second request made before delivery overwrites
 * the first one's settings.
 */
package com.renvozo.mtcpweb.jsbridge.command.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcpweb.R;
import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.mtcpweb.util.PathUtils;
import com.renvozo.mtcpweb.util.PermissionUtil;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTCommandOpenAlbumScript;
import com.renvozo.webview.mtscript.MTScript;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;
import com.tencent.smtt.sdk.WebView;

import util.UriPathResolver;
import util.FileUtils;
import storage.StorageUtil;

public class OpenAlbumCommand extends JavascriptCommand {
    /**
     * Passed to startActivityForResult, so an activity result with this code comes from the album
     * picker started in handle.
     */
    public static final int REQUEST_CODE = 1681;

    /**
     * These are static so the static postImageToH5 can read them after the activity result. They
     * hold the latest request's values until callJs resets them to 0 and "0".
     */
    private static int sMaxWidth;
    private static int sMaxHeight;
    private static String sHandlerCode = "0";


    public OpenAlbumCommand(@NonNull Activity activity, @NonNull CommonWebView commonWebView, @NonNull Uri uri) {
        super(activity, commonWebView, uri);
    }

    @Override
    public void handleWork() {
        requestParams(new MTScript.MTScriptParamsCallback<MTCommandOpenAlbumScript.Model>(MTCommandOpenAlbumScript.Model.class) {
            @Override
            public void onReceiveValue(MTCommandOpenAlbumScript.Model model) {
                handle(model);
            }
        });
    }

    private void handle(MTCommandOpenAlbumScript.Model model) {
        sMaxHeight = model.height;
        sMaxWidth = model.width;
        // The handler code is stored before the early checks, so error replies and later results
        // target this request.
        sHandlerCode = getHandlerCode();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        //Web外部进行相册选择
        if (mCommandScriptListener != null && mCommandScriptListener.onOpenAlbum(activity, toJson(model.data))) {
            return;
        }

        //存储卡不可用或缺少读取权限
        if (!StorageUtil.isStorageMounted() || !StorageUtil.isStorageWritable()
                || PermissionUtil.lackPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Utils.w("MTScript", "\u65e0\u6cd5\u8bfb\u5199\u5b58\u50a8\u5361, \u4e0d\u80fd\u542f\u52a8\u76f8\u518c");
            // The error script is built with false here, while failures after picking pass true.
            String errorJs = JavascriptCommand.createImageBase64JsError(BaseApplication.getApplication(), sHandlerCode, false);
            callJs(getWebView(), errorJs);
        } else {
            //正常的打开系统相册
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.web_choose_file)), REQUEST_CODE);
        }
    }

    /**
     * Resolves the URI to a file path; the path overload then handles the error flag and missing
     * files.
     */
    public static void postImageToH5(WebView webView, Uri uri, boolean isError) {
        String path = UriPathResolver.resolvePath(webView.getContext(), uri);
        postImageToH5(webView, path, isError);
    }

    public static void postImageToH5(final WebView webView, final String path, boolean isError) {
        if (isError) {
            String errorJs = JavascriptCommand.createImageBase64JsError(BaseApplication.getApplication(), sHandlerCode, true);
            callJs(webView, errorJs);
        } else {
            // Compression runs on the shared thread pool, and onPostExecute loads the script on
            // the main thread. A missing file or an exception produces the error script instead,
            // so every run yields either a result or an error script.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        if (FileUtils.isFileExists(path)) {
                            String compressImage = PathUtils.compressAndSaveImage(path, sMaxWidth, sMaxHeight);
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
        // Size and handler code are reset before loading, so each request's settings are used only
        // once. They are cleared even when the web view is null or the script is empty.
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
