package com.renvozo.libmtsns.Weixin;

import android.app.Activity;
import android.content.Context;

import com.renvozo.libmtsns.framwork.i.ShareParams;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's WeChat platform (sign-in and share services are not rebuilt):
 * the app is never installed, and its actions report "cancelled" (see SharePlatform2).
 */
public class PlatformWeixin extends SharePlatform2 {

    public PlatformWeixin(Activity activity) {
        super(activity);
    }

    public static boolean isWeixinInstalled(Context context) {
        return false;
    }

    public static class WebPageParams extends ShareParams {
        public String imagePath;
        public String description;
        public String webUrl;
        public boolean toTimeline;
    }

    public static class ImageParams extends ShareParams {
        public String imagePath;
        public boolean toTimeline;
    }
}
