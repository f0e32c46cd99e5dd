/*
 * Handles the page's share-photo command. Once parameters arrive and storage permission is
 * settled, an http image URL goes straight to the share listener, downloaded first when saveAlbum
 * is set. For base64, the page is asked to post its image data, which comes back through the
 * static saveShareImage. That method decodes and saves the bitmap on a worker thread, then passes
 * the content URI or file path to the pending instance's notifyListener; otherwise notifyFailure
 * posts error code 110. Listener callbacks report the share result to the page, and types other
 * than http and base64 do nothing in execute.
 */
package com.renvozo.webview.mtscript;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.utils.BitmapKTXKt;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;

import ui.BitmapUtils;
import util.UriPathResolver;

/**
 * 处理 MTJS 传递进来的 MTJs:sharePhoto 传递的参数
 */
public class MTCommandSharePhotoScript extends MTScript {
    public static final String MT_SCRIPT = "sharePhoto";
    public static final String NAME = "MTJs:saveShareImage";
    private static final int ERROR_CODE = 110;
    public static final int TYPE_HTTP = 1;
    private static final int TYPE_BASE64 = 2;
    public static final int TYPE_FILE = 3;
    public static final int TYPE_CONTENT = 4;

    private static final Object mLock = new Object();

    /**
     * Holds the instance that asked the page for base64 data, because the page answers through the
     * static saveShareImage. It is cleared after the save attempt for it and on empty data.
     */
    private static MTCommandSharePhotoScript sTempInstance;

    public MTCommandSharePhotoScript() {
        super(null, null, null);
    }

    public MTCommandSharePhotoScript(Activity activity, CommonWebView webView, Uri mUri) {
        super(activity, webView, mUri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    private String mShareTitle;
    private boolean mIsShowDialog = false;
    private static boolean mSaveAlbum;

    @Override
    public boolean execute() {
        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            public void onReceiveValue(Model model) {
                final CommonWebView mtWebView = getWebView();
                if (mtWebView == null) {
                    return;
                }
                // When the check fails, permission is requested and execute(model) runs in the
                // callback whatever grantResults holds.
                if (Utils.checkPermissionLowerThanP(mtWebView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    execute(model);
                } else {
                    // 申请读写存储卡权限
                    mtWebView.getMTCommandScriptListener().requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, grantResults -> execute(model));
                }
            }
        });
        return true;
    }

    protected void execute(Model model) {
        this.mShareTitle = model.title;
        // The flag is also stored in the static mSaveAlbum because saveShareImage is static and
        // reads it there; since it is shared, the most recent execute decides for any reply.
        final boolean saveAlbum = this.mSaveAlbum = model.saveAlbum;
        // Reset per request so notifyListener and notifyFailure hide the loading indicator only
        // when this request showed one.
        this.mIsShowDialog = false;

        final String image = model.image;
        final int type = model.type;

        if (type == TYPE_BASE64) {
            if (mCommandScriptListener != null) {
                mIsShowDialog = true;
                mCommandScriptListener.onWebViewLoadingStateChanged(getActivity(), true);
            }
            // Set before asking the page, so the reply arriving in saveShareImage can find this
            // instance.
            sTempInstance = this;
            doJsPostMessage("javascript:window.postImageData()");
        } else if (type == TYPE_HTTP) {
            if (saveAlbum) {
                DownloadHelper.downloadImage(image);
            }
            // The URL is passed unchanged with TYPE_HTTP; the download above does not delay or
            // gate the share.
            notifyListener(image, type);
        }
    }

    /**
     * 通知的业务 Listener
     */
    private void notifyListener(final String image, final int type) {
        // Posted to the main thread because saveShareImage calls this from its worker thread.
        runOnMainThread(() -> {
            if (mCommandScriptListener != null) {
                if (mIsShowDialog) {
                    mCommandScriptListener.onWebViewLoadingStateChanged(getActivity(), false);
                }
                Utils.d("MTScript", "onWebViewSharePhoto " + "[title]" + mShareTitle + " [img]" + image + " [type]" + type);
                final Activity activity = getActivity();
                if (activity != null) {
                    // The callbacks map to page replies: plain success posts the default reply,
                    // failure posts code 110, and typed success posts an object such as
                    // {type:'x'}.
                    mCommandScriptListener.onWebViewSharePhoto(activity, mShareTitle, image, type, new MTCommandScriptListener.ShareCallback() {

                        @Override
                        public void onShareSuccess() {
                            doJsPostMessage(getDefaultCmdJsPost());
                        }

                        @Override
                        public void onShareFailure() {
                            doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), ERROR_CODE));
                        }

                        @Override
                        public void onShareSuccess(String type) {
                            doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), "{type:'" + type + "'}"));
                        }
                    });
                }
            }
        });
    }

    private void notifyFailure() {
        runOnMainThread(() -> {
            if (mCommandScriptListener != null && mIsShowDialog) {
                mCommandScriptListener.onWebViewLoadingStateChanged(getActivity(), false);
            }
            doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), ERROR_CODE));
        });
    }

    /**
     * 释放临时保存的脚本实例
     */
    public static void release() {
        sTempInstance = null;
    }

    /**
     * 接收 H5 回传的 base64 图片数据, 保存后通知分享
     */
    public static void saveShareImage(final String imageBase64Str) {
        // Read once before the worker starts, so the whole save reports to the instance pending at
        // call time even if sTempInstance changes meanwhile.
        final MTCommandSharePhotoScript instance = sTempInstance;
        if (TextUtils.isEmpty(imageBase64Str)) {
            sTempInstance = null;
            if (instance != null) {
                instance.notifyFailure();
            }
            return;
        }
        new Thread(() -> {
            // Serializes decoding and saving when several replies arrive close together.
            synchronized (mLock) {
                boolean notified = false;
                try {
                    final Application application = BaseApplication.getApplication();
                    // Malformed base64 throws IllegalArgumentException, caught below; undecodable
                    // bytes make decodeByteArray return null, which isValid rejects. Either way
                    // notified stays false.
                    byte[] chars = Base64.decode(imageBase64Str, Base64.NO_WRAP);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(chars, 0, chars.length);
                    if (BitmapUtils.isValid(bitmap)) {
                        if (mSaveAlbum) {
                            // 保存至相册
                            String[] fileUrl = BitmapKTXKt.saveToGallery(bitmap, application, Bitmap.CompressFormat.JPEG);
                            if (fileUrl != null && instance != null) {
                                // From Android N the gallery content URI is reported as
                                // TYPE_CONTENT; earlier versions resolve it to a file path and
                                // report TYPE_FILE.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // 返回 content 地址
                                    instance.notifyListener(fileUrl[0], TYPE_CONTENT);
                                } else {
                                    // 返回解析后的文件路径
                                    String resolveUrl = UriPathResolver.resolve(application, Uri.parse(fileUrl[0]));
                                    instance.notifyListener(resolveUrl, TYPE_FILE);
                                }
                                notified = true;
                            }
                        } else {
                            // 不保存至图库
                            // 保存至存储卡
                            String path = BitmapKTXKt.saveToSdCard(bitmap, Bitmap.CompressFormat.JPEG);
                            if (path != null && instance != null) {
                                instance.notifyListener(path, TYPE_FILE);
                                notified = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Covers every path that produced no result: invalid bitmap, null save result,
                    // or an exception.
                    if (!notified && instance != null) {
                        instance.notifyFailure();
                    }
                    // Runs on success, failure and exception alike, so each page reply is used at
                    // most once. A newer pending request is left in place.
                    if (sTempInstance == instance) {
                        sTempInstance = null;
                    }
                }
            }
        }, "CommonWebView-MTCommandSharePhotoScript-saveShareImage").start();
    }

    public static class Model implements UnProguard {
        public String title;
        public String image;
        public int type;
        public boolean saveAlbum;
    }
}
