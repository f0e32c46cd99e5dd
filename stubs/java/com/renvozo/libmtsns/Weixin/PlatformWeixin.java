package com.renvozo.libmtsns.Weixin;

import android.app.Activity;
import android.content.Context;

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

    /** How the signed-in user's profile is asked for: by GET instead of POST. */
    public static class UserInfoParams extends ShareParams {
        public boolean useGetRequest;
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

    public static class GifShareParams extends ShareParams {
        public String imagePath;
    }

    /** Opens a mini program of the given user name at the given path. */
    public static class MiniProgramParams extends ShareParams {
        public String userName;
        public String path;
        public int type;
        public boolean withType;
        public String webUrl;
        public String imagePath;
        public String description;
        public android.graphics.Bitmap bitmap;
    }
}
