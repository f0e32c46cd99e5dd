package com.renvozo.libmtsns.Whatsapp;

import android.app.Activity;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's WhatsApp platform (share services are not rebuilt): the app is
 * never installed, and its actions report "cancelled" (see SharePlatform2).
 */
public class PlatformWhatsapp extends SharePlatform2 {

    public PlatformWhatsapp(Activity activity) {
        super(activity);
    }

    public static class VideoShareParams extends ShareParams {
        public String videoPath;
    }

    public static class ImageShareParams extends ShareParams {
        public String imagePath;
    }
}
