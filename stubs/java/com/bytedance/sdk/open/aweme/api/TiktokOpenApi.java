package com.bytedance.sdk.open.aweme.api;

import com.bytedance.sdk.open.aweme.share.Share;

/**
 * Stand-in for the TikTok open SDK (the share SDK is not served; the TikTok app is not reached): sends a share to the TikTok app; true when it was handed over.
 */
public interface TiktokOpenApi {
    boolean share(Share.Request request);
}
