package com.bytedance.sdk.open.aweme.base;

/**
 * Stand-in for the TikTok open SDK (the share SDK is not served; the TikTok app is not reached): what a share carries.
 */
public class DYMediaContent {
    public DYMediaObject mMediaObject;
}
