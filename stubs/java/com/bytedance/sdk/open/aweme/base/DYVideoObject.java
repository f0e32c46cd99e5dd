package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/**
 * Stand-in for the TikTok open SDK (the share SDK is not served; the TikTok app is not reached): the video files of a share.
 */
public class DYVideoObject implements DYMediaObject {
    public ArrayList<String> mVideoPaths;
}
