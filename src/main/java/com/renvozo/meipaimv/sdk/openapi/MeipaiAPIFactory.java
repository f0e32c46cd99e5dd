package com.renvozo.meipaimv.sdk.openapi;

import android.content.Context;

/** Makes the video-app API for the app key. */
public class MeipaiAPIFactory {

    public static IMeipaiAPI createMeipaiApi(Context context, String appId) {
        return new MeipaiApiImpl(context, appId, false);
    }
}
