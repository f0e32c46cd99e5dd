package com.renvozo.libmtsns.framwork.i;

/**
 * Stand-in for the outside share SDK's per-platform key holder: the app key its platforms read.
 */
public class PlatformConfig {
    private String appKey;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
