package com.bytedance.sdk.account.bdopen.impl;

/**
 * Stand-in for the TikTok open SDK (the share SDK is not served; the TikTok app is not reached): the app key the SDK is set up with.
 */
public class BDOpenConfig {
    public final String clientKey;

    public BDOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
