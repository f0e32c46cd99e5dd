package com.bytedance.sdk.open.aweme.base;

/**
 * Stand-in for the TikTok open SDK (the share SDK is not served; the TikTok app is not reached): the media of a share.
 */
public interface DYMediaObject {
}
