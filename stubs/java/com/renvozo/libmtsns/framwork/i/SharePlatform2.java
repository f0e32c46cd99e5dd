package com.renvozo.libmtsns.framwork.i;

import android.app.Activity;
import android.content.Intent;

import share.ShareResult;

/**
 * Stand-in for the outside share/sign-in SDK's platform base (sign-in and share services are not
 * rebuilt). No platform SDK is configured here: a platform that does not handle a share itself
 * reports "cancelled" to its listener, and only Weibo's sign-in authorises (PlatformSinaWeibo).
 * Platforms written in the project override processShare/startShare and report through sendResult.
 */
public abstract class SharePlatform2 {
    private final Activity activity;
    private ShareListener shareListener;
    private boolean destroyed;

    public SharePlatform2(Activity activity) {
        this.activity = activity;
    }

    public Activity getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    public void setListener(ShareListener listener) {
        setShareListener(listener);
    }

    /** The SDK keys of this platform; none are configured here. */
    public PlatformConfig getConfig() {
        return null;
    }

    public boolean isAuthorized() {
        return false;
    }

    public void authorize() {
        cancel(0);
    }

    public void authorize(Object params) {
        cancel(0);
    }

    /** Hands requests and params to the platform's own share code. */
    public void share(Object params) {
        if (params instanceof ShareRequest) {
            startShare((ShareRequest) params);
        } else if (params instanceof ShareParams) {
            processShare((ShareParams) params);
        } else {
            cancel(0);
        }
    }

    protected void processShare(ShareParams params) {
        cancel(params.getShareType());
    }

    protected void startShare(ShareRequest request) {
        processShare(request);
    }

    /** True while the platform's activity is alive and the platform is not destroyed. */
    public boolean isReady() {
        return !destroyed && activity != null && !activity.isFinishing();
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean isSupported() {
        return false;
    }

    protected boolean isAppAvailable() {
        return isReady() && isSupported();
    }

    protected void sendResult(int shareType, ShareResult result, Object... extra) {
        if (shareListener != null) {
            shareListener.onStatus(this, shareType, result, extra);
        }
    }

    /**
     * A sign-in's result: the app's listeners take it as onStatus (share pages) or onResult (the
     * account's WeakPlatformListener), one each.
     */
    protected void sendAuthorizeResult(int action, ShareResult result) {
        if (shareListener != null) {
            shareListener.onStatus(this, action, result);
            shareListener.onResult(this, action, result);
        }
    }

    protected void onPrepare(PrepareParams params) {
    }

    protected void registerShareSdk() {
    }

    protected void onResult(ShareResponse response) {
    }

    public void onComplete() {
    }

    public void onCancel(int platformId) {
    }

    public void onShareFailed(int requestCode) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
        shareListener = null;
    }

    public void destroy() {
        destroyed = true;
        release();
    }

    /** Reports "not installed / cancelled" for the given action type. */
    public void cancel(int shareType) {
        if (shareListener != null) {
            shareListener.onCancel(this, shareType);
        }
    }

    /** What a share hands to its platform. */
    public static class ShareParams {
        public String title;
        public String text;
        public String content;
        /** The tip shown when the platform's app is not installed. */
        public String uninstalledTips;
        public boolean showErrorTips;
        public boolean showDefaultTips;
        public boolean enabled;
        public String filePath;
        /** The caller's object handed back with the result. */
        public Object feedBean;

        protected int getShareType() {
            return 0;
        }
    }

    /** A share whose type is its request code. */
    public abstract static class ShareRequest extends ShareParams {
        public String imagePath;
        public boolean isGlobal;

        public abstract int getRequestCode();

        @Override
        protected int getShareType() {
            return getRequestCode();
        }
    }

    public static class PrepareParams {
    }

    public static class ShareResponse {
        public int code;
    }
}
