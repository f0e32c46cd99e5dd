/*
 * Shares images or videos to a target app through the ByteDance open SDK. The constructor reads
 * the platform config, registers with EventBus and creates the SDK client. startShare routes an
 * image or video request to shareImage or shareVideo. Those methods pick the target package, check
 * that it is installed, build a Share.Request and pass it to the client. Each request names a
 * callback entry Activity; onActivityResult here is empty. release drops the client and
 * unregisters from EventBus, and onShareFailed calls it.
 */
package com.renvozo.libmtsns.TikTok;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bytedance.sdk.account.bdopen.impl.BDOpenConfig;
import com.bytedance.sdk.open.aweme.api.TiktokOpenApi;
import com.bytedance.sdk.open.aweme.base.DYBaseRequest;
import com.bytedance.sdk.open.aweme.base.DYImageObject;
import com.bytedance.sdk.open.aweme.base.DYMediaContent;
import com.bytedance.sdk.open.aweme.base.DYVideoObject;
import com.bytedance.sdk.open.aweme.impl.TikTokOpenApiFactory;
import com.bytedance.sdk.open.aweme.share.Share;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;

import java.util.ArrayList;

import app.util5.PackageUtil;
import app.config.AppCredentialStore;
import event.ShareEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import share.ShareResult;
import tracking.ShareTracker;

public class PlatformTikTok extends SharePlatform2 {
    private ShareRequest pendingRequest;
    private int requestCode;
    /**
     * Null until initTikTokApi runs, and null again after release. Both share methods return
     * silently while it is null.
     */
    TiktokOpenApi tiktokApi;
    /**
     * Overwritten by every share call, so it holds the most recent request's choice of package.
     */
    public String targetPackage = "com.ss.android.ugc.aweme";

    // 1: 抖音，2: musical.ly
    public static int targetAppMode = 1;

    /**
     * If getConfig returns null, the constructor returns early. There is then no EventBus
     * registration and no client, so later share calls do nothing.
     */
    public PlatformTikTok(Activity context) {
        super(context);
        PlatformTikTokConfig config = (PlatformTikTokConfig) getConfig();
        if (config == null) {
            return;
        }
        EventBus.getDefault().register(this);
        initTikTokApi(config);
    }

    @Override
    protected void onPrepare(PrepareParams params) {
    }

    /**
     * Also writes the static targetAppMode, so the last share from any instance decides its value.
     * Returns 2 when useMusicallyApp is set and 1 otherwise.
     */
    private int resolveTargetAppMode(boolean useMusicallyApp) {
        if (useMusicallyApp) {
            targetAppMode = 2;
            return 2;
        } else {
            targetAppMode = 1;
            return 1;
        }
    }


    /**
     * When the target package is missing, errorMessage falls back to the string resource. The user
     * then gets either a toast or a -1006 result through sendResult, never both. Only one image
     * path is sent.
     */
    private void shareImage(ImageShareRequest imageRequest) {
        if (tiktokApi == null) {
            return;
        }
        if (imageRequest.useMusicallyApp) {
            targetPackage = "com.zhiliaoapp.musically";
        } else {
            targetPackage = "com.ss.android.ugc.aweme";
        }
        // A result of 0 is treated as not installed; any other value goes on to build the share.
        int havaInstalled = PackageUtil.getPackageFlag(getActivity(), targetPackage);
        if (havaInstalled == 0) {
            if (TextUtils.isEmpty(imageRequest.errorMessage)) {
                imageRequest.errorMessage = getActivity().getString(R.string.share_uninstalled_tiktok);
            }
            if (imageRequest.showToastOnError) {
                Toast.makeText(getActivity(), imageRequest.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                sendResult(imageRequest.getRequestCode(), new ShareResult(-1006, imageRequest.errorMessage), imageRequest.feedBean);
            }
            return;
        }
        Share.Request request = new Share.Request();
        DYImageObject imageObject = new DYImageObject();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(imageRequest.imagePath);
        imageObject.mImagePaths = paths;
        DYMediaContent mediaContent = new DYMediaContent();
        mediaContent.mMediaObject = imageObject;
        if (!TextUtils.isEmpty(imageRequest.hashTag)) {
            request.mHashTag = imageRequest.hashTag;
        }
        // The state field set right after this uses a fixed tag that differs between image and
        // video requests.
        request.mMediaContent = mediaContent;
        ((DYBaseRequest) request).mState = "ww";
        request.mTargetApp = resolveTargetAppMode(imageRequest.useMusicallyApp);
        // The entry class is named by a full-name string. Renaming or moving that Activity breaks
        // the callback without any compile error.
        request.callerLocalEntry = "com.renvozo.libmtsns.TikTok.bdopen.BdEntryActivity";// 回调入口 Activity 的完整类名

        tiktokApi.share(request);
    }

    /**
     * Follows the same flow as shareImage, including the toast-or-result choice when the package
     * is missing. The difference is that one video path goes into mVideoPaths and the state tag is
     * its own.
     */
    private void shareVideo(VideoShareRequest videoShareRequest) {
        if (tiktokApi == null) {
            return;
        }
        if (videoShareRequest.useMusicallyApp) {
            targetPackage = "com.zhiliaoapp.musically";
        } else {
            targetPackage = "com.ss.android.ugc.aweme";
        }
        int havaInstalled = PackageUtil.getPackageFlag(getActivity(), targetPackage);
        if (havaInstalled == 0) {
            if (TextUtils.isEmpty(videoShareRequest.errorMessage)) {
                videoShareRequest.errorMessage = getActivity().getString(R.string.share_uninstalled_tiktok);
            }
            if (videoShareRequest.showToastOnError) {
                Toast.makeText(getActivity(), videoShareRequest.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                sendResult(videoShareRequest.getRequestCode(), new ShareResult(-1006, videoShareRequest.errorMessage), videoShareRequest.feedBean);
            }
            return;
        }

        Share.Request request = new Share.Request();
        DYVideoObject videoObject = new DYVideoObject();

        ArrayList<String> path = new ArrayList<>();
        path.add(videoShareRequest.videoPath);
        videoObject.mVideoPaths = path;

        DYMediaContent mediaContent = new DYMediaContent();

        if (!TextUtils.isEmpty(videoShareRequest.hashTag)) {
            request.mHashTag = videoShareRequest.hashTag;
        }

        request.mTargetApp = resolveTargetAppMode(videoShareRequest.useMusicallyApp);

        mediaContent.mMediaObject = videoObject;
        request.mMediaContent = mediaContent;
        ((DYBaseRequest) request).mState = "ss";
        request.callerLocalEntry = "com.renvozo.libmtsns.TikTok.bdopen.BdEntryActivity";// 回调入口 Activity 的完整类名
        tiktokApi.share(request);
    }


    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * The SDK factory is initialized with the app key before create is called. The key and secret
     * are saved through AppCredentialStore; the secret is the value returned by the config's
     * getAppSecret.
     */
    private void initTikTokApi(PlatformTikTokConfig config) {
        String appKey = config.getAppKey();
        String appSecret = config.getAppSecret();
        BDOpenConfig bdConfig = new BDOpenConfig(appKey);
        TikTokOpenApiFactory.init(bdConfig);
        AppCredentialStore.saveAppKey(getContext(), appKey);
        AppCredentialStore.saveAppSecret(getContext(), appSecret);
        tiktokApi = TikTokOpenApiFactory.create(getContext());
    }


    @Override
    protected void registerShareSdk() {
        ShareTracker.report(true, true);
    }

    @Override
    public void onShareFailed(int requestCode) {
        release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * The request is stored before the isAppAvailable check, so it is kept even when sharing stops
     * early. Requests that are neither image nor video are ignored and produce no result.
     */
    @Override
    protected void startShare(@NonNull ShareRequest request) {
        this.pendingRequest = request;
        boolean installed = isAppAvailable();
        if (!installed) {
            return;
        }
        if (request instanceof ImageShareRequest) {
            ImageShareRequest imageShareRequest = (ImageShareRequest) request;
            // requestCode comes from the subclass: 7002 for images and 7003 for videos.
            requestCode = imageShareRequest.getRequestCode();
            shareImage(imageShareRequest);
        } else if (request instanceof VideoShareRequest) {
            VideoShareRequest videoShareRequest = (VideoShareRequest) request;
            requestCode = videoShareRequest.getRequestCode();
            shareVideo(videoShareRequest);
        }
    }

    @Subscribe
    public void onEvent(ShareEvent event) {
        throw new NullPointerException();
    }

    @Override
    public void release() {
        tiktokApi = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * 7002 identifies image shares in results. showToastOnError defaults to true and is
     * package-private, so only code in this package can route errors to sendResult instead.
     */
    public static class ImageShareRequest extends ShareRequest {
        public String errorMessage;
        public String hashTag;
        public boolean useMusicallyApp;
        boolean showToastOnError = true;

        @Override
        public int getRequestCode() {
            return 7002;
        }
    }

    /**
     * Counterpart of ImageShareRequest for one local video file. 7003 marks video shares, and
     * showToastOnError is likewise package-private with a default of true.
     */
    public static class VideoShareRequest extends ShareRequest {
        public String errorMessage;
        public String videoPath;
        public String hashTag;
        public boolean useMusicallyApp;
        boolean showToastOnError = true;

        @Override
        public int getRequestCode() {
            return 7003;
        }
    }

}
