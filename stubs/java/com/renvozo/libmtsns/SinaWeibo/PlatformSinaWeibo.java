package com.renvozo.libmtsns.SinaWeibo;

import android.app.Activity;
import android.content.Context;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

/**
 * Stand-in for the outside SDK's Weibo platform (sign-in and share services are not rebuilt):
 * the app is never installed, and its actions report "cancelled" (see SharePlatform2).
 */
public class PlatformSinaWeibo extends SharePlatform2 {

    public PlatformSinaWeibo(Activity activity) {
        super(activity);
    }
}
