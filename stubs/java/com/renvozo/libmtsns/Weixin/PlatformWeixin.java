package com.renvozo.libmtsns.Weixin;

import android.app.Activity;
import android.content.Context;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's WeChat platform (sign-in and share services are not rebuilt):
 * the app is never installed, and its actions report "cancelled" (see SharePlatform2).
 */
public class PlatformWeixin extends SharePlatform2 {

    public PlatformWeixin(Activity activity) {
        super(activity);
    }

    public static boolean isWeixinInstalled(Context context) {
        return false;
    }
}
