/*
 * Stand-in for the Weibo SDK's WbAppInfo (the SDK is not served): what an installed Weibo app
 * declares for SDK sign-in (its package, the API level it supports, its sign-in activity).
 */
package com.sina.weibo.sdk.auth;

public class WbAppInfo {

    private String packageName;
    private int supportVersion;
    private String authActivityName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSupportVersion(int supportVersion) {
        this.supportVersion = supportVersion;
    }

    public void setAuthActivityName(String authActivityName) {
        this.authActivityName = authActivityName;
    }
}
