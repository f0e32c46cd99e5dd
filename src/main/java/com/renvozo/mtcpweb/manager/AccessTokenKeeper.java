package com.renvozo.mtcpweb.manager;

import android.text.TextUtils;

import account.eventbus.AccountSdkFacade;

/**
 * The access token that the web pages get: the one the host set (MTCPWebHelper.setAccessToken),
 * else the account SDK's own.
 */
public class AccessTokenKeeper {

    private static volatile String sAccessToken;

    public static void setAccessToken(String token) {
        sAccessToken = token;
    }

    public static String getAccessToken() {
        String token = sAccessToken;
        return TextUtils.isEmpty(token) ? AccountSdkFacade.getAccessToken() : token;
    }

    public static boolean isUserLogin() {
        return !TextUtils.isEmpty(getAccessToken());
    }
}
