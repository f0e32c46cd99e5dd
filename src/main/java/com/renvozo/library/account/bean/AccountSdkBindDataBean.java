package com.renvozo.library.account.bean;

/**
 * What a bind screen needs from the login it follows: the platform and that login's answer.
 */
public class AccountSdkBindDataBean implements java.io.Serializable {
    private String platform;
    private String loginData;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getLoginData() {
        return loginData;
    }

    public void setLoginData(String loginData) {
        this.loginData = loginData;
    }
}
