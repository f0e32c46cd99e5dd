package com.renvozo.libmtsns.Tencent;

import android.app.Activity;
import android.content.Context;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's QQ platform (sign-in and share services are not rebuilt):
 * the app is never installed, and its actions report "cancelled" (see SharePlatform2).
 */
public class PlatformTencent extends SharePlatform2 {

    public PlatformTencent(Activity activity) {
        super(activity);
    }

    public static boolean isQQInstalled(Context context) {
        return false;
    }

    public static class TencentWebParams extends ShareParams {
        public String targetUrl;
        public String imageUrl;
        public int shareTarget;
    }

    public static class TencentImageParams extends ShareParams {
        public String imagePath;
        public String summary;
        public int shareTarget;
    }

    public static class TencentImageTextParams extends ShareParams {
        public String targetUrl;
        public java.util.ArrayList<String> imagePaths;
    }

    public static class QzoneVideoShareParams extends ShareParams {
        public String videoPath;
        public String summary;
        public int shareType;
    }

    public static class QzoneLinkShareParams extends ShareParams {
        public String targetUrl;
        public String summary;
        public java.util.ArrayList<String> imageUrls;
    }

    public static class QqLinkShareParams extends ShareParams {
        public String targetUrl;
        public String imagePath;
        public String summary;
        public int shareType;
    }
}
