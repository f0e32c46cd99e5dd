package com.bytedance.sdk.open.aweme.base;

/**
 * Stand-in for the TikTok open SDK (the share SDK is not served; the TikTok app is not reached): the caller's state echoed in the reply and the activity the reply goes to.
 */
public class DYBaseRequest {
    public String mState;
    public String callerLocalEntry;
}
