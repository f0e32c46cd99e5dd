package com.renvozo.libmtsns.SinaWeibo;

import android.app.Activity;
import android.content.Context;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's Weibo platform (sign-in and share services are not rebuilt):
 * the app is never installed, and its actions report "cancelled" (see SharePlatform2).
 */
public class PlatformSinaWeibo extends SharePlatform2 {

    public PlatformSinaWeibo(Activity activity) {
        super(activity);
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
