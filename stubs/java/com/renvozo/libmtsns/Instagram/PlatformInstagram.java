package com.renvozo.libmtsns.Instagram;

import android.app.Activity;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's Instagram platform (share services are not rebuilt): the app is
 * never installed, and its actions report "cancelled" (see SharePlatform2).
 */
public class PlatformInstagram extends SharePlatform2 {

    public PlatformInstagram(Activity activity) {
        super(activity);
    }

    public static class InstagramParams extends ShareParams {
        public String imagePath;
    }

    public static class VideoShareParams extends ShareParams {
        public String videoPath;
    }

    public static class StoryVideoShareParams extends ShareParams {
        public String videoPath;
    }

    public static class StoryImageShareParams extends ShareParams {
        public String imagePath;
    }
}
