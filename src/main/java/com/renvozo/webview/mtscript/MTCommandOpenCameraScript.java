/*
 * Takes a photo for the page and returns the image's info. Once the parameters arrive, it checks
 * camera and storage-write permission, requesting whichever is missing, and then runs execute(),
 * which records the max width, max height and handler code in static fields. A script listener may
 * handle the camera itself. Otherwise the system camera writes to a generated cache path kept in
 * sImagePath, and the activity's result later calls postImageInfoToH5, which builds the scripts on
 * a background thread and loads them on the web view. Because this state is static, only the
 * latest request is remembered.
 */
package com.renvozo.webview.mtscript;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.WebView;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.utils.FileNameGenerator;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;

import java.io.File;
import java.util.HashMap;

import storage.StorageUtil;

public class MTCommandOpenCameraScript extends MTScript {

    public static final String MT_SCRIPT = "openCamera";
    public static final int REQUEST_CODE = 0x2A8;

    // 获取相机图片时使用
    private static int sMaxWidth;
    private static int sMaxHeight;
    private static String sHandlerCode = "0";
    /**
     * Output path of the last system-camera launch, used when the result arrives without a path.
     */
    private static String sImagePath;

    public static String getCurrentHandlerCode() {
        return sHandlerCode;
    }

    // 从相机返回后将图片信息回传给 H5
    public static void postImageInfoToH5(final WebView webView, final String path) {
        new AsyncTask<Void, Void, String[]>() {

            @Override
            protected String[] doInBackground(Void... params) {
                // path可能为空，此时使用拍照前生成的路径
                String imagePath;
                if (TextUtils.isEmpty(path)) {
                    imagePath = sImagePath;
                    // Cleared after use so a later empty-path result cannot reuse it; a non-empty
                    // path leaves it untouched.
                    sImagePath = null;
                } else {
                    imagePath = path;
                }
                return MTJavaScriptFactory.createImageInfoJsString(sHandlerCode, imagePath,
                        sMaxWidth, sMaxHeight);
            }

            @Override
            protected void onPostExecute(String[] result) {
                // Limits and handler code go back to their idle values before the scripts load,
                // ready for the next request.
                sMaxWidth = sMaxHeight = 0;
                sHandlerCode = "0";
                if (webView != null) {
                    webView.loadUrl(result[0]);
                    webView.loadUrl(result[1]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public MTCommandOpenCameraScript(Activity activity, CommonWebView webView,
                                     Uri url) {
        super(activity, webView, url);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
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

                boolean canSaveImage = Utils.checkPermissionLowerThanP(webView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean canUseCamera = Utils.checkPermission(webView.getContext(), Manifest.permission.CAMERA);
                // Four cases: when both permissions are granted execute runs at once, otherwise
                // only the missing ones are requested; for example, storage granted but camera not
                // asks for CAMERA alone.
                if (canSaveImage && canUseCamera) {
                    execute(model);
                } else if (canSaveImage) {
                    MTCommandScriptListener commandScriptListener = webView.getMTCommandScriptListener();
                    String[] permissions = new String[]{Manifest.permission.CAMERA};
                    // The callback runs execute whatever the grant results, leaving the final
                    // permission check to execute.
                    commandScriptListener.requestPermission(permissions, grantResults -> execute(model));
                } else if (canUseCamera) {
                    MTCommandScriptListener commandScriptListener = webView.getMTCommandScriptListener();
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    commandScriptListener.requestPermission(permissions, grantResults -> execute(model));
                } else {
                    MTCommandScriptListener commandScriptListener = webView.getMTCommandScriptListener();
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                    commandScriptListener.requestPermission(permissions, grantResults -> execute(model));
                }
            }
        });
        return true;
    }

    private void execute(Model model) {
        sMaxWidth = model.width;
        sMaxHeight = model.height;
        // Set before the activity check so that postImageInfoToH5 and getCurrentHandlerCode see
        // this request.
        sHandlerCode = getHandlerCode();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (mCommandScriptListener != null) {
            // A true return means the listener opened its own camera, so no cache path is
            // generated.
            if (mCommandScriptListener.onOpenCamera(activity, toJson(model.data))) {
                return;
            }
        }

        // The system camera is launched only when the permissions were granted; else the page gets 110.
        if (StorageUtil.isStorageReadable() && StorageUtil.isStorageWritable()
                && Utils.checkPermissionLowerThanP(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Utils.checkPermission(activity, Manifest.permission.CAMERA)) {
            try {
                // The path is created before launch so the result handler can find the file even
                // when the camera returns no path.
                sImagePath = FileNameGenerator.generateImageCachePath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileNameGenerator.getUriForShareOthers(getWebView(), new File(sImagePath)));
                // Gives the camera app read and write access to the URI from getUriForShareOthers.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, REQUEST_CODE);
            } catch (Exception e) {
                // A launch failure is only logged, and no reply is posted to the page.
                e.printStackTrace();
            }
        } else {
            Utils.w("MTScript", "无法读写存储卡, 不能启动相机");
            doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), 110));
        }
    }

    public static class Model implements UnProguard {
        public int width;
        public int height;
        public HashMap data;
    }
}
