package com.renvozo.library.account.bean;

/**
 * The account server's configuration for this client: whether YY login is offered and whether the
 * SDK's own profile form shows after a first login.
 */
public class AccountSdkClientConfigs {
    private boolean enable_yy;
    private Boolean use_sdk_profile = Boolean.TRUE;

    public boolean getEnable_yy() {
        return enable_yy;
    }

    public void setEnable_yy(boolean enable_yy) {
        this.enable_yy = enable_yy;
    }

    public Boolean getUse_sdk_profile() {
        return use_sdk_profile;
    }

    public void setUse_sdk_profile(Boolean use_sdk_profile) {
        this.use_sdk_profile = use_sdk_profile;
    }
}
