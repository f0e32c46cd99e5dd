package com.renvozo.libmtsns.Facebook;

import android.app.Activity;
import android.content.Context;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's Facebook platform (sign-in and share services are not rebuilt):
 * the app is never installed, and its actions report "cancelled" (see SharePlatform2).
 */
public class PlatformFacebook extends SharePlatform2 {

    public PlatformFacebook(Activity activity) {
        super(activity);
    }

    public void initSdk() {
    }

    public static class VideoShareParams extends ShareParams {
        public String videoPath;
    }

    public static class ImageShareParams extends ShareParams {
        public String imagePath;
    }
}
