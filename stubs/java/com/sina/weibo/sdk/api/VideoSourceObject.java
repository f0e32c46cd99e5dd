package com.sina.weibo.sdk.api;

import android.net.Uri;

/**
 * Stand-in for the Weibo SDK's share objects (the Weibo SDK is not served; nothing is shared): a video file.
 */
public class VideoSourceObject {
    public Uri videoPath;
}
