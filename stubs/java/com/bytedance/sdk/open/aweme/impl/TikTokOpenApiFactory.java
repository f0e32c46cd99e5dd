package com.bytedance.sdk.open.aweme.impl;

import android.content.Context;

import com.bytedance.sdk.account.bdopen.impl.BDOpenConfig;
import com.bytedance.sdk.open.aweme.api.TiktokOpenApi;

/**
 * Stand-in for the TikTok open SDK (the share SDK is not served; the TikTok app is not reached): set up with the app key; the API it creates hands no share over (returns false), as the
 * TikTok app isn't there.
 */
public class TikTokOpenApiFactory {
    private static BDOpenConfig config;

    public static void init(BDOpenConfig openConfig) {
        config = openConfig;
    }

    public static TiktokOpenApi create(Context context) {
        return request -> false;
    }
}
