/*
 * Adds an app secret to the TikTok platform config. The getter returns the stored value passed
 * through SecretUtils.getValue with false, never the raw field.
 */
package com.renvozo.libmtsns.TikTok;

import com.renvozo.libmtsns.framwork.i.PlatformConfig;

import secret.SecretUtils;

public class PlatformTikTokConfig extends PlatformConfig {

    private String AppSecret;

    public String getAppSecret() {
        return SecretUtils.getValue(AppSecret, false);
    }

    public void setAppSecret(String appSecret) {
        AppSecret = appSecret;
    }


}
