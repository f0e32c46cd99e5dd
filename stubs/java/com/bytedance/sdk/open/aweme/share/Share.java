package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.DYBaseRequest;
import com.bytedance.sdk.open.aweme.base.DYMediaContent;

/**
 * Stand-in for the TikTok open SDK (the share SDK is not served; the TikTok app is not reached): a share request.
 */
public class Share {

    public static class Request extends DYBaseRequest {
        public String mHashTag;
        public DYMediaContent mMediaContent;
        /** 1: the aweme app, 2: the musical.ly app. */
        public int mTargetApp;
    }
}
