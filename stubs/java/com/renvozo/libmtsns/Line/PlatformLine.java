package com.renvozo.libmtsns.Line;

import android.app.Activity;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's Line platform (share services are not rebuilt): the app is
 * never installed, and its actions report "cancelled" (see SharePlatform2).
 */
public class PlatformLine extends SharePlatform2 {

    public PlatformLine(Activity activity) {
        super(activity);
    }

    public static class VideoShareParams extends ShareParams {
        public String videoPath;
    }

    public static class ImageShareParams extends ShareParams {
        public String imagePath;
    }
}
