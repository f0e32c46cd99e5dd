package com.renvozo.libmtsns.Facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's Facebook single-sign-on share platform (sign-in and share
 * services are not rebuilt): the app is never installed, and its actions report "cancelled" (see
 * SharePlatform2).
 */
public class PlatformFacebookSSOShare extends SharePlatform2 {

    public PlatformFacebookSSOShare(Activity activity) {
        super(activity);
    }

    public static boolean isInstalled(Context context) {
        return false;
    }

    public static class FacebookLinkParams extends ShareParams {
        public String imageUrl;
        public String linkUrl;
    }

    public static class FacebookPhotoParams extends ShareParams {
        public Bitmap bitmap;
    }
}
