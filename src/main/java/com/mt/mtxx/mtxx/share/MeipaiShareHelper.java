/*
 * Hands local images, image sets and videos to the Meipai SDK for sharing, and sends the user to
 * get the app when needed. Instance methods read the activity from a weak reference and stop if it
 * is gone or finishing. They then build a MeipaiMessage, wrap it in a MeipaiSendMessageRequest and
 * pass it to an IMeipaiAPI created with APP_ID; optional text goes into the message by reflection.
 * The static launch path checks the network first, then either opens a Google Play listing on the
 * Google channel or starts a download-and-install through AppTools.
 */
package com.mt.mtxx.mtxx.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiImageObject;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiPhotoMVObject;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiVideoObject;
import com.renvozo.meipaimv.sdk.openapi.IErrrorCallback;
import com.renvozo.meipaimv.sdk.openapi.IMeipaiAPI;
import com.renvozo.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.mtcommunity.publish.VideoMetadataHelper;
import com.renvozo.mtxx.global.config.AppConfig;

import app.util3.AppTools;
import events.EventCenter;
import logging.Logger2;
import utils.NetworkUtils;
import app.share.ShareText;
import toast.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class MeipaiShareHelper {
    public static final String TAG = "e";
    private String APP_ID = "YOUR_MEIPAI_APP_ID";
    /**
     * Shared by the instance methods: isMeipaiInstalled creates it only when null, while each
     * share method replaces it with a fresh instance carrying that share's error callback.
     */
    private IMeipaiAPI meipaiApi;
    /**
     * Weak, so a helper kept past the activity's lifetime does not hold it; every instance method
     * reads it and stops when it is null or dying.
     */
    private WeakReference<Activity> activityRef;

    public MeipaiShareHelper(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Passes a null URL, so the download step falls back to its built-in APK address.
     */
    public static void launchMeipai(Activity activity) {
        launchMeipaiWithUrl(activity, null);
    }


    /**
     * When offline it only shows a network-error toast; the activity's liveness is not checked on
     * this path.
     */
    public static void launchMeipaiWithUrl(Activity activity, String url) {
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return;
        }
        downloadAndInstallMeipai(activity, url);
    }

    /**
     * A cleared weak reference yields null and counts as not alive, as does an activity that is
     * finishing or already destroyed.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A null or empty url is replaced with a default. On the Google channel only the store listing
     * is opened; otherwise the APK is saved under the download path as the package id with dots
     * turned to underscores, so a.b.c would be saved as a_b_c.apk.
     */
    private static void downloadAndInstallMeipai(Activity activity, String url) {

        if (TextUtils.isEmpty(url)) {
            url = "https://apk-host.example/api/debug.apk";
        }
        if (AppConfig.isGoogleChannel()) {
            openGooglePlayListing(activity, "https://play.google.com/store/apps/details?id=com.renvozo.toolcollection.videoeditor",
                    "com.renvozo.toolcollection.videoeditor");
            return;
        }
        Logger2.debug(TAG, "downloadMeipaiAndInstall");
        final String fileName = "com.renvozo.toolcollection.videoeditor".replace('.', '_') + ".apk";
        AppTools.checkInstallState(activity, url,
                AppTools.getDownloadPath() + File.separator + fileName, null);
    }


    private static void openGooglePlayListing(Context context, String apkURL, String apkPackageName) {
        try {
            Intent marketIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
            marketIntent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
            marketIntent.setData(Uri.parse("market://details?id=" + apkPackageName));
            context.startActivity(marketIntent);

        } catch (Exception marketException) {
            // 无法打开应用商店时改用浏览器打开链接
            Intent webIntent = null;
            try {
                webIntent = new Intent("android.intent.action.VIEW", Uri.parse(apkURL));

                context.startActivity(webIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reuses the cached API object or creates it on first call; returns false without asking the
     * SDK when the activity is gone.
     */
    public boolean isMeipaiInstalled() {
        Activity activity = activityRef.get();
        if (isActivityAlive(activity)) {
            if (null == meipaiApi) {
                meipaiApi = MeipaiAPIFactory.createMeipaiApi(activity, APP_ID);
            }
            return meipaiApi.isMeipaiAppInstalled();
        }
        return false;
    }

    /**
     * 分享一组图片到美拍的实现方法
     *
     * @param imagePaths 一组图片的路径
     * @param text       附带的文字
     */
    public void shareImagesToMeipai(String imagePaths, String text) {
        Activity activity = activityRef.get();
        if (!isActivityAlive(activity)) {
            return;
        }
        // A fresh API object is made per share, with an error callback that toasts the SDK
        // message; if the app is not installed, nothing is built or sent.
        meipaiApi = MeipaiAPIFactory.createMeipaiApi(activity, APP_ID);
        meipaiApi.setIErrorCallbackInterface(new IErrrorCallback() {
            @Override
            public void errorCall(String message) {
                ToastUtil.showShortToast(message);
            }
        });
        if (!meipaiApi.isMeipaiAppInstalled()) {
            return;
        }
        MeipaiMessage meipaiMessage = new MeipaiMessage();
        MeipaiPhotoMVObject mediaObject = new MeipaiPhotoMVObject();
        mediaObject.imagePaths = imagePaths;
        // When textPlus cannot be found or set, the stack trace is printed and the message goes
        // out without text.
        if (!TextUtils.isEmpty(text)) {
            // 通过反射设置附带文字
            try {
                Field field = MeipaiMessage.class.getDeclaredField("textPlus");
                field.setAccessible(true);
                field.set(meipaiMessage, text);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        meipaiMessage.setMediaObject(mediaObject);
        MeipaiSendMessageRequest request = new MeipaiSendMessageRequest();
        request.setMessage(meipaiMessage);
        request.setTransaction(String.valueOf(System.currentTimeMillis()));
        meipaiApi.sendRequest(activity, request);
    }


    /**
     * 分享一张本地的图片到美拍的实现方法
     *
     * @param imagePath   图片路径
     * @param callback    分享成功或者失败的响应的回调
     * @param shareModule 上报分享结果时使用的模块
     */
    public void shareImageToMeipai(String imagePath, String text, MeipaiShareCallback callback, int shareModule, boolean isOnlyPic) {
        Activity activity = activityRef.get();
        if (!isActivityAlive(activity)) {
            return;
        }

        // Unlike shareImagesToMeipai, no toast callback is attached and installation is checked
        // only after sending; the caller's callback, if given, becomes the SDK error callback.
        meipaiApi = MeipaiAPIFactory.createMeipaiApi(activity, APP_ID);

        MeipaiMessage meipaiMessage = new MeipaiMessage();
        MeipaiImageObject mediaObject = new MeipaiImageObject();
        mediaObject.imagePath = imagePath;
        if (!TextUtils.isEmpty(text)) {
            // 通过反射设置附带文字
            try {
                Field field = MeipaiMessage.class.getDeclaredField("textPlus");
                field.setAccessible(true);
                field.set(meipaiMessage, text);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        meipaiMessage.setMediaObject(mediaObject);

        MeipaiSendMessageRequest request = new MeipaiSendMessageRequest();
        request.setMessage(meipaiMessage);
        request.setTransaction(String.valueOf(System.currentTimeMillis()));
        request.setScene(1);
        if (null != callback) {
            meipaiApi.setIErrorCallbackInterface(callback);
        }
        // Because the install check follows the send, onShareFinished runs right after the
        // hand-off rather than when sharing completes, and onMeipaiNotInstalled runs instead when
        // the app is missing.
        meipaiApi.sendRequest(activity, request);
        if (!meipaiApi.isMeipaiAppInstalled()) {
            if (callback != null) {
                callback.onMeipaiNotInstalled();
            }
        } else {
            if (callback != null) {
                callback.onShareFinished();
            }
            // A ShareText event is posted for every share with the app installed; the result is
            // reported only when isOnlyPic is true, with false as the third argument where the
            // video path passes true.
            EventCenter.getInstance().post(new ShareText("meipai"));
            if (isOnlyPic) {
                ShareHelper.reportShareResult(shareModule, "美拍", false);
            }
        }
    }


    /**
     * 分享一段本地的视频到美拍的实现方法
     *
     * @param videoPath 视频路径
     * @param callback  分享成功或者失败的响应的回调
     */
    public void shareVideoToMeipai(String videoPath, String text, MeipaiShareCallback callback, int shareModule, boolean isOnlyPic) {
        Activity activity = activityRef.get();
        if (!isActivityAlive(activity)) {
            return;
        }

        // Follows shareImageToMeipai with a MeipaiVideoObject and scene 0 instead of 1.
        meipaiApi = MeipaiAPIFactory.createMeipaiApi(activity, APP_ID);
        MeipaiMessage meipaiMessage = new MeipaiMessage();
        MeipaiVideoObject mediaObject = new MeipaiVideoObject();
        mediaObject.videoPath = videoPath;
        if (!TextUtils.isEmpty(text)) {
            // 通过反射设置附带文字
            try {
                Field field = MeipaiMessage.class.getDeclaredField("textPlus");
                field.setAccessible(true);
                field.set(meipaiMessage, text);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        meipaiMessage.setMediaObject(mediaObject);
        MeipaiSendMessageRequest request = new MeipaiSendMessageRequest();
        request.setMessage(meipaiMessage);
        request.setTransaction(String.valueOf(System.currentTimeMillis()));
        request.setScene(0);
        if (null != callback) {
            meipaiApi.setIErrorCallbackInterface(callback);
        }
        meipaiApi.sendRequest(activity, request);
        if (!meipaiApi.isMeipaiAppInstalled()) {
            if (callback != null) {
                callback.onMeipaiNotInstalled();
            }
        } else {
            if (callback != null) {
                callback.onShareFinished();
            }
            // Reports with true as the third argument and records music from the video file;
            // unlike the image path, no ShareText event is posted.
            if (isOnlyPic) {
                ShareHelper.reportShareResult(shareModule, "美拍", true);
                VideoMetadataHelper.recordMusicFromFile(videoPath);
            }
        }
    }


    /**
     * Because it extends the SDK error callback, one object passed to the share methods gets SDK
     * errors through errorCall as well as the two outcomes this helper reports after sending.
     */
    public interface MeipaiShareCallback extends IErrrorCallback {
        void onShareFinished();

        void onMeipaiNotInstalled();
    }

}
