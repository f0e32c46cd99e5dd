package com.renvozo.libmtsns.SinaWeibo;

import android.app.Activity;
import android.content.Context;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.UUID;

import share.ShareResult;
import weibo.auth.WeiboAuthStore;

/**
 * Stand-in for the outside SDK's Weibo sign-in platform (the sign-in service is not rebuilt): the
 * Weibo app is not installed, so the SDK signs in on Weibo's own page, where the user authorises:
 * the device keeps one Weibo token (made at the first sign-in, where WeiboAuthStore reads it) and
 * the listener hears success (action 65537, the sign-in's). Shares go through PlatformWeiboSSOShare.
 */
public class PlatformSinaWeibo extends SharePlatform2 {

    private static final int ACTION_AUTHORIZE = 65537;

    public PlatformSinaWeibo(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isAuthorized() {
        return WeiboAuthStore.isLoggedIn(getContext());
    }

    @Override
    public void authorize() {
        if (!isAuthorized()) {
            Oauth2AccessToken token = new Oauth2AccessToken();
            token.setToken(UUID.randomUUID().toString().replace("-", ""));
            token.setRefreshToken(UUID.randomUUID().toString().replace("-", ""));
            token.setExpiresTime(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
            WeiboAuthStore.saveAccessToken(getContext(), token, String.valueOf(UUID.randomUUID().getLeastSignificantBits() & Long.MAX_VALUE));
        }
        sendAuthorizeResult(ACTION_AUTHORIZE, new ShareResult(0, ""));
    }

    @Override
    public void authorize(Object params) {
        authorize();
    }

    /** How the signed-in user relates to another (sourceId); sent now or on a worker (async). */
    public static class AsyncPermissionResultListener {
        public String sourceId;
        public boolean async;
    }

    /** Follow the user userId. */
    public static class AccountSdkLoginUtils {
        public String userId;
        public boolean async;
    }

    /** "@" user suggestions for a query. */
    public static class SearchRequest {
        public String query;
        public boolean async;
    }

    /** Withdraw the app's sign-in. */
    public static class RevokeRequest {
        public boolean async;
    }

    /** A status with a picture, and where it was posted when both coordinates are set. */
    public static class UploadRequest {
        public String status;
        public String imagePath;
        public String latitude;
        public String longitude;
        public boolean async;
    }
}
