package com.renvozo.libmtsns.SinaWeibo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's Weibo single-sign-on share platform (sign-in and share services
 * are not rebuilt): the app is never installed, and its actions report "cancelled" (see
 * SharePlatform2).
 */
public class PlatformWeiboSSOShare extends SharePlatform2 {

    public PlatformWeiboSSOShare(Activity activity) {
        super(activity);
    }

    public static boolean isInstalled(Context context) {
        return false;
    }

    public static class WeiboAuthParams extends ShareParams {
    }

    public static class WeiboShareParams extends ShareParams {
        public String subTitle;
        public String webUrl;
        public Bitmap bitmap;
        public String imagePath;
    }

    public static class VideoShareParams extends ShareParams {
        public String videoPath;
    }
}
