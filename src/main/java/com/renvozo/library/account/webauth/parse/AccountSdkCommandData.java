/*
 * Lists the web commands, each pairing a command string with the SchemeProcessor class that
 * handles it. A caller finds the entry for a string with setScheme and then gets its processor,
 * which is created once per entry and reused.
 */
package com.renvozo.library.account.webauth.parse;

import androidx.annotation.Nullable;

import scheme.LoginConnectProcessor;
import scheme.SchemeProcessor;
import weibo.compat.WeiboAuthStoreCompat;

/**
 * Web端命令枚举
 */
public enum AccountSdkCommandData {
    WEB_LOGIN_CONNECT("accountLoginConnect", LoginConnectProcessor.class),
    WEB_OPEN_LOGIN("accountWebOpenAppLogin", WeiboAuthStoreCompat.class),
    ;

    private String mScheme;
    private Class<? extends SchemeProcessor> mSchemeProcessorCls;
    private SchemeProcessor mSchemeProcessor;

    AccountSdkCommandData(String scheme, Class<? extends SchemeProcessor> handlerClass) {
        this.mScheme = scheme;
        mSchemeProcessorCls = handlerClass;
    }

    /**
     * Matches case-insensitively, so "ACCOUNTLOGINCONNECT" finds WEB_LOGIN_CONNECT. An unknown
     * string returns null, and scheme must not be null.
     */
    public static AccountSdkCommandData setScheme(String scheme) {
        for (AccountSdkCommandData accountSdkCommandData : AccountSdkCommandData.values()) {
            if (accountSdkCommandData.mScheme.toLowerCase().equals(scheme.toLowerCase())) {
                return accountSdkCommandData;
            }
        }
        return null;
    }

    /**
     * 获取到对应的scheme的实现类
     */
    @Nullable
    public SchemeProcessor getSchemeProcessor() {
        if (mSchemeProcessor != null) {
            return mSchemeProcessor;
        }
        if (mSchemeProcessorCls != null) {
            // Needs a public no-argument constructor. If creation fails, null is returned and the
            // next call tries again.
            try {
                mSchemeProcessor = mSchemeProcessorCls.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mSchemeProcessor;
    }
}
